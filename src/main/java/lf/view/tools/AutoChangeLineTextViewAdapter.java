/*
 * Builds one TextView per data item into the given container as horizontal rows, starting a new
 * row when the next view would pass the screen width minus 40 dp. All layout happens in the
 * constructor, which calls getView for each position; the base getView returns null, so a subclass
 * must override it.
 */
package lf.view.tools;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ralnolin.control.tool.DisplayUtil;

import java.util.ArrayList;

public class AutoChangeLineTextViewAdapter<T> {
	private Context mContext;
	private ArrayList<T> mData;

	public AutoChangeLineTextViewAdapter(Context context, LinearLayout me, ArrayList<T> data, View.OnClickListener listener, int margin) {
		// Assigned before the loop because getView, called from this constructor, may use getItem
		// or getContext.
		mData = data;
		mContext = context;

		me.removeAllViews();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth() - DisplayUtil.dip2px(context, 40);
		int length = 0;
		LinearLayout ll = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(-2, -2);
		me.addView(ll, lp);
		for (int i = 0; i < data.size(); i++) {
			TextView textView = getView(i);
			textView.setOnClickListener(listener);
			// measure
			Rect rect = new Rect();
			textView.getPaint().getTextBounds(textView.getText().toString(), 0, textView.getText().length(), rect);
			int l = rect.width() + textView.getPaddingLeft() + textView.getPaddingRight();

			// Width counts text bounds plus horizontal padding; e.g. with limit 1000, length 900
			// and a 150-wide view, a new row with a top margin starts and length restarts at 150 +
			// margin.
			if (length + l > width) {
				LinearLayout line = new LinearLayout(context);
				lp = new LayoutParams(-2, -2);
				lp.topMargin = margin;
				line.addView(textView);
				me.addView(line, lp);
				length = l + margin;
			} else {
				LinearLayout line = (LinearLayout) me.getChildAt(me.getChildCount() - 1);
				lp = new LayoutParams(-2, -2);
				if (i != 0)
					lp.leftMargin = margin;
				line.addView(textView, lp);
				length += l + margin;
			}
		}
	}

	protected T getItem(int position) {
		return mData.get(position);
	}

	protected TextView getView(int position) {
		return null;
	}

	public Context getContext() {
		return mContext;
	}
}
