package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the swipe-menu list library's SwipeMenuListView: a ListView whose rows can be
 * swiped left to show a menu built by the SwipeMenuCreator. A tap on a menu item reaches the
 * OnMenuItemClickListener with the row's adapter position, the row's SwipeMenu and the item's
 * index; when the listener returns false the row closes again.
 *
 * A swipe that ends past half the menu's width leaves the menu open; one open row at a time, and
 * a touch anywhere else closes it.
 */
public class SwipeMenuListView extends ListView {

    /** Listener for taps on menu items; return false to close the row's menu afterwards. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private SwipeMenuLayout mTouchRow;
    private int mTouchRowStartOffset;
    private boolean mSwiping;
    /** True while the rest of a gesture is swallowed (it began by closing an open row). */
    private boolean mIgnoring;
    private SwipeMenuLayout mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    SwipeMenuCreator getMenuCreator() {
        return mMenuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /** Called by a row when one of its menu items is tapped. */
    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        }
        if (!keepOpen) {
            row.close();
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /** Whether (x, y) falls on the visible part of the open row's menu. */
    private boolean isOnOpenMenu(float x, float y) {
        return mOpenRow != null && mOpenRow.getParent() == this
                && y >= mOpenRow.getTop() && y < mOpenRow.getBottom()
                && x >= mOpenRow.getRight() - mOpenRow.getOffset() && x < mOpenRow.getRight();
    }

    /** Starts a gesture; returns true when it closed an open row and the gesture is swallowed. */
    private boolean onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        mIgnoring = false;
        if (mOpenRow != null && mOpenRow.isOpen() && !isOnOpenMenu(mDownX, mDownY)) {
            mOpenRow.close();
            mOpenRow = null;
            mIgnoring = true;
            mTouchRow = null;
            return true;
        }
        mTouchRow = rowAt(mDownX, mDownY);
        mTouchRowStartOffset = mTouchRow != null ? mTouchRow.getOffset() : 0;
        return false;
    }

    /** Whether a move has become a horizontal swipe of a row that has a menu. */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        return mTouchRow != null && mTouchRow.getMenuWidth() > 0
                && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onDown(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIgnoring) {
                    return true;
                }
                if (!mSwiping && startsSwipe(ev)) {
                    mSwiping = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Normally already seen by onInterceptTouchEvent; recorded again only if not.
            if (mTouchRow == null && !mIgnoring && onDown(ev)) {
                return true;
            }
        }
        if (mIgnoring) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIgnoring = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && !mSwiping && startsSwipe(ev)) {
            mSwiping = true;
            // The list's own press / scroll handling of this gesture ends here.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (mSwiping) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    mTouchRow.setOffset(mTouchRowStartOffset + (int) (mDownX - ev.getX()));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchRow.setOffset(mTouchRowStartOffset + (int) (mDownX - ev.getX()));
                    if (action == MotionEvent.ACTION_UP && mTouchRow.getOffset() > mTouchRow.getMenuWidth() / 2) {
                        mTouchRow.open();
                        mOpenRow = mTouchRow;
                    } else {
                        mTouchRow.close();
                        if (mOpenRow == mTouchRow) {
                            mOpenRow = null;
                        }
                    }
                    mSwiping = false;
                    mTouchRow = null;
                    break;
                default:
                    break;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchRow = null;
        }
        return super.onTouchEvent(ev);
    }
}
