/*
 * Shows an image in a square crop view and saves the chosen region. The image comes either from a
 * content Uri in the launching intent, which is checked for damage, decoded at a reduced sample
 * size and rotated by its stored orientation, or from a "cameraPath" extra that ImageGetter
 * compresses first. Saving crops on the main thread, writes a PNG under Path.MAIN_PATH + "cache/"
 * on a worker thread, then posts to mHandler. mHandler closes the progress dialog and returns the
 * path as "imgPath" with RESULT_OK, or returns RESULT_CANCELED. A result for request code 112 is
 * loaded through the same check-and-decode steps.
 */
package com.ralnolin.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.Path;
import com.ralnolin.control.tool.BitmapUtil;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.edmodo.cropper.CropImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lf.view.tools.ImageGetter;

public class CropImageActivity extends MyBaseActivity {

	/**
	 * Equal X and Y values of 10 give a 1:1, square crop frame.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	private static final int ON_TOUCH = 1;
	private static final int ROTATE_NINETY_DEGREES = 90;
	private CropImageView cropImageView;
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	/**
	 * Decides what the back button does: retake with the camera or cancel back to the caller.
	 */
	private boolean isCameraPage;
	private String pathName;
	/**
	 * Set by the save thread and read by mHandler only after that thread has posted its message.
	 */
	private String mCurCutImagePath;
	private MyProgressBarDialog mpbd;
	/**
	 * Kept in a field so the save thread can compress the bitmap cropped on the main thread.
	 */
	Bitmap croppedImage;

	/**
	 * Runs on the main thread after the save thread finishes. It closes the dialog and returns the
	 * path as "imgPath" when the save succeeded, otherwise RESULT_CANCELED.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mpbd != null) {
				mpbd.cancel();
			}
			if (msg.what == 0) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("imgPath", mCurCutImagePath);
				setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_CANCELED);
			}
			CropImageActivity.this.finish();
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
		bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// These are the values written by onSaveInstanceState under the same keys.
		mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
		mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop_image);
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
		// With a fixed ratio the user can only move and resize the square, not change its shape.
		cropImageView.setFixedAspectRatio(true);
		Uri myUri = getIntent().getData();
		if (myUri != null) {
			String filePath = BitmapUtil.getRealPathFromURI(this, myUri);
			// 判断图片是否损坏
			boolean isOk = false;
			// An empty path leaves isOk false, so the image is treated as damaged and the screen
			// closes.
			if (!TextUtils.isEmpty(filePath)) {
				isOk = BitmapUtil.checkPictureIsDamage(this, filePath);
			}
			if (isOk) {
				getImagePath(myUri);
				isCameraPage = false;
			} else {
				MyToast.showToast(this, "图片已损坏！");
				back2RestoreSelect();
			}
		} else {
			pathName = getIntent().getStringExtra("cameraPath");
			if (pathName != null) {
				try {
					// If compression throws, pathName keeps the original camera path, because the
					// assignment never happens.
					pathName = ImageGetter.compressImage(pathName, 100);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap bmp = BitmapUtil.getUsableImage(this, pathName);
				cropImageView.setImageBitmap(bmp);
				isCameraPage = true;
			} else {
				MyToast.showToast(this, "不支持此图片");
				back2RestoreSelect();
			}

		}

		mpbd = new MyProgressBarDialog(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 112) {
			// Null data means nothing was picked, so the screen just closes.
			if (data != null) {
				Uri myUri = data.getData();
				String filePath = BitmapUtil.getRealPathFromURI(this, myUri);
				// 判断图片是否损坏
				boolean isOk = false;
				if (!TextUtils.isEmpty(filePath)) {
					isOk = BitmapUtil.checkPictureIsDamage(this, filePath);
				}
				if (isOk) {
					getImagePath(myUri);
				} else {
					MyToast.showToast(this, "图片已损坏！");
					back2RestoreSelect();
				}

			} else {
				CropImageActivity.this.finish();
			}
		}
	}

	private void getImagePath(Uri uri) {
		if (uri != null) {
			ContentResolver cr = this.getContentResolver();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 如果只是想获取图片的实际宽高，可以将这个属性设置为true
				options.inJustDecodeBounds = true;
				InputStream boundsIn = cr.openInputStream(uri);
				try {
					BitmapFactory.decodeStream(boundsIn, null, options);
				} finally {
					closeStream(boundsIn);
				}
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Integer division gives whole-number ratios of image to screen, e.g. a 4000x3000
				// image on a 1080x1920 display gives 3 and 1, so the scale is 3.
				int widthBase = (int) (options.outWidth / wm.getDefaultDisplay().getWidth());
				int heightBase = (int) (options.outHeight / wm.getDefaultDisplay().getHeight());
				int resizeScale = 1;
				if (widthBase > heightBase) {
					resizeScale = widthBase;
				} else {
					resizeScale = heightBase;
				}
				// 设为false后解码才会返回bitmap
				options.inJustDecodeBounds = false;
				// An image smaller than the screen gives a ratio of 0, which is raised to 1,
				// meaning full size.
				if (resizeScale <= 1) {
					resizeScale = 1;
				}
				options.inSampleSize = resizeScale;
				// A fresh stream is opened because the bounds pass already read the first one.
				InputStream decodeIn = cr.openInputStream(uri);
				Bitmap bmp;
				try {
					bmp = BitmapFactory.decodeStream(decodeIn, null, options);
				} finally {
					closeStream(decodeIn);
				}
				String filePath = BitmapUtil.getRealPathFromURI(this, uri);
				// The rotation is read from the file path, not from the Uri.
				int degree = ImageGetter.readPictureDegree(filePath);
				if (degree != 0) {
					bmp = ImageGetter.rotateBitmap(bmp, degree);
				}
				cropImageView.setImageBitmap(bmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the view tree depth-first; EditText and Button are TextView subclasses, so the cast
	 * holds for all three checks.
	 */
	public void setFont(ViewGroup group, Typeface font) {
		int count = group.getChildCount();
		View v;
		for (int i = 0; i < count; i++) {
			v = group.getChildAt(i);
			if (v instanceof TextView || v instanceof EditText || v instanceof Button) {
				((TextView) v).setTypeface(font);
			} else if (v instanceof ViewGroup)
				setFont((ViewGroup) v, font);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_crop_back:
			CrashHandler.addTouchAction("CropImageActivity : btn_crop_back/" + isCameraPage);
			if (isCameraPage) {
				// On the camera path, going back starts a new capture into the same file path.
				ImageGetter.takeImage(this, pathName);
			} else {
				back2RestoreSelect();
			}

			break;
		case R.id.btn_crop_save:
			CrashHandler.addTouchAction("CropImageActivity : btn_crop_save");
			// The dialog is shown before saving and is closed only by mHandler.
			mpbd.show();
			saveAddFinish();

			break;
		case R.id.btn_crop_cancel:
			CrashHandler.addTouchAction("CropImageActivity : btn_crop_cancel");
			CropImageActivity.this.finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Null-safe close that only logs failures, so cleanup never throws.
	 */
	private static void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void back2RestoreSelect() {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	private void saveAddFinish() {

		// The crop is taken on the main thread, before the worker starts, because it reads the
		// view.
		croppedImage = cropImageView.getCroppedImage();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String headName = ImageGetter.getPhotoFileName();
				mCurCutImagePath = Path.MAIN_PATH + "cache/" + headName;
				File file = new File(mCurCutImagePath);
				// An old file with the same name is deleted; otherwise the missing parent folders
				// are created.
				if (file.exists()) {
					file.delete();
				} else {
					file.getParentFile().mkdirs();
				}
				try {
					new File(mCurCutImagePath).createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream out = null;
				boolean saved = false;
				try {
					out = new FileOutputStream(file);
					// For PNG the quality argument has no effect, since the format is lossless.
					boolean ok = croppedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					// Clearing out after a successful close keeps the finally block from closing
					// it a second time.
					out = null;
					// saved is true only if compress returned true and flush and close did not
					// throw.
					saved = ok;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					closeStream(out);
				}
				// This message is sent on every path; what 0 means the file was written and the
				// caller gets RESULT_OK with this path, otherwise RESULT_CANCELED.
				mHandler.sendEmptyMessage(saved ? 0 : 1);
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String currentActivityName() {
		return CropImageActivity.class.getSimpleName();
	}

}
