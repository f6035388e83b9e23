package com.ralnolin.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralnolin.activity.PermissionsActivity;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.fengwu.R;

import lf.view.tools.ImageGetter;

/**
 * Dialogs shared by several screens.
 */
public class DialogFactory {

	/** Request code of the camera permission screen; the activity takes the picture on its result. */
	private static final int REQUEST_CAMERA_PERMISSION = 104;

	/**
	 * Bottom sheet for picking a picture: "相册" opens the album (ImageGetter.REQUEST_IMAGE comes
	 * back), "拍照" takes a photo into cameraPath (ImageGetter.TYPE_IMAGE comes back), "取消"
	 * closes. Without the camera and storage permissions the photo button first opens
	 * PermissionsActivity with request code 104; the activity takes the photo when that returns
	 * granted.
	 */
	public static void showPicSelectDialog(final Activity activity, final String cameraPath) {
		final Dialog dialog = new Dialog(activity, R.style.dialog_no_title);
		View content = activity.getLayoutInflater().inflate(R.layout.dialog_service_pic, null);
		content.findViewById(R.id.service_pic_btn_album).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageGetter.getImageFromAlbums(activity);
						dialog.dismiss();
					}
				});
		content.findViewById(R.id.service_pic_btn_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String[] permissions = { Manifest.permission.CAMERA,
								Manifest.permission.WRITE_EXTERNAL_STORAGE };
						if (new PermissionsChecker(activity).lacksPermissions(permissions)) {
							PermissionsActivity.startActivityForResult(activity,
									REQUEST_CAMERA_PERMISSION, permissions);
						} else {
							ImageGetter.takeImage(activity, cameraPath);
						}
						dialog.dismiss();
					}
				});
		content.findViewById(R.id.service_pic_btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setContentView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		window.setWindowAnimations(R.style.shareDialogWindowAnim);
		dialog.show();
	}
}
