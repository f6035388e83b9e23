package com.ralnolin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

/**
 * The app's two-button alert. Like MyConfirmDialog it is on screen once constructed; the setters
 * change the visible dialog. Title and message stay hidden until set. Both buttons show from the
 * start, labelled "取消" and "确定", and only dismiss until a listener is given.
 */
public class MyAlertDialog {

	private Context context;
	private Dialog mDialog;

	private TextView titleView;
	private TextView messageView;
	private LinearLayout userDefinedLayout;
	private TextView negative; // 取消
	private TextView positive; // 确定
	private View buttonLine;

	public MyAlertDialog(Context context) {
		this.context = context;
		mDialog = new Dialog(context, R.style.dialog_no_title);
		mDialog.show();
		Window window = mDialog.getWindow();
		window.setContentView(R.layout.view_alert_dialog);
		View layout = window.findViewById(R.id.layout_alert_dialog);
		// 80% of the screen width, divided before multiplying as in MyConfirmDialog.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		layout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 10 * 8,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		titleView = (TextView) window.findViewById(R.id.alert_title);
		messageView = (TextView) window.findViewById(R.id.alert_message);
		userDefinedLayout = (LinearLayout) window.findViewById(R.id.alert_user_defined_layout);
		negative = (TextView) window.findViewById(R.id.alert_btn_negative);
		positive = (TextView) window.findViewById(R.id.alert_btn_positive);
		buttonLine = window.findViewById(R.id.alert_btn_line);
		negative.setOnClickListener(new DismissListener());
		positive.setOnClickListener(new DismissListener());
	}

	/**
	 * A null or empty title hides the title view.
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
	 * A null or empty message hides the message view.
	 */
	public void setMessage(String msg) {
		if (TextUtils.isEmpty(msg)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	}

	/**
	 * 设置内容的位置
	 */
	public void setMsgViewGravity(int gravity) {
		messageView.setGravity(gravity);
	}

	/**
	 * Shows the caller's view between the message and the buttons, in place of any view set
	 * before.
	 */
	public void setUserDefinedLayout(View v) {
		userDefinedLayout.removeAllViews();
		if (v == null) {
			userDefinedLayout.setVisibility(View.GONE);
			return;
		}
		if (v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		userDefinedLayout.addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userDefinedLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the left button. A null listener only dismisses; null or empty text keeps the current
	 * label.
	 */
	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(negative, text, listener);
	}

	/**
	 * Shows the right button. A null listener only dismisses; null or empty text keeps the current
	 * label.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(positive, text, listener);
	}

	/**
	 * Relabels the left button and keeps its listener. Null or empty text hides it, leaving the
	 * right button alone.
	 */
	public void setNegativeButtonText(String text) {
		setButtonText(negative, text);
	}

	/**
	 * Relabels the right button and keeps its listener. Null or empty text hides it.
	 */
	public void setPositiveButtonText(String text) {
		setButtonText(positive, text);
	}

	/**
	 * @param colorResId
	 *            a colour resource, e.g. R.color.text_hui
	 */
	public void setNegativeButtonColor(int colorResId) {
		negative.setTextColor(ContextCompat.getColor(context, colorResId));
	}

	/**
	 * @param colorResId
	 *            a colour resource, e.g. R.color.text_5
	 */
	public void setPositiveButtonColor(int colorResId) {
		positive.setTextColor(ContextCompat.getColor(context, colorResId));
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
	}

	public void setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
	}

	/**
	 * Shows the dialog again after a dismiss; does nothing while it is showing.
	 */
	public void show() {
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	private void setButton(TextView button, String text, View.OnClickListener listener) {
		if (!TextUtils.isEmpty(text)) {
			button.setText(text);
		}
		button.setOnClickListener(listener != null ? listener : new DismissListener());
		button.setVisibility(View.VISIBLE);
		refreshButtonLine();
	}

	private void setButtonText(TextView button, String text) {
		if (TextUtils.isEmpty(text)) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(text);
			button.setVisibility(View.VISIBLE);
		}
		refreshButtonLine();
	}

	/**
	 * The line between the buttons only shows while both buttons do.
	 */
	private void refreshButtonLine() {
		boolean both = negative.getVisibility() == View.VISIBLE
				&& positive.getVisibility() == View.VISIBLE;
		buttonLine.setVisibility(both ? View.VISIBLE : View.GONE);
	}

	private class DismissListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	}
}
