/*
 * A marker type with no members, implemented by ZLLoadableImage and ZLSingleImage.
 */
package com.talrivel.zlibrary.core.image;

public interface ZLImage {
}
