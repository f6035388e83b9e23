/*
 * Shows the buyer's orders in a pull-to-refresh list, split over five status tabs, with badges for
 * unread messages and cart items in the title bar. A tab click or a checkTab call sets mState and
 * then calls changeData, which calls loadOrderData. loadOrderData asks OrderManager for one page
 * of the current state's orders and appends it to the manager's cached list for that state. The
 * success callback copies that cache into the adapter's own list, updates the three tab count
 * badges and ends the list's refresh or load-more state. The view hierarchy is inflated once and
 * kept in rootView, so the fragment reuses it when the view is recreated.
 */
package com.ralnolin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.activity.BaseFragment;
import com.ralnolin.activity.GuestOrderActivity;
import com.ralnolin.activity.MainActivity;
import com.ralnolin.activity.MsgListActivity;
import com.ralnolin.activity.MyCartActivity;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Order;
import com.ralnolin.bean.User;
import com.ralnolin.control.CartManager;
import com.ralnolin.control.order.OrderManager;
import com.ralnolin.control.order.OrderManager.OrderState;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.control.user.UserManager;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.ralnolin.view.OrderAdapter;
import com.ralnolin.view.RefreshListView;
import com.ralnolin.view.RefreshListView.OnRefreshListener;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersFragment extends BaseFragment implements OnClickListener {

	private OrderAdapter mGuestOrderAdapter;
	/**
	 * List instance owned by the adapter; it is cleared and refilled in place, never replaced, so
	 * the adapter keeps showing it.
	 */
	private ArrayList<Order> orders;
	private OrderManager orderInstance;
	private final int PAGE_COUNT = 10;
	/**
	 * Number of orders already cached for mState; it is the offset sent with the next page
	 * request.
	 */
	private int currCount;
	/**
	 * Selected tab's filter. It may be set by checkTab before any view exists, and onCreateView
	 * then selects the matching tab.
	 */
	private OrderState mState;
	private View noNetworkView;
	private RefreshListView mListView;
	private View mTab1, mTab2, mTab3, mTab4, mTab5;
	private MyProgressBarDialog mProgressBarDialog;
	private View mImgNoOrder;
	private TextView mTabPoint2,mTabPoint3,mTabPoint5;
	private View rootView;
	private ImageView imgChat,imgCart;
	private TextView tvMsgNum, tvCartNum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mProgressBarDialog = new MyProgressBarDialog(getActivity());
		this.orderInstance = OrderManager.getInstance(getActivity());
		this.orders = new ArrayList<Order>();
		// Only defaults when unset, so a state chosen earlier through checkTab is kept.
		if (mState == null) {
			mState = OrderState.ALL;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and reused on later onCreateView calls; onDestroyView detaches
		// it from its old parent so it can be attached again.
		if (rootView == null) {
		rootView = inflater.inflate(R.layout.activity_my_order, null);
		mImgNoOrder = rootView.findViewById(R.id.my_order_img_no_order);
		noNetworkView = rootView.findViewById(R.id.my_order_layout_connection_error_bg);
		rootView.findViewById(R.id.my_order_btn_refresh).setOnClickListener(
				this);
		// titlebar
		rootView.findViewById(R.id.my_order_btn_back).setVisibility(View.GONE);
		imgChat = (ImageView) rootView.findViewById(R.id.my_order_image_chat);
		tvMsgNum = (TextView) rootView.findViewById(R.id.my_order_title_text_unread_msg);
		imgCart = (ImageView) rootView.findViewById(R.id.my_order_image_cart);
		tvCartNum = (TextView) rootView.findViewById(R.id.my_order_title_text_cart_num);
		imgChat.setOnClickListener(this);
		imgCart.setOnClickListener(this);

		mListView = (RefreshListView) rootView
				.findViewById(R.id.my_order_list_orders);
		mTab1 = rootView.findViewById(R.id.my_order_tabwidget_1);
		mTab2 = rootView.findViewById(R.id.my_order_tabwidget_2);
		mTab3 = rootView.findViewById(R.id.my_order_tabwidget_3);
		mTab4 = rootView.findViewById(R.id.my_order_tabwidget_4); 
		mTab5 = rootView.findViewById(R.id.my_order_tabwidget_5);
		mTabPoint2 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_2_point);
		mTabPoint3 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_3_point);
		mTabPoint5 = (TextView) rootView.findViewById(R.id.my_order_tabwidget_5_point);
		
		mTab1.setOnClickListener(this);
		mTab2.setOnClickListener(this);
		mTab3.setOnClickListener(this);
		mTab4.setOnClickListener(this);
		mTab5.setOnClickListener(this);
		
		// Called before setAdapter, which a ListView needs if footer rows are to show.
		mListView.initFooterView();

		// The adapter can ask for a full reload of the current tab through this callback.
		mGuestOrderAdapter = new OrderAdapter(getActivity(), orders, new OnRefreshOrdersListener() {
			@Override
			public void onRefresh() {
				loadOrderData(true);
			}
		});
		mListView.setAdapter(mGuestOrderAdapter);
		mListView.setOnRefreshListener(new MyRefreshListene());
		mListView.setOnItemClickListener(new MyOnItemClickListener());
		
		switch (mState) {
		case ALL:
			mTab1.setSelected(true);
			break;
		case PENDING_PAY:
			mTab2.setSelected(true);
			break;
		case ONGOING2:
			mTab3.setSelected(true);
			break;
		case COMPLETED:
			mTab4.setSelected(true);
			break;
		case PENDING_COMMENT:
			mTab5.setSelected(true);
			break;
		default:
			mState = OrderState.ALL;
			mTab1.setSelected(true);
			break;
		}
		
		//statusbar
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			// The placeholder is only resized when a nonzero height is found: first the
			// application's stored height, then Util's measured one.
			View statusbarLayout = rootView.findViewById(R.id.order_mystatusbar_bg);
			if (RalnolinApplication.isStatusbarTxtDark() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				statusbarLayout.setVisibility(View.VISIBLE);
				int statusBarHeight = RalnolinApplication.getStatusHeight();
				if (statusBarHeight == 0) {
					statusBarHeight = Util.getStatusBarHeight(getActivity());
				}
				if (statusBarHeight != 0) {
					statusbarLayout.getLayoutParams().height = statusBarHeight;
				}
			}
		}
	}
	return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		RalnolinApplication.setOrderClickAction("order");
		// The blocking progress dialog is only shown when nothing is listed yet; otherwise the
		// reload runs behind the existing rows.
		if (orders == null || orders.size() == 0) {
			mProgressBarDialog.show();
		}
		// Runs each time the fragment starts, so returning from an order's detail screen shows
		// fresh data.
		loadOrderData(true);
		
		//清除未读的状态更新
		User user = UserManager.getInstance(getActivity()).getUser();
		if (user != null) user.setShowOrderChangeRedPoint(false);
	}

	@Override
	public void onResume() {
		// 设置点击action
		RalnolinApplication.setOrderClickAction("order");

		super.onResume();
		UserManager.getInstance(getActivity()).uploadPostEvent(currentPageName());
		User user = UserManager.getInstance(getActivity()).getUser();
		// A logged-out user gets a badge count of 0; otherwise the host activity is cast to
		// MainActivity, so a logged-in user requires that host.
		showUnreadMsg(user == null ? 0 : ((MainActivity) getActivity()).getUnreadMsgCount());
	}

	private void loadOrderData(final boolean isRefresh) {
		// Refresh discards the cached orders for this state and starts from offset 0. Load-more
		// uses the cache size as the offset; for example, 20 cached orders give a request starting
		// at 20.
		if (isRefresh) {
			currCount = 0;
			orderInstance.getMyOrdersForBuyer(mState).clear();
		} else {
			currCount = orderInstance.getMyOrdersForBuyer(mState).size();
		}
		// Captured so a response that arrives after the user has switched tabs can be told apart
		// from a current one.
		final OrderState requestState = mState;
		orderInstance.loadMyOrdersForBuyer(currCount, mState, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray data = obj.optJSONArray("data");
				// The tab badges are updated from every response, even one for a tab no longer
				// selected, since the counts do not depend on the filter.
				int num_pay = obj.optInt("pending_pay");
				if (num_pay > 0) {
					mTabPoint2.setText(String.valueOf(num_pay));
					mTabPoint2.setVisibility(View.VISIBLE);
				} else
					mTabPoint2.setVisibility(View.GONE);

				int num_new = obj.optInt("onging");
				if (num_new > 0) {
					mTabPoint3.setText(String.valueOf(num_new));
					mTabPoint3.setVisibility(View.VISIBLE);
				} else
					mTabPoint3.setVisibility(View.GONE);
				// 待评论设置
				int num_comment = obj.optInt("pending_comment");
				if (num_comment > 0) {
					mTabPoint5.setText(String.valueOf(num_comment));
					mTabPoint5.setVisibility(View.VISIBLE);
				} else
					mTabPoint5.setVisibility(View.GONE);

					
				// 解析订单
				if (requestState != mState) {
					return;
				}
				ArrayList<Order> myOrdersForBuyer = orderInstance.getMyOrdersForBuyer(requestState);
				Gson gson = new Gson();
				for (int i = 0; i < data.length(); i++) {
					myOrdersForBuyer.add(gson.fromJson(data.optJSONObject(i).toString(),
							Order.class));
				}

				int size = myOrdersForBuyer.size();
				// Tells the list whether this page added any orders. With currCount 10, seven new
				// orders give size 17 and true; an empty page gives false.
				mListView.onLoadFinish(currCount < size ? true : false);
				currCount = size;
				mListView.onRefreshFinish();

				// The adapter's list is rebuilt from the manager's cache, which holds every page
				// loaded so far for this state.
				orders.clear();
				orders.addAll(myOrdersForBuyer);
				User user = UserManager.getInstance(getActivity()).getUser();
				if (user != null) {
					// The user is looked up again by id, and that lookup supplies the phone number
					// the adapter uses.
					user = UserManager.getInstance(getActivity())
							.getUserInfo(user.getUserId());
					if (user != null)
						mGuestOrderAdapter.refreshUserPhone(user.getPhone());
				}
				mGuestOrderAdapter.notifyDataSetChanged();
				if (myOrdersForBuyer.size() == 0)
					mImgNoOrder.setVisibility(View.VISIBLE);
				else
					mImgNoOrder.setVisibility(View.INVISIBLE);
				noNetworkView.setVisibility(View.GONE);
				mProgressBarDialog.cancel();
			}

			@Override
			public void onFail(String msg) {
				MyToast.showToast(getActivity(), msg);
				// The connection error view is only shown when the device reports no network;
				// other failures show just the toast.
				if(noNetworkView != null){
					boolean nc = CommonUtils.isNetWorkConnected(getActivity());
					noNetworkView.setVisibility(nc ? View.GONE : View.VISIBLE);}
				if (mProgressBarDialog != null)
					mProgressBarDialog.cancel();
				if (mListView != null) {
					// Both list states are reset so that a failed request does not leave the list
					// stuck refreshing or loading.
					mListView.onLoadFinish(true);
					mListView.onRefreshFinish();
				}

			}
		});
	}

	private class MyOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List position 0 is not an order, so rows are offset by one: position 1 opens
			// orders[0]. Positions past the list's end are ignored.
			if (position != 0 && position <= orders.size()) {
				Order order = orders.get(position - 1);
				
				Intent it = new Intent();
				it.putExtra("myOrderId", order.getOrderId());
				it.setClass(getActivity(), GuestOrderActivity.class);
				// The order id is the only data passed to the detail screen; 321 is the request
				// code used for its result.
				startActivityForResult(it, 321);
			}
		}

	}

	/**
	 * Pull-down replaces the list from offset 0, and scrolling to the end appends the next page.
	 */
	public class MyRefreshListene implements OnRefreshListener {

		@Override
		public void onRefresh() {
			loadOrderData(true);
		}

		@Override
		public void onLoadMoreData() {
			loadOrderData(false);
		}

	}

	/**
	 * Compares calendar fields in the default time zone, so two instants on the same local date
	 * match even when they are hours apart.
	 */
	public static boolean areSameDay(Date dateA, Date dateB) {
		Calendar calDateA = Calendar.getInstance();
		calDateA.setTime(dateA);

		Calendar calDateB = Calendar.getInstance();
		calDateB.setTime(dateB);

		return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
				&& calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
				&& calDateA.get(Calendar.DAY_OF_MONTH) == calDateB
						.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_order_image_cart:
			CrashHandler.addTouchAction("OrderFragment : my_order_image_cart");
			// The cart and message screens open only when isLogin() returns true. Only the cart
			// path records the "cart" click action.
			if (isLogin()) {
				RalnolinApplication.setOrderClickAction("cart");
				getActivity().startActivity(new Intent(getActivity(), MyCartActivity.class));
			}
			break;
		case R.id.my_order_image_chat:
			CrashHandler.addTouchAction("OrderFragment : my_order_image_chat");
			if (isLogin()) {
				getActivity().startActivity(new Intent(getActivity(), MsgListActivity.class));
			}
			break;
		case R.id.my_order_tabwidget_1:
			CrashHandler.addTouchAction("OrderFragment : my_order_tabwidget_1");
			// Each tab resets the scroll, sets mState, highlights itself and reloads from offset 0
			// through changeData.
			mListView.setSelection(0);
			onEvent("Management_order-all");
			mState = OrderState.ALL;
			setBtnSelected(v);
			changeData();
			break;
		case R.id.my_order_tabwidget_2:
			CrashHandler.addTouchAction("OrderFragment : my_order_tabwidget_2");
			mListView.setSelection(0);
			mState = OrderState.PENDING_PAY;
			setBtnSelected(v);
			changeData();
			break;
		case R.id.my_order_tabwidget_3:
			CrashHandler.addTouchAction("OrderFragment : my_order_tabwidget_3");
			mListView.setSelection(0);
			mState = OrderState.ONGOING2;
			setBtnSelected(v);
			changeData();
			break;
		case R.id.my_order_tabwidget_4:
			CrashHandler.addTouchAction("OrderFragment : my_order_tabwidget_4");
			mListView.setSelection(0);
			onEvent("Management_order-on");
			mState = OrderState.COMPLETED;
			setBtnSelected(v);
			changeData();
			break;
		case R.id.my_order_tabwidget_5:
			CrashHandler.addTouchAction("OrderFragment : my_order_tabwidget_5");
			mListView.setSelection(0);
			onEvent("Management_order-end");
			mState = OrderState.PENDING_COMMENT;
			setBtnSelected(v);
			changeData();
			break;
		case R.id.my_order_btn_refresh:
			CrashHandler.addTouchAction("OrderFragment : my_order_btn_refresh");
			// Reloads the current tab from offset 0. The dialog is shown because the error view
			// may have replaced the list.
			mProgressBarDialog.show();
			loadOrderData(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets paging before a tab switch so that a load-more for the old tab does not start at the
	 * old offset.
	 */
	private void changeData() {
		currCount = 0;
		mListView.onLoadFinish(true);
		mProgressBarDialog.show();
		loadOrderData(true);
	}

	/**
	 * All five tabs are cleared first so that exactly one stays highlighted.
	 */
	private void setBtnSelected(View view) {
		mTab1.setSelected(false);
		mTab2.setSelected(false);
		mTab3.setSelected(false);
		mTab4.setSelected(false);
		mTab5.setSelected(false);
		view.setSelected(true);
	}
	
	/**
	 * 切换到指定状态对应的标签，并刷新
	 */
	public void checkTab(OrderState state){
		// tab remains null for any state without a tab of its own; mState is then left unchanged
		// and nothing reloads.
		View tab = null;
		switch (state) {
		case ALL:
			mState = state;
			tab = mTab1;
			break;
		case PENDING_PAY:
			mState = state;
			tab = mTab2;
			break;
		case ONGOING2:
			mState = state;
			tab = mTab3;
			break;
		case COMPLETED:
			mState = state;
			tab = mTab4;
			break;
		case PENDING_COMMENT:
			mState = state;
			tab = mTab5;
			break;

		default:
			break;
		}
		// Before the view exists only mState is stored; onCreateView highlights the tab and
		// onStart loads its data.
		if (tab != null && mListView != null) {
			setBtnSelected(tab);
			mListView.setSelection(0);
			changeData();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the cached root so that the next onCreateView can add it to a new container.
		if (rootView != null) {
			if (rootView != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		super.onDestroyView();
	}

	public void showUnreadMsg(int count){
		if(tvMsgNum != null){
			// The number is set even when the badge is hidden at 0; the cart badge is refreshed
			// with it.
			tvMsgNum.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			tvMsgNum.setText(String.valueOf(count));
		}
		refreshCartGoodsCount();
	}

	public void refreshCartGoodsCount() {
		CartManager m = CartManager.getInstance(getActivity());
		int count = m.getGoodsTotalCount();
		// Counts above 999 are shown as "999+"; for example, 1200 items display "999+", while 0 or
		// fewer hide the badge.
		if(count > 0){
			if (count > 999) {
				tvCartNum.setText("999+");
			} else {
				tvCartNum.setText(String.valueOf(count));
			}
			tvCartNum.setVisibility(View.VISIBLE);
		}else tvCartNum.setVisibility(View.GONE);
	}
	
	/**
	 * Callback the adapter uses to make the fragment reload its orders.
	 */
	public interface OnRefreshOrdersListener{
		public void onRefresh();
	}
	
	@Override
	public String currentPageName() {
		return OrdersFragment.class.getSimpleName();
	}
}
