/*
 * Draws a page indicator: size image cells in one row of size columns, the cell at the selected
 * index showing the selected background and the rest the unselected one. init must run first,
 * since it creates the adapter that setSelectedItem and goToNext refresh.
 */
package lf.view.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class TGridView extends GridView {
	private int mSize, mSelectedItem, mSelectedRes, mUnSelectedRes;
	private BaseAdapter mAdapter;

	public TGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int select, int unselect, int size) {
		setRes(select, unselect);
		setSize(size);
		setNumColumns(size);
		mAdapter = new MyAdapter();
		setAdapter(mAdapter);
	}

	public void setRes(int select, int unselect) {
		mSelectedRes = select;
		mUnSelectedRes = unselect;
	}

	public void setSize(int size) {
		mSize = size;
	}

	/**
	 * No range check; an index outside 0 to size-1 leaves every cell unselected.
	 */
	public void setSelectedItem(int item) {
		mSelectedItem = item;
		mAdapter.notifyDataSetChanged();
	}
	
	public void goToNext(){
		// Wraps around; with size 3, index 2 goes back to 0.
		if(mSelectedItem==mSize-1){
			mSelectedItem = 0;
		}else {
			mSelectedItem++;
		}
		mAdapter.notifyDataSetChanged();
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			ImageView iv = new ImageView(context);
			if (position == mSelectedItem)
				iv.setBackgroundResource(mSelectedRes);
			else
				iv.setBackgroundResource(mUnSelectedRes);
			// Each cell is 15 by 15 pixels, not dp, with 10 px of left padding.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(15, 15);
			iv.setLayoutParams(param);
			iv.setPadding(10, 0, 0, 0);
			return iv;
		}

	}

}
