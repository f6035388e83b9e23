/*
 * Builds and immediately shows a single-button confirmation dialog from a layout resource, then
 * lets callers fill in its title, message and button. The constructor calls show() before looking
 * up the views, so every setter changes a window that is already on screen. An empty title or
 * message hides its view with GONE instead of showing blank space. If no button listener is given,
 * the default one dismisses the dialog. Cancel flags and the dismiss listener go straight to the
 * wrapped Dialog.
 */
package com.ralnolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;

public class MyConfirmDialog {

	private Context context;
	private Dialog mDialog;

	private TextView confirm; // 确定
	private TextView titleView;
	private TextView messageView;

	private int screenWidth;

	/**
	 * The dialog is shown before setContentView, so there is no separate show method. The panel
	 * width is 80% of the screen computed with integer division first, e.g. 1080 gives 108 * 8 =
	 * 864 and 1085 also gives 864.
	 */
	public MyConfirmDialog(Context context) {
		this.context = context;
		mDialog = new Dialog(context, R.style.dialog_no_title);
		mDialog.show();
		Window window = mDialog.getWindow();
		screenWidth = Util.getScreenWidth(context);
		window.setContentView(R.layout.view_confirm_dialog);
		confirm = (TextView) window.findViewById(R.id.but_login_confirm_con);
		View layout = window.findViewById(R.id.layout_alert_dialog);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth / 10 * 8,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		titleView = (TextView) window.findViewById(R.id.confirm_title);
		messageView = (TextView) window.findViewById(R.id.confirm_message);
	}

	/**
	 * 设置内容的位置
	 * 
	 * @param gravity
	 */
	public void setMsgViewGravity(int gravity) {
		messageView.setGravity(gravity);
	}

	/**
	 * A null or empty title collapses the title view; any other text makes it visible again, so a
	 * title can be hidden and restored later.
	 */
	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}

	/**
	 * The resource id is resolved through the stored context, then the same empty-hides rule
	 * applies.
	 */
	public void setTitle(int resId) {
		setTitle(context.getResources().getString(resId));
	}

	public void setMessage(String msg) {
		if (TextUtils.isEmpty(msg)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	}

	public void setMessage(int resId) {
		setMessage(context.getResources().getString(resId));
	}

	/**
	 * Applies the same visibility rules as setTitle and setMessage, each field decided
	 * independently.
	 */
	public void setTitleAndMsg(String title, String message) {
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}

		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
	}

	/**
	 * A null listener is replaced by one that only dismisses the dialog. Empty text leaves the
	 * label that the layout already gives the button.
	 */
	public void setPositiveButton(String text,
			android.view.View.OnClickListener listener) {
		if (listener == null) {
			listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			};
		}

		if (!TextUtils.isEmpty(text)) {
			confirm.setText(text);
		}
		confirm.setOnClickListener(listener);
	}

	/**
	 * Passing null text keeps the button's current label and only swaps the listener.
	 */
	public void setPositiveButton(android.view.View.OnClickListener listener) {
		setPositiveButton(null, listener);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	/**
	 * The null check never fails after construction, because the constructor always assigns
	 * mDialog.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		if (mDialog != null) {
			mDialog.setCanceledOnTouchOutside(cancel);
		}
	}

	public void setCancelable(boolean flag) {
		if (mDialog != null) {
			mDialog.setCancelable(flag);
		}
	}

	public void dismiss() {
		mDialog.dismiss();
	}

}
