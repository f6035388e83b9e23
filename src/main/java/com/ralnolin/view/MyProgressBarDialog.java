/*
 * Wraps a non-cancelable dialog that holds an animated progress image, starting the frame
 * animation on show and stopping it on dismiss or cancel. Each time the dialog appears, the show
 * listener schedules a check 10 seconds later. That check dismisses the dialog only if it is still
 * showing, auto-dismiss is on, and no later show has happened since.
 */
package com.ralnolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.ralnolin.fengwu.R;

/*显示进度条的对话框*/
public class MyProgressBarDialog {

	private Dialog dialog;
	private AnimationDrawable animator;
	
	private boolean isTimeOutDismiss = true;// 超过10秒自动消失
	/**
	 * A show counter that ties each delayed check to the show that scheduled it. Example: a first
	 * show gets id 1, is dismissed, and a new show at 6 s gets id 2. The check for id 1 fires at
	 * 10 s, sees showId 2 and does nothing; the check for id 2 closes the dialog at 16 s.
	 */
	private int showId;

	public MyProgressBarDialog(Context context) {
		dialog = new Dialog(context, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCancelable(false);
		dialog.setOnShowListener(new MyOnShowListener());
		ImageView ivProgress = (ImageView) dialog.findViewById(R.id.iv_progress);
		// The layout's image must hold an AnimationDrawable, otherwise this cast throws in the
		// constructor.
		animator = (AnimationDrawable) ivProgress.getDrawable();
	}

	public void setCancelable(boolean flag) {
		try {
			if (dialog != null) {
				dialog.setCancelable(flag);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The animation is restarted even when the dialog was already showing, and no new timeout is
	 * scheduled in that case.
	 */
	public void show() {
		try {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			if (animator != null) {
				animator.start();
			}
		} catch (Exception e) {
		}
	}

	public void dismiss() {
		if (animator != null) {
			animator.stop();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void cancel() {
		try {
			if (animator != null) {
				animator.stop();
			}
			if (dialog != null) {
				dialog.cancel();
			}
		} catch (Exception e) {
		}
	}
	
	public void setAutoDismiss(boolean b) {
		isTimeOutDismiss = b;
	}
	
	private class MyOnShowListener implements DialogInterface.OnShowListener {

		@Override
		public void onShow(DialogInterface d) {
			final int id = ++showId;
			// The Handler binds to the looper of the thread that runs onShow.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (id == showId && dialog != null && dialog.isShowing() && isTimeOutDismiss) {
							if (animator != null) {
								animator.stop();
							}
							dialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 10000);
		}
	}

}
