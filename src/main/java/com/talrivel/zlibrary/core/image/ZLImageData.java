package com.talrivel.zlibrary.core.image;

/** Decoded, drawable data of an image; made by the platform's {@link ZLImageManager}. */
public interface ZLImageData {
}
