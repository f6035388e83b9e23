/*
 * Supplies a kankan wheel with text from a string list. The superclass inflates
 * layout_item_unit_wheel for each item, and getItem casts that view to TextView and sets the list
 * entry, so the layout's root must be a TextView. The list must be non-null, since the item count
 * comes from its size.
 */
package com.ralnolin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnolin.fengwu.R;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class UnitWheelAdapter extends AbstractWheelTextAdapter {

    private ArrayList<String> mList;

    public UnitWheelAdapter(Context context,ArrayList<String> list) {
        super(context, R.layout.layout_item_unit_wheel, 0);
        mList = list;
        setItemTextResource(R.layout.layout_item_unit_wheel);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        TextView tv = (TextView) view;
        tv.setText(mList.get(index));
        return tv;
    }

    @Override
    public int getItemsCount() {
        return mList.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return mList.get(index);
    }
}
