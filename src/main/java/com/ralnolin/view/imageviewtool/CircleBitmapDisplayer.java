/*
 * Universal Image Loader display step: display passes the loaded bitmap to toCircle, sets the
 * returned square copy on the target view and returns that same copy, so the view and the caller
 * get the same bitmap.
 */
package com.ralnolin.view.imageviewtool;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 圆形显示: shows the loaded bitmap cropped to the largest centred circle (avatars).
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {

	@Override
	public Bitmap display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		Bitmap circle = toCircle(bitmap);
		imageAware.setImageBitmap(circle);
		return circle;
	}

	private static Bitmap toCircle(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int size = Math.min(width, height);
		// An empty bitmap cannot be copied, because createBitmap rejects a zero size, so it is
		// shown unchanged.
		if (size <= 0) {
			return source;
		}
		// ARGB_8888 has an alpha channel, so the corners outside the drawn circle stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The centre square of the source is drawn: e.g. 300x200 is shifted 50 px to the left.
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(width - size) / 2f, -(height - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		// The circle touches all four edges of the square. For example, a side of 200 gives centre
		// (100, 100) and radius 100.
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);
		return output;
	}
}
