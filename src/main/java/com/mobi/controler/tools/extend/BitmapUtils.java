package com.mobi.controler.tools.extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers over local files.
 */
public class BitmapUtils {

	/**
	 * Decodes a picture file scaled down to fit in width x height, keeping its proportions (a
	 * width or height of 0 or less means no limit on that side).
	 * @return the bitmap, or null when the path is null, the file is missing or can't be decoded
	 */
	public static Bitmap getBitmapFromFile(String path, int width, int height) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth;
		int h = options.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}
		int sample = 1;
		while ((width > 0 && w / (sample * 2) >= width) || (height > 0 && h / (sample * 2) >= height)) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		float scale = 1f;
		if (width > 0) {
			scale = Math.min(scale, (float) width / bitmap.getWidth());
		}
		if (height > 0) {
			scale = Math.min(scale, (float) height / bitmap.getHeight());
		}
		if (scale < 1f) {
			int sw = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int sh = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}
}
