/*
 * Lets the user pick one unit from a wheel. The choices come from the "units" string-list extra,
 * and the entry equal to the KEY_UNIT extra is preselected. The finish button returns the wheel's
 * current entry under KEY_UNIT with RESULT_OK, while back just closes.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.UnitWheelAdapter;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class PriceWheelActivity extends MyBaseActivity {

	public static final String KEY_UNIT = "unit";
	private ArrayList<String> mPrices;
	private WheelView mWheelViewPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_wheel);

		Intent intent = getIntent();

		mPrices = new ArrayList<String>();
		mPrices = intent.getStringArrayListExtra("units");
		String unit = intent.getStringExtra(KEY_UNIT);
		
		View btnBack = findViewById(R.id.price_btn_back);
		btnBack.setOnClickListener(this);
		View btnFinish = findViewById(R.id.price_btn_finish);
		btnFinish.setOnClickListener(this);

		mWheelViewPrice = (WheelView) findViewById(R.id.price_wheel_price);
		// With no units the wheel gets no adapter, and the finish button then closes without
		// setting a result.
		if (null != mPrices && mPrices.size() != 0) {
			UnitWheelAdapter adapter = new UnitWheelAdapter(this, mPrices);
			mWheelViewPrice.setViewAdapter(adapter);
			mWheelViewPrice.setCyclic(false);
			// indexOf gives -1 when the unit is absent or null, so the wheel keeps its default
			// position.
			if (mPrices.indexOf(unit) >= 0)
				mWheelViewPrice.setCurrentItem(mPrices.indexOf(unit));
		}
	}

	@Override
	protected void onDestroy() {
		mWheelViewPrice = null;
		if (null != mPrices) {
			mPrices.clear();
		}
		super.onDestroy();
	}
	
	@Override
	protected void myOnClick(View v) {
		int id = v.getId();
		if (R.id.price_btn_back == id) {
			CrashHandler.addTouchAction("PriceWheelActivity : price_btn_back");
			finish();
		} else if (R.id.price_btn_finish == id) {
			CrashHandler.addTouchAction("PriceWheelActivity : price_btn_finish");
			if (null == mPrices || mPrices.isEmpty()) {
				finish();
				return;
			}
			// getCurrentItem is used directly as the index into mPrices, the same list the wheel
			// adapter was built from.
			int index = mWheelViewPrice.getCurrentItem();
			Intent intent = new Intent();
			intent.putExtra(KEY_UNIT, mPrices.get(index));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected String currentActivityName() {
		return PriceWheelActivity.class.getSimpleName();
	}
}
