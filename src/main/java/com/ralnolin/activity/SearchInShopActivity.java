/*
 * Shows a search box and a grid of hot search tags for one service, and hands the chosen keyword
 * on to SearchHotHistoryActivity. The tags are fetched every time the screen resumes. The service
 * id arrives in the "service_id" extra and travels on with the search. Typed text goes through
 * prepareSearch, which trims it into mCurContent; a tapped tag writes itself into mCurContent
 * instead. Both paths end in startSearch, which opens the results screen and closes this one.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.control.service.ServiceManager;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.SildingFinishLayout;
import com.ralnolin.view.UnitAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInShopActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

	private EditText mEditSearch;
	private GridView mServiceGridView ;
	private View hotLayout ;
	
	/**
	 * Read once from the intent and may be null if the extra is absent; it goes both to the tag
	 * request and to the results screen.
	 */
	private String serviceId ;
	
	private MyProgressBarDialog rl_pb ;
	private ImageView clear ;
	
	/**
	 * The same list object is kept across loads: the first successful load hands it to a new
	 * adapter, and later loads clear and refill it, then notify that adapter.
	 */
	ArrayList<String> serviceKeys ;
	private UnitAdapter serviceAdapter ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_in_shop);

		serviceId = getIntent().getStringExtra("service_id");
		mEditSearch = (EditText) findViewById(R.id.search_inshop_edit_search);
		
		mServiceGridView = (GridView)findViewById(R.id.search_inshop_service_gridview);
		mServiceGridView.setOnItemClickListener(this);
		hotLayout = findViewById(R.id.search_inshop_layout_hot_linearlayout);
		rl_pb = new MyProgressBarDialog(this);
		
		
		clear = (ImageView) findViewById(R.id.search_inshop_edit_clear);
		// The activity itself is the click listener for the voice, search, back and clear views,
		// and myOnClick switches on their ids.
		findViewById(R.id.search_inshop_edit_ifly).setOnClickListener(this);
		findViewById(R.id.search_inshop_edit_btn_search).setOnClickListener(this);
		findViewById(R.id.search_inshop_btn_back).setOnClickListener(this);
		clear.setOnClickListener(this);
		
		mEditSearch.setOnEditorActionListener(new MyOnEditorActionListener());
		mEditSearch.addTextChangedListener(new MyTextChangedListener());

		// Sliding the layout far enough closes the screen; the layout acts as its own touch view.
		SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
		mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
			@Override
			public void onSildingFinish() {
				SearchInShopActivity.this.finish();
			}
		});
		mSildingFinishLayout.setTouchView(mSildingFinishLayout);
		
		//请求焦点
		mEditSearch.requestFocus();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate means each return to the screen shows the progress
		// dialog and fetches the tags again.
		loadTags();
	}
	
	private void loadTags() {
		if(rl_pb != null){
			rl_pb.show();
		}
		// 从服务器获取热门搜索标签
		ServiceManager.getInstance(this).loadSearchPriceTags(serviceId, new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray optArr = obj.optJSONArray("data");
				if(serviceKeys == null){
					serviceKeys = new ArrayList<String>();
				}else{
					serviceKeys.clear();
				}
				// A response without a "data" array leaves the list empty, which hides the hot-tag
				// section. For example, data ["a","b"] gives two keys and a visible section.
				if(optArr != null){
					for(int i = 0; i < optArr.length() ; i++){
						serviceKeys.add(optArr.optString(i));
					}
				}
				hotLayout.setVisibility(serviceKeys.size() > 0 ? View.VISIBLE : View.GONE);
				
				if (serviceAdapter == null) {
					serviceAdapter = new UnitAdapter(SearchInShopActivity.this, serviceKeys);
					mServiceGridView.setAdapter(serviceAdapter);
					
				} else {
					serviceAdapter.notifyDataSetChanged();
				}
				// The dialog is cancelled only after the grid is updated; the failure path cancels
				// it before showing the server message.
				if(rl_pb != null){
					rl_pb.cancel();
				}
			}
			
			@Override
			public void onFail(String msg) {
				if (rl_pb != null) {
					rl_pb.cancel();
				}
				MyToast.showToast(SearchInShopActivity.this, msg);
			}
		});
	}

	protected void myOnClick(View view) {
		switch (view.getId()) {
		case R.id.search_inshop_btn_back:
			CrashHandler.addTouchAction("SearchActivity : search_inshop_btn_back");
			hideSoftInput();
			// Finishing waits 300 ms after the keyboard is asked to hide, rather than closing at
			// once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SearchInShopActivity.this.finish();
				}							
			}, 300);
			break;
		case R.id.search_inshop_edit_clear:
			CrashHandler.addTouchAction("SearchActivity : search_inshop_edit_clear");
			mEditSearch.setText("");
			mEditSearch.requestFocus();
			break;
		case R.id.search_inshop_edit_ifly:
			// 科大讯飞语音搜索
			CrashHandler.addTouchAction("SearchActivity : search_inshop_edit_ifly");
			Intent intent = new Intent(this, SpeechSearchActivity.class);
			intent.putExtra("fromActivity", "SearchActivity");
			startActivity(intent);
			break;
		case R.id.search_inshop_edit_btn_search:
			CrashHandler.addTouchAction("SearchActivity : search_inshop_edit_btn_search");
			prepareSearch();
			break;
		}
	}

	/**
	 * The action and isHot flags go along as extras with the service id and mCurContent, so
	 * mCurContent must be set before this is called. finish then closes this screen so it is not
	 * left beneath the results.
	 */
	private void startSearch(int action,boolean isHot) {
		Intent data = new Intent(this, SearchHotHistoryActivity.class);
		data.putExtra("action", action);
		data.putExtra("isHot", isHot);
		data.putExtra("serviceId", serviceId);
		data.putExtra("content", mCurContent);
		startActivity(data);
		finish();
	}

	/**
	 * Shared by both search paths: prepareSearch sets it from the trimmed box text and onItemClick
	 * from a tapped tag, and startSearch reads it.
	 */
	private String mCurContent;
	/**
	 * Whitespace-only input trims to empty and starts nothing. The return value goes back to the
	 * editor action: true consumes the key in both cases.
	 */
	private boolean prepareSearch() {
		mCurContent = mEditSearch.getText().toString().trim();
		if (TextUtils.isEmpty(mCurContent)) {
			return true;
		}
		startSearch(0,false);
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class MyOnEditorActionListener implements TextView.OnEditorActionListener {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
			// Enter on a hardware keyboard arrives with action id 0, which equals
			// IME_ACTION_UNSPECIFIED, so it searches too. Any other action returns false and keeps
			// the default handling.
			return actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED ? prepareSearch() : false;
		}
	}

	private class MyTextChangedListener implements TextWatcher {
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear icon follows the text: it shows while the box holds anything and hides
			// once it is emptied, including by the clear button itself.
			if (TextUtils.isEmpty(s)) {
				clear.setVisibility(View.GONE);
			} else {
				clear.setVisibility(View.VISIBLE);
			}
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tag is taken only while mCurContent is not the literal "热搜". The row id, cast to int,
		// indexes serviceKeys, and the search is started with isHot set to true.
		if (!"热搜".equals(mCurContent)) {
			mCurContent = serviceKeys.get((int) id);
			startSearch(0,true);
		}
	}
	@Override
	protected String currentActivityName() {
		return SearchInShopActivity.class.getSimpleName();
	}
}
