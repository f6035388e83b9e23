/*
 * Shows a list of prices similar to the one whose id arrives in the "priceId" extra. loadSimilar
 * shows a progress dialog and asks ServiceManager for the entries. On success it parses the "data"
 * array into Price objects and sets a new HomeServiceAdapter on the list. Both callbacks close the
 * dialog, and a failure also shows the message as a toast.
 */
package com.ralnolin.activity;

import android.os.Bundle;
import android.view.View;

import com.ralnolin.adapter.HomeServiceAdapter;
import com.ralnolin.bean.Price;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceSimilarActivity extends MyBaseActivity {

	private MyFlexibleListView listView;
	private MyProgressBarDialog mProgressBarDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String priceId = getIntent().getStringExtra("priceId");
		setContentView(R.layout.activity_price_similar);
		findViewById(R.id.price_similar_btn_back).setOnClickListener(this);
		listView = (MyFlexibleListView) findViewById(R.id.price_similar_listview);
		mProgressBarDialog = new MyProgressBarDialog(this);
		
		loadSimilar(priceId);
	}

	private void loadSimilar(String id) {
		mProgressBarDialog.show();
		ServiceManager.getInstance(this).loadPriceSimilar(id, 50, new MyDownloadListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				
				JSONArray optArr = obj.optJSONArray("data");
				// When "data" is missing, the list keeps whatever adapter it had and only the
				// dialog is closed.
				if(null != optArr){
					ArrayList<Price> lists = new ArrayList<Price>();
					Gson gson = new Gson();
					for(int i = 0;i<optArr.length();i++){
						// Each element is turned back into JSON text so that Gson can map it onto
						// a Price.
						Price p = gson.fromJson(optArr.optJSONObject(i).toString(), Price.class);
						lists.add(p);
					}
					// A new adapter is created for each response rather than updating an existing
					// one.
					listView.setAdapter(new HomeServiceAdapter(PriceSimilarActivity.this, lists));
				}
				
				if(null != mProgressBarDialog){
					mProgressBarDialog.cancel();
				}
			}
			
			@Override
			public void onFail(String msg) {
				MyToast.showToast(PriceSimilarActivity.this, msg);
				if(null != mProgressBarDialog){
					mProgressBarDialog.cancel();
				}
			}
		});
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.price_similar_btn_back:
			finish();
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		return PriceSimilarActivity.class.getSimpleName();
	}
}
