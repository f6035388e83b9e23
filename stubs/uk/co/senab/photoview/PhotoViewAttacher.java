package uk.co.senab.photoview;

import android.view.View;

/**
 * Stand-in for the PhotoView library's PhotoViewAttacher, the zoom-and-pan helper of an
 * ImageView. The app zooms and pans in its own view (MyPhotoView) and takes from here only the
 * listener type for a single tap on the photo.
 */
public class PhotoViewAttacher {

    /** Hears a single tap on the photo; x and y are the tap's place as fractions (0..1) of it. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
