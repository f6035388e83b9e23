/*
 * Lets the user type an address and pick a suggestion, then returns the choice to the caller as
 * the activity result. Each change in the input field that gives new text without emoji is sent
 * with the selected city to OrderManager's findAddressSuggestion, with
 * MyAddrResultDownloadListener as the callback. That listener parses the response with Gson and
 * posts it to mHandler only when its message is "ok". mHandler then replaces addressResultList and
 * creates or refreshes AddressAdapter. Tapping a row returns district plus name and a location,
 * while the completed button returns only the typed text; the address and city survive recreation
 * through the saved-instance bundle.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.AddrResult;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyFlexibleListView;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadListener;
import com.mobi.controler.tools.download.DownloadTask;
import com.mobi.controler.tools.extend.InputStream2String;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddressSuggestActivity extends MyBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * address holds the last accepted input text and is the value returned on completion;
	 * selectCity is sent with every suggestion query.
	 */
	private String address,selectCity;
	private ImageButton ibClear;
	private EditText etAddress;
	private MyFlexibleListView mListView;
	private AddressAdapter mAdapter;
	private MyAddrResultDownloadListener mAddrResultListener;
	private AddrResult mAddrResult;
	private ArrayList<AddrResult.ResultEntity> addressResultList;
	/**
	 * Built with the no-argument constructor, so messages are handled on the thread that
	 * constructs the activity; the download callback hands results over through here before any
	 * view is touched.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) 
		{
			AddrResult result = (AddrResult) msg.obj;
			if(result != null)
			{
				mAddrResult = result;
				// The whole list is replaced by the latest result, not merged, and the adapter
				// reads this field directly, so swapping it and then notifying is enough to
				// redraw.
				addressResultList = (ArrayList<AddrResult.ResultEntity>) result.getResult();
				if(mListView != null)
				{
					// The adapter is created on the first successful result, so the list has no
					// adapter until a suggestion arrives.
					if(mAdapter == null)
					{
						mAdapter = new AddressAdapter();
						mListView.setAdapter(mAdapter);
					}
					else
					{
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Saved state wins over the launching intent, so a recreated screen keeps the text typed
		// before recreation.
		if(savedInstanceState!=null){
			address = savedInstanceState.getString("address");
			selectCity = savedInstanceState.getString("city");
		}else{
			address = getIntent().getStringExtra("address");
			selectCity = getIntent().getStringExtra("city");
		}
		setContentView(R.layout.activity_address_suggest);
		mAddrResultListener = new MyAddrResultDownloadListener();
		initView();
	}

	private void initView()
	{
		etAddress = (EditText) findViewById(R.id.suggestion_address_et_input);
		ibClear =  (ImageButton) findViewById(R.id.suggestion_address_ib_clear);
		// The watcher is attached before the initial text is set, so setText below fires it once;
		// the text then equals address, so only the clear button is shown and no query is sent.
		etAddress.addTextChangedListener(new MyAddressTextWatcher());
		if(address != null)
		{
			etAddress.setText(address);
		}
		mListView = (MyFlexibleListView) findViewById(R.id.suggestion_address_lv);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	protected void myOnClick(View v) {
		// Clicks that Util.isFastDoubleClick reports as too quick are dropped entirely.
		if(!Util.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.suggestion_address_btn_back:
				CrashHandler.addTouchAction("AddressSuggestActivity : suggestion_address_btn_back");
				finish();
				break;
			case R.id.suggestion_address_ib_clear:
				CrashHandler.addTouchAction("AddressSuggestActivity : suggestion_address_ib_clear");
				etAddress.setText("");
				break;
			case R.id.suggestion_address_btn_completed: {
				CrashHandler.addTouchAction("AddressSuggestActivity : suggestion_address_btn_completed");
				Intent i = new Intent();
				// Returns whatever address last held, which is the typed text, with no location
				// extra.
				i.putExtra("address", this.address);
				setResult(RESULT_OK, i);
				finish();
				break;
			}
			default:
				break;
			}
		}
		
	}

	public class ViewHolder{
        public TextView tvAddress;
        public TextView tvCity;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Position 0 is ignored; other rows are looked up by id, which AddressAdapter.getItemId
		// sets to the adapter index.
		if(position != 0)
		{
			AddrResult.ResultEntity resultEntity = addressResultList.get((int)id);
			// The returned address is the district followed by the name with no separator; the
			// city shown in the row is left out.
			address = resultEntity.getDistrict() + resultEntity.getName();
			Intent i = new Intent();
			i.putExtra("address", this.address);
			i.putExtra("location", resultEntity.getLocation());
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	private class AddressAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return addressResultList == null ? 0 : addressResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressResultList == null ? null : addressResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder mHolder = null;
			if(convertView == null)
			{
		        convertView = View.inflate(AddressSuggestActivity.this, R.layout.listview_address_item, null);
		        mHolder = new ViewHolder();
		        mHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_listview_item_number);
		        mHolder.tvCity = (TextView) convertView.findViewById(R.id.tv_listview_item_city);
		        convertView.setTag(mHolder);
			}
			else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}
	        
	        // The first line shows the entry name; the second joins city and district.
	        AddrResult.ResultEntity resultEntity = addressResultList.get(position);
	        mHolder.tvAddress.setText(resultEntity.getName());
	        mHolder.tvCity.setText(resultEntity.getCity() + resultEntity.getDistrict());
	        return convertView;
		}
	}
	
	private class MyAddressTextWatcher implements TextWatcher 
	{

		private String tmp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) 
		{
			// Non-empty text shows the clear button; empty text resets tmp and hides it.
			if (!TextUtils.isEmpty(s)) {
				ibClear.setVisibility(View.VISIBLE);
				String source = s.toString();
				// Emoji input is rolled back to the last accepted text, e.g. typing an emoji after
				// "ab" calls setText("ab"), which re-enters this method with "ab"; that equals
				// address, so no new query is made.
				if (Util.containsEmoji(source)) {
					etAddress.setText(tmp);
					MyToast.showToast(AddressSuggestActivity.this, "不支持此表情输入");
				} else {
					tmp = etAddress.getText().toString();
					// A query goes out only when the text differs from the last accepted address,
					// which skips repeats, including the programmatic setText calls.
					if (!TextUtils.equals(tmp, address)) {
						OrderManager.getInstance(AddressSuggestActivity.this).findAddressSuggestion(selectCity,tmp,mAddrResultListener);
					}
				}
			}else{
				tmp="";
				ibClear.setVisibility(View.GONE);
			}
			// Runs on every change, so address always mirrors the last accepted text, or is empty
			// after clearing.
			address = tmp;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
		
	}
	
	private class MyAddrResultDownloadListener implements DownloadListener
	{

		@Override
		public void onDownloadStart(DownloadTask task) {
			
		}

		@Override
		public void onDownloadRefresh(DownloadTask task, int refreshLengthOnce)
		{
			
		}

		@Override
		public void onDownloadOver(int downloadId, DownloadTask task,InputStream in) 
		{
			try
			{
				String content = new InputStream2String(in).convert();
				if(content != null)
				{
					Gson gson = new Gson();
					AddrResult result = gson.fromJson(content, AddrResult.class);
					// A result whose message is not "ok" is dropped without notice and the
					// previous suggestions stay on screen.
					if(result != null && TextUtils.equals("ok", result.getMessage()))
					{
						mHandler.obtainMessage(0, result).sendToTarget();
					}
				}
			} 
			catch (IOException e) 
			{
				// A read failure only prints the stack trace; the list keeps its previous
				// contents.
				e.printStackTrace();
			}
		}

		@Override
		public void onDownloadPause(DownloadTask task) 
		{
			
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same keys that onCreate reads back.
		outState.putString("address", address);
		outState.putString("city", selectCity);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected String currentActivityName() {
		return AddressSuggestActivity.class.getSimpleName();
	}

}
