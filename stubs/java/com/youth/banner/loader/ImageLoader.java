/*
 * Stand-in for the banner library's ImageLoader (com.youth.banner.loader), which no registry serves:
 * what the app gives a Banner to put each picture into its ImageView.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
