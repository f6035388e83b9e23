package com.ralnolin.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnolin.fengwu.R;

/**
 * iOS-style action sheet: a column of buttons sliding up from the bottom of the activity over a
 * dimmed backdrop, with a cancel button below them. Build it with createBuilder(...).show().
 * <p>
 * It is a headless Fragment put on the back stack, so the back key closes it like the cancel
 * button. Its look is read from the activity's theme (declare-styleable ActionSheet), which is why
 * callers apply R.style.ActionSheetStyleiOS7 with setTheme before building it.
 * <p>
 * The listener gets onOtherButtonClick with the index of the tapped button (0 is the first title),
 * then onDismiss once the sheet is gone; isCancel is false only after an other button was tapped.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String TAG = "actionSheet";
	private static final int ANIM_DURATION = 200;

	public interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private ActionSheetListener mListener;
	/** True while the sheet is not on screen and not on its way there. */
	private boolean mDismissed = true;
	private boolean isCancel = true;

	private ViewGroup mGroup;
	private View mView;
	private View mBg;
	private LinearLayout mPanel;
	private Button mCancelButton;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	/**
	 * The titles given to the builder, in button order.
	 */
	public String[] getOtherButtonTitles() {
		Bundle args = getArguments();
		return args == null ? null : args.getStringArray(ARG_OTHER_BUTTON_TITLES);
	}

	private void show(FragmentManager manager) {
		if (!mDismissed) {
			return;
		}
		mDismissed = false;
		manager.beginTransaction().add(this, TAG).addToBackStack(TAG).commitAllowingStateLoss();
	}

	private void dismiss() {
		if (mDismissed) {
			return;
		}
		mDismissed = true;
		FragmentManager manager = getFragmentManager();
		if (manager != null) {
			// Pops this sheet's entry (and anything pushed above it); onDestroyView then slides it
			// out.
			manager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();
		mDismissed = false;
		isCancel = true;
		mGroup = (ViewGroup) activity.findViewById(android.R.id.content);
		mView = inflater.inflate(R.layout.view_action_sheet, mGroup, false);
		mBg = mView.findViewById(R.id.action_sheet_bg);
		mPanel = (LinearLayout) mView.findViewById(R.id.action_sheet_panel);
		mBg.setOnClickListener(this);
		createButtons(activity);
		mGroup.addView(mView);

		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(ANIM_DURATION);
		mBg.startAnimation(fadeIn);
		TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		slideUp.setDuration(ANIM_DURATION);
		mPanel.startAnimation(slideUp);
		// The sheet lives in the activity's content view, not in a fragment container.
		return null;
	}

	/**
	 * Reads the theme's ActionSheet attributes and adds one button per other title, then the
	 * cancel button. A lone other button gets the "single" background; otherwise the first gets
	 * "top", the last "bottom" and the rest "middle".
	 */
	private void createButtons(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.ActionSheet);
		Drawable background = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
		Drawable cancelBackground = a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground);
		Drawable topBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonTopBackground);
		Drawable middleBackground = a
				.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
		Drawable bottomBackground = a
				.getDrawable(R.styleable.ActionSheet_otherButtonBottomBackground);
		Drawable singleBackground = a
				.getDrawable(R.styleable.ActionSheet_otherButtonSingleBackground);
		int cancelTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, Color.BLACK);
		int otherTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, Color.BLACK);
		int padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding,
				(int) (10 * density));
		int spacing = a.getDimensionPixelSize(R.styleable.ActionSheet_otherButtonSpacing, 0);
		int cancelMarginTop = a.getDimensionPixelSize(
				R.styleable.ActionSheet_cancelButtonMarginTop, (int) (10 * density));
		float textSize = a.getDimension(R.styleable.ActionSheet_actionSheetTextSize, 16 * density);
		a.recycle();

		if (background != null) {
			mPanel.setBackground(background);
		}
		mPanel.setPadding(padding, padding, padding, padding);

		String[] titles = getOtherButtonTitles();
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Drawable bg;
				if (titles.length == 1) {
					bg = singleBackground;
				} else if (i == 0) {
					bg = topBackground;
				} else if (i == titles.length - 1) {
					bg = bottomBackground;
				} else {
					bg = middleBackground;
				}
				Button button = createButton(context, titles[i], bg, otherTextColor, textSize);
				button.setTag(Integer.valueOf(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i > 0) {
					params.topMargin = spacing;
				}
				mPanel.addView(button, params);
			}
		}

		String cancelTitle = getArguments() == null ? null
				: getArguments().getString(ARG_CANCEL_BUTTON_TITLE);
		if (cancelTitle == null) {
			cancelTitle = context.getString(R.string.dialog_cancel);
		}
		mCancelButton = createButton(context, cancelTitle, cancelBackground, cancelTextColor,
				textSize);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = cancelMarginTop;
		mPanel.addView(mCancelButton, params);
	}

	private Button createButton(Context context, String title, Drawable background,
			int textColor, float textSize) {
		Button button = new Button(context);
		button.setText(title);
		button.setTextColor(textColor);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		if (background != null) {
			// Each button gets its own copy, so pressed states do not leak between buttons.
			Drawable.ConstantState state = background.getConstantState();
			button.setBackground(state != null ? state.newDrawable() : background);
		}
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == mBg) {
			Bundle args = getArguments();
			if (args != null && args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
				dismiss();
			}
		} else if (v == mCancelButton) {
			dismiss();
		} else if (v.getTag() instanceof Integer) {
			if (mDismissed) {
				return;
			}
			isCancel = false;
			dismiss();
			if (mListener != null) {
				mListener.onOtherButtonClick(this, ((Integer) v.getTag()).intValue());
			}
		}
	}

	@Override
	public void onDestroyView() {
		mDismissed = true;
		if (mView != null) {
			final View view = mView;
			final ViewGroup group = mGroup;
			AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(ANIM_DURATION);
			fadeOut.setFillAfter(true);
			mBg.startAnimation(fadeOut);
			TranslateAnimation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			slideDown.setDuration(ANIM_DURATION);
			slideDown.setFillAfter(true);
			mPanel.startAnimation(slideDown);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					group.removeView(view);
				}
			}, ANIM_DURATION);
			mView = null;
		}
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
		super.onDestroyView();
	}

	private void setActionSheetListener(ActionSheetListener listener) {
		mListener = listener;
	}

	public static class Builder {

		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		private Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		/**
		 * When true, a tap on the dimmed backdrop cancels the sheet. It is false by default.
		 */
		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public void show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext,
					ActionSheet.class.getName(), args);
			actionSheet.setActionSheetListener(mListener);
			actionSheet.show(mFragmentManager);
		}
	}
}
