/*
 * Shows three service lists as swipeable pages under a tab bar, with a cursor line that slides
 * beneath the tabs. onCreate builds the pager through initViewPager and picks the starting page
 * from the "sort" intent extra. Tab clicks and swipes both move the pager. onPageSelected then
 * slides the cursor, recolors the tabs through setBtnSelected and makes that page's fragment
 * refresh. offset, which is one third of the screen width, and currIndex are shared by the cursor
 * sizing in onResume and by the page listener, so the cursor is placed at currIndex * offset.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnolin.activity.fragment.MoreServiceFragment;
import com.ralnolin.adapter.FragmentServiceListAdapter;
import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyViewPager;

import java.util.ArrayList;

/**
 * 更多服务列表
 */
public class MoreServiceActivity extends MyBaseActivity {
	/**
	 * Array positions 0 to 2 match page indexes, and each of these keys is passed to its page's
	 * fragment; "lifePlus" gets no page.
	 */
	private final String[] states = { "recommend", "new", "sale", "lifePlus" };
	private ArrayList<Fragment> fragmentList;
	private TextView mTabText1, mTabText2, mTabText3;
	private View cursor;
	private MyViewPager mPager;
	/**
	 * offset stays 0 until the first tab has been measured, so a page change before that animates
	 * from 0 to 0.
	 */
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_service);
		String sort=getIntent().getStringExtra("sort");
		mTabText1 = (TextView) findViewById(R.id.more_service_tabwidget_1);
		mTabText2 = (TextView) findViewById(R.id.more_service_tabwidget_2);
		mTabText3 = (TextView) findViewById(R.id.more_service_tabwidget_3);
		cursor = findViewById(R.id.more_service_tabwidget_cursor);
		findViewById(R.id.more_service_tabwidget_layout_1).setOnClickListener(
				this);
		findViewById(R.id.more_service_tabwidget_layout_2).setOnClickListener(
				this);
		findViewById(R.id.more_service_tabwidget_layout_3).setOnClickListener(
				this);
		findViewById(R.id.more_service_back).setOnClickListener(this);
		findViewById(R.id.more_service_btn_search).setOnClickListener(this);
		initViewPager();
		// "new" opens page 1 and "sale" opens page 2; any other value, including null or
		// "lifePlus", opens page 0.
		if (TextUtils.equals(states[1], sort))
			mPager.setCurrentItem(1);
		else if (TextUtils.equals(states[2], sort))
			mPager.setCurrentItem(2);
		else
			mPager.setCurrentItem(0);
	}

	/**
	 * 初始化ViewPager
	 */
	public void initViewPager() {
		mPager = (MyViewPager) findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new MoreServiceFragment(states[0]));
		fragmentList.add(new MoreServiceFragment(states[1]));
		fragmentList.add(new MoreServiceFragment(states[2]));
		mPager.setScanScroll(true); // 是否可滑动
		mPager.setAdapter(new FragmentServiceListAdapter(
				getSupportFragmentManager(), fragmentList));
		mPager.setCurrentItem(0);
		setBtnSelected(0);
		// The listener is attached after the first setCurrentItem(0), so the state of page 0 comes
		// from the explicit setBtnSelected(0). The later jump from onCreate to page 1 or 2 goes
		// through this listener.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// The first page is not reached through onPageSelected, so its data is loaded here after a
		// 500 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((MoreServiceFragment) fragmentList.get(0)).refreshData();
			}
		}, 500);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cursor is sized again on every resume and placed under the tab given by currIndex.
		getLineWidth();
	}

	/**
	 * The method posts itself again every 100 ms until the first tab's text has a non-zero
	 * measured width.
	 */
	private void getLineWidth() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int width = mTabText1.getMeasuredWidth();
				if (width == 0) {
					getLineWidth();
				} else {
					int screenW = Util.getScreenWidth(MoreServiceActivity.this);
					// For example, on a 1080 px screen offset is 360. With a tab text 120 px wide,
					// the left margin is (360 - 120) / 2 = 120, which centers the cursor under the
					// first tab. The later tabs are reached by translating 360 or 720 px.
					offset = screenW / 3; // 三个tab平分 左边距离
					RelativeLayout.LayoutParams pm = ((RelativeLayout.LayoutParams) cursor
							.getLayoutParams());
					pm.width = width;
					pm.setMargins((offset - width) / 2, 0, 0, 0);
					cursor.setLayoutParams(pm);
					// 初始位置
					Animation animation = new TranslateAnimation(
							currIndex * offset, currIndex * offset, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(20);
					cursor.startAnimation(animation);
				}
			}
		}, 100);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrolled(int i, float v, int i2) {
		}

		public void onPageScrollStateChanged(int i) {
		}

		public void onPageSelected(int index) {
			// The animation starts from the old currIndex, so currIndex is updated only after the
			// animation has been built.
			Animation animation = new TranslateAnimation(currIndex * offset,
					offset * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);// True:表示图片停在动画结束位置
			animation.setDuration(200);
			cursor.startAnimation(animation);
			setBtnSelected(index);
			((MoreServiceFragment) fragmentList.get(index)).refreshData();
		}
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.more_service_back:
			CrashHandler.addTouchAction(currentActivityName() + " : "
					+ "more_service_back");
			finish();
			break;
		case R.id.more_service_tabwidget_layout_1:
			CrashHandler.addTouchAction(currentActivityName() + " : "
					+ "more_service_tabwidget_layout_1");
			// The tab is recolored here directly as well as in onPageSelected.
			setBtnSelected(0);
			mPager.setCurrentItem(0);
			break;
		case R.id.more_service_tabwidget_layout_2:
			CrashHandler.addTouchAction(currentActivityName() + " : "
					+ "more_service_tabwidget_layout_2");
			setBtnSelected(1);
			mPager.setCurrentItem(1);
			break;
		case R.id.more_service_tabwidget_layout_3:
			CrashHandler.addTouchAction(currentActivityName() + " : "
					+ "more_service_tabwidget_layout_3");
			setBtnSelected(2);
			mPager.setCurrentItem(2);
			break;
		case R.id.more_service_btn_search:
			CrashHandler.addTouchAction(currentActivityName() + " : "
					+ "more_service_btn_search");
			startActivity(new Intent(MoreServiceActivity.this,
					SearchActivity.class));
			break;
		default:
			break;
		}
	}

	// 设置TAB按钮点击
	private void setBtnSelected(int position) {
		// The chosen tab gets the text_11 color and the selected state, while the other two get
		// text_1. Each position also records its order click action: "provider", "newprovider" or
		// "hotprovider". Positions outside 0 to 2 change nothing.
		switch (position) {
		case 0:
			mTabText1.setTextColor(getResources().getColor(R.color.text_11));
			mTabText1.setSelected(true);
			mTabText2.setTextColor(getResources().getColor(R.color.text_1));
			mTabText3.setTextColor(getResources().getColor(R.color.text_1));
			mTabText2.setSelected(false);
			mTabText3.setSelected(false);
			RalnolinApplication.setOrderClickAction("provider");
			break;
		case 1:
			mTabText2.setTextColor(getResources().getColor(R.color.text_11));
			mTabText2.setSelected(true);
			mTabText1.setTextColor(getResources().getColor(R.color.text_1));
			mTabText3.setTextColor(getResources().getColor(R.color.text_1));
			mTabText1.setSelected(false);
			mTabText3.setSelected(false);
			RalnolinApplication.setOrderClickAction("newprovider");
			break;
		case 2:
			mTabText3.setTextColor(getResources().getColor(R.color.text_11));
			mTabText3.setSelected(true);
			mTabText1.setTextColor(getResources().getColor(R.color.text_1));
			mTabText2.setTextColor(getResources().getColor(R.color.text_1));
			mTabText1.setSelected(false);
			mTabText2.setSelected(false);
			RalnolinApplication.setOrderClickAction("hotprovider");
			break;
		default:
			break;
		}
	}

	@Override
	protected String currentActivityName() {
		// This name is the prefix of the touch-action log entries written in myOnClick.
		return MoreServiceActivity.class.getSimpleName();
	}
}
