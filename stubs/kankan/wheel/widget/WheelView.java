package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Stand-in for the wheel widget library's WheelView: a vertical picker showing the adapter's
 * items in a scrolling column. The current item is the one in the middle, between two lines;
 * scrolling by touch changes it, and the column settles on the nearest item when it stops.
 * setCurrentItem moves the wheel to an item; with setCyclic(true) an index past either end wraps
 * round, otherwise it is kept within the items.
 */
public class WheelView extends ScrollView {

    private final LinearLayout itemsLayout;
    private final View topSpace;
    private final View bottomSpace;
    private final Paint linePaint = new Paint();

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private boolean cyclic;
    private int lastScrollY = -1;
    /** True from a touch until the wheel has settled: only then does scrolling pick the item. */
    private boolean tracking;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }
    };

    /** Settles on the nearest item once scrolling (a drag or a fling) has stopped. */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() == lastScrollY) {
                tracking = false;
                scrollToItem(currentItem);
            } else {
                lastScrollY = getScrollY();
                postDelayed(this, 50);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setWillNotDraw(false);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(2);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        topSpace = new View(context);
        bottomSpace = new View(context);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuildItems();
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        currentItem = 0;
        rebuildItems();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        currentItem = index;
        scrollToItem(index);
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void rebuildItems() {
        itemsLayout.removeAllViews();
        itemsLayout.addView(topSpace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        int count = itemsCount();
        for (int i = 0; i < count; i++) {
            View item = viewAdapter.getItem(i, null, itemsLayout);
            itemsLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        itemsLayout.addView(bottomSpace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        requestLayout();
    }

    /** The height of one item row (all rows are taken to be as tall as the first). */
    private int itemHeight() {
        return itemsCount() == 0 ? 0 : itemsLayout.getChildAt(1).getHeight();
    }

    private void scrollToItem(int index) {
        scrollTo(0, index * itemHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Blank space above the first and below the last item lets either end reach the middle.
        int space = Math.max(0, (getHeight() - itemHeight()) / 2);
        if (topSpace.getLayoutParams().height != space) {
            topSpace.getLayoutParams().height = space;
            bottomSpace.getLayoutParams().height = space;
            post(new Runnable() {
                @Override
                public void run() {
                    itemsLayout.requestLayout();
                }
            });
        }
        if (!tracking) {
            scrollToItem(currentItem);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int h = itemHeight();
        int count = itemsCount();
        if (tracking && h > 0 && count > 0) {
            currentItem = Math.max(0, Math.min(Math.round((float) t / h), count - 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tracking = true;
            removeCallbacks(settleCheck);
        }
        boolean handled = super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastScrollY = -1;
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, 50);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = itemHeight();
        if (h > 0) {
            float top = getScrollY() + (getHeight() - h) / 2f;
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
        }
    }
}
