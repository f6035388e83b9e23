/*
 * Loads the signed-in user's addresses through UserManager, parses each element of the response's
 * "data" array into an Address with Gson, and lists them with a button row per address. All row
 * buttons go through one adapter listener, which finds the Address from the position kept in the
 * button's tag. Set-default and delete call UserManager with the shared mReloadListener, which
 * loads the list again on success. One progress dialog is shown before each request and cancelled
 * in each callback.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.bean.Address;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyAlertDialog;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常用地址: the signed-in user's saved addresses. Each can be made the default (confirmed)
 * address, edited or deleted; adding and editing go through EditUsuallyAddressActivity, and the
 * list is loaded again when it returns RESULT_OK.
 */
public class AddressListActivity extends MyBaseActivity {

	/**
	 * The two codes only tell add from edit; a RESULT_OK from either reloads the list.
	 */
	private static final int REQUEST_ADD_ADDRESS = 1;
	private static final int REQUEST_EDIT_ADDRESS = 2;

	private ListView mListView;
	private View mNoDataLayout;
	private MyProgressBarDialog mProgressDialog;

	/**
	 * Cleared and refilled in place, so the adapter always reads the same list object.
	 */
	private ArrayList<Address> addressList = new ArrayList<Address>();
	private AddressAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);

		// Without a user there are no addresses to show.
		if (UserManager.getInstance(this).getUser() == null) {
			// finish and return happen before any view is bound, so the fields stay null for this
			// short-lived instance.
			openSplash();
			finish();
			return;
		}

		mListView = (ListView) findViewById(R.id.address_listview);
		mNoDataLayout = findViewById(R.id.address_list_nodata_layout);
		findViewById(R.id.address_btn_back).setOnClickListener(this);
		findViewById(R.id.address_btn_add).setOnClickListener(this);
		mProgressDialog = new MyProgressBarDialog(this);

		mAdapter = new AddressAdapter();
		mListView.setAdapter(mAdapter);

		loadAddress();
	}

	private void loadAddress() {
		mProgressDialog.show();
		UserManager.getInstance(this).loadUserAddress(new MyDownloadListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				mProgressDialog.cancel();
				// Cleared only on success; a failed load keeps whatever was shown before.
				addressList.clear();
				JSONArray data = obj.optJSONArray("data");
				if (data != null) {
					Gson gson = new Gson();
					for (int i = 0; i < data.length(); i++) {
						// Each element is turned back into JSON text and parsed by Gson into an
						// Address.
						addressList.add(gson.fromJson(data.opt(i).toString(), Address.class));
					}
				}
				refreshView();
			}

			@Override
			public void onFail(String msg) {
				mProgressDialog.cancel();
				MyToast.showToast(AddressListActivity.this, msg);
				// Also called on failure, so the empty layout appears when nothing was loaded
				// before.
				refreshView();
			}
		});
	}

	private void refreshView() {
		mAdapter.notifyDataSetChanged();
		mNoDataLayout.setVisibility(addressList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.address_btn_back:
			CrashHandler.addTouchAction("AddressListActivity : address_btn_back");
			finish();
			break;
		case R.id.address_btn_add: {
			CrashHandler.addTouchAction("AddressListActivity : address_btn_add");
			Intent intent = new Intent(this, EditUsuallyAddressActivity.class);
			// The first address saved becomes the confirmed one.
			intent.putExtra("isFirst", addressList.size() == 0);
			startActivityForResult(intent, REQUEST_ADD_ADDRESS);
			break;
		}
		default:
			break;
		}
	}

	private void editAddress(Address address) {
		Intent intent = new Intent(this, EditUsuallyAddressActivity.class);
		intent.putExtra("address", address);
		startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
	}

	private void showDeleteDialog(final Address address) {
		final MyAlertDialog mDialog = new MyAlertDialog(this);
		mDialog.setTitle(getString(R.string.address_delete_confirm));
		mDialog.setNegativeButton(getString(R.string.address_cancel), null);
		// Deletion happens only from the positive button, which dismisses the dialog before the
		// request starts.
		mDialog.setPositiveButton(getString(R.string.address_delete), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashHandler.addTouchAction("AddressListActivity : showDeleteDialog_ok");
				mDialog.dismiss();
				deleteAddress(address);
			}
		});
	}

	/** After a delete or a new default: the list again, or the server's refusal. */
	private final MyDownloadListener mReloadListener = new MyDownloadListener() {
		@Override
		public void onSuccess(JSONObject obj) {
			mProgressDialog.cancel();
			loadAddress();
		}

		@Override
		public void onFail(String msg) {
			mProgressDialog.cancel();
			MyToast.showToast(AddressListActivity.this, msg);
		}
	};

	private void deleteAddress(Address address) {
		mProgressDialog.show();
		UserManager.getInstance(this).deleteUserAddress(address.getUserAddressId(), mReloadListener);
	}

	/**
	 * Makes address the confirmed (default) one.
	 */
	private void confirmAddress(Address address) {
		mProgressDialog.show();
		UserManager.getInstance(this).updateUserAddressConfirm(address.getUserAddressId(), mReloadListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as RESULT_CANCELED, leaves the list as it is.
		if ((requestCode == REQUEST_ADD_ADDRESS || requestCode == REQUEST_EDIT_ADDRESS)
				&& resultCode == RESULT_OK) {
			loadAddress();
		}
	}

	@Override
	protected String currentActivityName() {
		return AddressListActivity.class.getSimpleName();
	}

	/** A null part or the text "null" shows as nothing. */
	private static String text(String s) {
		// A city of "null" shows as "", like a missing one.
		return (s == null || "null".equals(s)) ? "" : s;
	}

	private class AddressAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Address getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Views are looked up and listeners attached once per new row; recycled rows reuse
				// them through the holder.
				convertView = View.inflate(AddressListActivity.this, R.layout.layout_item_address, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.address_item_tv_name);
				holder.tvPhone = (TextView) convertView.findViewById(R.id.address_item_tv_phone);
				holder.tvAddr = (TextView) convertView.findViewById(R.id.address_item_tv_addr);
				holder.btnSetDef = (TextView) convertView.findViewById(R.id.address_item_btn_set_def);
				holder.btnEdit = convertView.findViewById(R.id.address_item_btn_edit);
				holder.btnDelete = convertView.findViewById(R.id.address_item_btn_delete);
				holder.btnSetDef.setOnClickListener(this);
				holder.btnEdit.setOnClickListener(this);
				holder.btnDelete.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Address address = addressList.get(position);
			holder.tvName.setText(text(address.getContactPerson()));
			holder.tvPhone.setText(text(address.getPhone()));
			// City "A", area "B", name "C" and no door number give "ABC ", trimmed to "ABC"; with
			// every part missing the text is "".
			String addr = text(address.getCity()) + text(address.getArea()) + text(address.getName())
					+ " " + text(address.getDoorNum());
			holder.tvAddr.setText(addr.trim());

			// An isConfirm of 1 marks the default address: its button is selected and shows the
			// default label.
			boolean isConfirm = address.getIsConfirm() == 1;
			holder.btnSetDef.setSelected(isConfirm);
			holder.btnSetDef.setText(isConfirm ? R.string.address_default : R.string.address_set_default);

			// The row position travels in the tags; onClick reads it back.
			holder.btnSetDef.setTag(position);
			holder.btnEdit.setTag(position);
			holder.btnDelete.setTag(position);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// A second tap in quick succession is ignored.
			if (Util.isFastDoubleClick()) {
				return;
			}
			int index = (Integer) v.getTag();
			// The list may have been reloaded since the row was bound.
			if (index < 0 || index >= addressList.size()) {
				return;
			}
			Address address = addressList.get(index);
			switch (v.getId()) {
			case R.id.address_item_btn_set_def:
				CrashHandler.addTouchAction("AddressListActivity : address_item_btn_set_def");
				// Nothing is sent for an address that is already the default or has no id.
				if (address.getIsConfirm() != 1 && !TextUtils.isEmpty(address.getUserAddressId())) {
					confirmAddress(address);
				}
				break;
			case R.id.address_item_btn_edit:
				CrashHandler.addTouchAction("AddressListActivity : address_item_btn_edit");
				editAddress(address);
				break;
			case R.id.address_item_btn_delete:
				CrashHandler.addTouchAction("AddressListActivity : address_item_btn_delete");
				showDeleteDialog(address);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Holds a row's views so getView looks them up only once.
	 */
	private static class ViewHolder {
		TextView tvName;
		TextView tvPhone;
		TextView tvAddr;
		TextView btnSetDef;
		View btnEdit;
		View btnDelete;
	}
}
