/*
 * Binds a list of Service1 records to rows inflated from a layout. Each inflated row keeps a
 * ViewHolder in its tag, so recycled rows skip the view lookups. Every row shows the icon loaded
 * through the image loader, the title, the price with a currency sign and unit, the status text,
 * the completed-order count in parentheses, and the creation time.
 */
package com.ralnolin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.bean.Service1;
import com.ralnolin.fengwu.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyServiceAdapter extends ArrayAdapter<Service1> {

	private LayoutInflater mLayoutInflater;
	private SimpleDateFormat mDateFormat;

	public MyServiceAdapter(Context context, List<Service1> objects) {
		super(context, 0, objects);
		mLayoutInflater = LayoutInflater.from(context);
		// Uses the default locale and time zone; for example, a time of 2:05 pm on 7 March prints
		// as 03/07 14:05.
		mDateFormat = new SimpleDateFormat("MM/dd HH:mm");
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Service1 mService = getItem(position);
		ViewHolder viewHolder;
		// A row is inflated and its child views looked up only when there is no recycled view to
		// reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.layout_item_my_service, null);
			viewHolder.mImageIcon = (ImageView)
					convertView.findViewById(R.id.item_my_service_img_icon);
			viewHolder.mTextTitle = (TextView)
					convertView.findViewById(R.id.item_my_service_text_title);
			viewHolder.mTextPrice = (TextView)
					convertView.findViewById(R.id.item_my_service_text_price);
			viewHolder.mTextStatus = (TextView)
					convertView.findViewById(R.id.item_my_service_text_status);
			viewHolder.mTextComplete = (TextView)
					convertView.findViewById(R.id.item_my_service_text_complete_num);
			viewHolder.mTextTime = (TextView)
					convertView.findViewById(R.id.item_my_service_text_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Every field is set again on each call, because a recycled row still holds the previous
		// item's content.
		ImageLoader.getInstance().displayImage(mService.getIconUrl(), viewHolder.mImageIcon);
		viewHolder.mTextTitle.setText(mService.getTitle());
		// Plain string concatenation: a price of 50 with unit "/h" shows as ￥50/h.
		viewHolder.mTextPrice.setText("￥" + mService.getPrice() + mService.getPriceUnit());
		viewHolder.mTextStatus.setText(mService.getStatusDesc());
		// The count is wrapped in parentheses, e.g. 12 shows as (12).
		viewHolder.mTextComplete.setText("(" + mService.getCompleteOrderNum() + ")");
		
		// The create time is treated as milliseconds since the epoch.
		Date date = new Date(mService.getCreatetime());
		if (date != null) {
			String d = mDateFormat.format(date);
			viewHolder.mTextTime.setText(d);
		}
		
		return convertView;
	}

	private class ViewHolder {
		public ImageView mImageIcon;
		public TextView mTextTitle;
		public TextView mTextPrice;
		public TextView mTextStatus;
		public TextView mTextComplete;
		public TextView mTextTime;
	}

}
