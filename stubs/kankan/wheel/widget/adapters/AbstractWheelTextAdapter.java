package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wheel widget library's AbstractWheelTextAdapter: the base of the app's wheel
 * adapters. Subclasses give the item count and each item's text; getItem makes the item view,
 * either by inflating the item layout given to the constructor or, without one, as a plain
 * centred TextView, and puts the text in its TextView (the view with the item text resource id,
 * or the item view itself when that is a TextView).
 */
public abstract class AbstractWheelTextAdapter {

    private final Context context;
    private final int itemResource;
    private int itemTextResource;
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this(context, 0, 0);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    /** Makes (or refills cachedView as) the view of item index. */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            if (itemResource != 0) {
                view = LayoutInflater.from(context).inflate(itemResource, parent, false);
            } else {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        context.getResources().getDisplayMetrics());
                tv.setPadding(0, pad, 0, pad);
                view = tv;
            }
        }
        TextView textView = null;
        if (itemTextResource != 0) {
            View found = view.findViewById(itemTextResource);
            if (found instanceof TextView) {
                textView = (TextView) found;
            }
        }
        if (textView == null && view instanceof TextView) {
            textView = (TextView) view;
        }
        if (textView != null) {
            textView.setText(getItemText(index));
        }
        return view;
    }

    /** Registers a wheel to hear that the items changed. */
    public void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /** Tells the wheels showing this adapter to rebuild their items. */
    protected void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }
}
