/*
 * Supplies AutoChangeLineTextViewAdapter with one TextView per Price, inflated from a layout,
 * labelled with the price name and tagged with the record.
 */
package com.ralnolin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.bean.Price;
import com.ralnolin.fengwu.R;

import java.util.ArrayList;

import lf.view.tools.AutoChangeLineTextViewAdapter;

public class PriceAdapter extends AutoChangeLineTextViewAdapter<Price>{

	private LayoutInflater mInflater;

	
	public PriceAdapter(Context context, LinearLayout linearLayout,
			ArrayList<Price> data, View.OnClickListener l, int verInterval) {
		super(context, linearLayout, data, l, verInterval);
	}

	@Override
	protected TextView getView(int position) {
		// The inflater is created on the first call, from the base adapter's context.
		if (mInflater == null ) {
			mInflater = LayoutInflater.from(getContext());
		}
		Price price = getItem(position);
		// A fresh view is inflated on every call, with no reuse.
		TextView textView = (TextView)mInflater.inflate(R.layout.layout_item_price, null);
		textView.setText(price.getName());
		// The tag carries the Price so whoever handles the view can recover the chosen entry.
		textView.setTag(price);
		return textView;
	}
}
