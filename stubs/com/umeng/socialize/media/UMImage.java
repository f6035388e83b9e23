package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the Umeng share SDK's UMImage: a picture to share, given by URL (or file path),
 * drawable resource id, or bitmap, with an optional thumbnail picture.
 */
public class UMImage {

    private String url;
    private int resId;
    private Bitmap bitmap;
    private UMImage thumb;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
