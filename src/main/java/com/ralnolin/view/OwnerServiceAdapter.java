/*
 * Supplies AutoChangeLineTextViewAdapter with one TextView per Service1, inflated from a layout,
 * labelled with the service title and tagged with the record itself.
 */
package com.ralnolin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnolin.bean.Service1;
import com.ralnolin.fengwu.R;

import java.util.ArrayList;

import lf.view.tools.AutoChangeLineTextViewAdapter;

public class OwnerServiceAdapter extends AutoChangeLineTextViewAdapter<Service1>{

	private LayoutInflater mInflater;
	
	public OwnerServiceAdapter(Context context, LinearLayout linearLayout,
			ArrayList<Service1> data, View.OnClickListener l, int verInterval) {
		super(context, linearLayout, data, l, verInterval);
	}

	@Override
	protected TextView getView(int position) {
		// The inflater is created on the first call, from the base adapter's context.
		if (mInflater == null ) {
			mInflater = LayoutInflater.from(getContext());
		}
		Service1 service = getItem(position);
		// A fresh view is inflated on every call, with no reuse.
		TextView textView = (TextView)mInflater.inflate(R.layout.layout_item_owner_service, null);
		textView.setText(service.getTitle());
		// The tag lets code holding the view, such as a click handler, read back the Service1 it
		// shows.
		textView.setTag(service);
		return textView;
	}

}
