package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-menu list library's SwipeMenu: the items shown behind one row, in the
 * order they were added (left to right).
 */
public class SwipeMenu {

    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    Context getContext() {
        return mContext;
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
