/*
 * Lets the user pick a price unit, either by tapping a grid entry or by typing one and confirming.
 * The chosen unit is returned to the caller under KEY_UNIT with RESULT_OK. Grid entries come from
 * a units string saved through DB, with a fixed four-entry list when nothing is stored.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.data.DB;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.UnitAdapter;

import java.util.ArrayList;

public class PriceActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

	public static final String KEY_UNIT = "unit";
	private GridView mGridView;
	private ArrayList<String> mPrices;
	private EditText etUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price);
		
		Intent intent = getIntent();
		String unit = intent.getStringExtra(KEY_UNIT);

		etUnit = (EditText) findViewById(R.id.price_et_unit);
		mPrices = new ArrayList<String>();
		String[] priceUnits = null;
		String units = DB.getPriceUnits(this);
		// The stored string is stripped of brackets, backslashes and double quotes and then split
		// on commas. For example, ["元/小时","元/次"] becomes 元/小时 and 元/次.
		if(!TextUtils.isEmpty(units)){
			units = units.replace("[", "");
			units = units.replace("]", "");
			units = units.replace("\\", "");
			units = units.replace("\"", "");
			priceUnits = units.split(",");
		}
		if (null != priceUnits) {
			for (String string : priceUnits) {
				mPrices.add(string);
			}
		} else {
			mPrices.add("元/小时");
			mPrices.add("元/分钟");
			mPrices.add("元/次");
			mPrices.add("元起");
		}
		UnitAdapter adapter = new UnitAdapter(this, mPrices);
		mGridView = (GridView) findViewById(R.id.price_gridview);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);
	}

	public void onConfirm(View view) {
		String unitStr = etUnit.getText().toString().trim();
		// An empty entry falls back to the field's hint text, and either way "元/" is prefixed, so
		// typing 天 returns 元/天.
		if(TextUtils.isEmpty(unitStr)){
			unitStr = etUnit.getHint().toString();
		}
		Intent intent = new Intent();
		intent.putExtra(KEY_UNIT, "元/"+unitStr);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void myOnClick(View view) {
		int id = view.getId();
		if (R.id.price_btn_back == id) {
			CrashHandler.addTouchAction("PriceActivity : price_btn_back");
			finish();;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The clicked row's id is used as the index into mPrices.
		intent.putExtra(KEY_UNIT, mPrices.get((int) id));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		mPrices.clear();
		super.onDestroy();
	}
	
	@Override
	protected String currentActivityName() {
		return PriceActivity.class.getSimpleName();
	}
}
