package com.ralnolin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ralnolin.fengwu.R;

/**
 * The index bar beside the city list: its letters stacked top to bottom in equal cells. Touching
 * or sliding over a letter reports it to the listener, once per change of letter. The letters are
 * MyCityListActivity's section keys: "*" for the located city, "#" for the hot cities, then A-Z
 * without I, O, U and V.
 */
public class CityBladeView extends View {

	private static final String[] LETTERS = { "*", "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z" };

	public interface OnItemClickListener {
		void onItemClick(String s);
	}

	private OnItemClickListener mOnItemClickListener;
	private Paint mPaint;
	/** The letter under the finger, or -1 when the bar is not touched. */
	private int mChoose = -1;
	private float mDensity;
	private int mTextColor;
	private int mChosenColor;

	public CityBladeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mTextColor = ContextCompat.getColor(context, R.color.text_2);
		mChosenColor = ContextCompat.getColor(context, R.color.style_red);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * wrap_content gives 24dp wide and 16dp per letter high.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (24 * mDensity), widthMeasureSpec);
		int height = resolveSize((int) (16 * mDensity * LETTERS.length), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellHeight = (float) getHeight() / LETTERS.length;
		// The text shrinks to fit when the cells are lower than the text.
		float textSize = Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()), cellHeight * 0.8f);
		mPaint.setTextSize(textSize);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? mChosenColor : mTextColor);
			float centerY = cellHeight * i + cellHeight / 2f;
			canvas.drawText(LETTERS[i], x, centerY - (fm.ascent + fm.descent) / 2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index < 0) {
				index = 0;
			} else if (index >= LETTERS.length) {
				index = LETTERS.length - 1;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				setBackgroundColor(Color.parseColor("#20000000"));
			}
			if (index != mChoose) {
				mChoose = index;
				invalidate();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(LETTERS[index]);
				}
			}
			return true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			mChoose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
