/*
 * Lets the user pick a day and an hour on two wheels and returns them as one Date. onCreate fills
 * the day wheel with today and the next six days, and the hour wheel with whole hours from 08:00
 * to 20:00. On the finish button, myOnClick rebuilds the Date from the two wheel positions, so the
 * lists and that arithmetic must keep the same start and step.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnolin.fengwu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.SelectTimeWheelAdapter;

/**
 * The delivery time: a day of the coming week and an hour (8:00 to 20:00) on two wheels, returned
 * as the Date "selectTime" with RESULT_OK.
 */
public class SelectTimeActivity extends MyBaseActivity {

	private WheelView mWheelDay;
	private WheelView mWheelTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_time);
		ArrayList<String> days = new ArrayList<String>();
		ArrayList<String> times = new ArrayList<String>();
		Calendar day = Calendar.getInstance();
		// Item i of the day wheel is today plus i days, the same offset myOnClick adds back.
		for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
			days.add(new SimpleDateFormat("M月d日").format(day.getTime()));
		}
		// There are 13 entries, so wheel item n stands for hour 8 + n.
		for (int hour = 8; hour <= 20; hour++) {
			times.add(String.format("%02d:00", hour));
		}
		mWheelDay = (WheelView) findViewById(R.id.select_time_wheel_day);
		mWheelDay.setViewAdapter(new SelectTimeWheelAdapter(this, days));
		mWheelTime = (WheelView) findViewById(R.id.select_time_wheel_time);
		mWheelTime.setViewAdapter(new SelectTimeWheelAdapter(this, times));
	}

	@Override
	protected void myOnClick(View v) {
		if (R.id.select_time_btn_finish == v.getId()) {
			Calendar time = Calendar.getInstance();
			time.add(Calendar.DATE, mWheelDay.getCurrentItem());
			// Example: day item 2 and hour item 5 give the day after tomorrow at 13:00.
			time.set(Calendar.HOUR_OF_DAY, 8 + mWheelTime.getCurrentItem());
			time.set(Calendar.MINUTE, 0);
			setResult(RESULT_OK, new Intent().putExtra("selectTime", time.getTime()));
		}
		// Any click that is not the finish button closes the screen without setting a result.
		finish();
	}

	@Override
	protected String currentActivityName() {
		return SelectTimeActivity.class.getSimpleName();
	}
}
