/*
 * Shows one service's shop details: its title, company name, description and a two-column grid of
 * its photos, all read from the Service1 passed in the launching Intent under "service". onCreate
 * sizes the grid so that all its rows fit at full height, then setData fills the text views. The
 * company-images button fetches a JSON image list from the server and opens TouchImageActivity
 * with it. Tapping a grid photo builds the same kind of list from the local images and also passes
 * the tapped photo's index. Both paths use an Img's url when it is non-empty and fall back to its
 * img field.
 */
package com.ralnolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.application.CrashHandler;
import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.bean.Img;
import com.ralnolin.bean.Service1;
import com.ralnolin.bean.ShareData;
import com.ralnolin.control.tool.DisplayUtil;
import com.ralnolin.control.tool.MyDownloadListener;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyProgressBarDialog;
import com.ralnolin.view.MyToast;
import com.google.gson.Gson;
import com.mobi.controler.tools.download.DownloadCenter;
import com.mobi.controler.tools.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAboutActivity extends MyBaseActivity {

	private MyProgressBarDialog rl_pb;

	private View nameLayout;
	private View ivRZ;
	private TextView tvTitle;
	private TextView tvName;
	private TextView tvDesc;
	private Service1 mService;
	private View btnSjzz;
	/**
	 * Side length in pixels of each square grid cell. It is used both for the grid's total height
	 * and for sizing each ViewHolder's image, so it must be set before the adapter creates views.
	 */
	private int ivWH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_shop_about_layout);
		mService = (Service1) getIntent().getSerializableExtra("service");
		// Every later step reads mService, so without it the screen closes at once instead of
		// failing on null.
		if(mService==null){
			finish();
			return;
		}
		rl_pb = new MyProgressBarDialog(this);

		// Half the screen width after a 15dp margin; for example, on a 1080px screen at density 3
		// this is (1080 - 45) / 2 = 517, with integer division dropping the half pixel.
		ivWH = (Util.getScreenWidth(this) - DisplayUtil.dip2px(this, 15)) / 2;

		nameLayout = findViewById(R.id.shop_about_tv_company_name_layout);
		ivRZ = findViewById(R.id.shop_about_iv_company_rz);
		tvTitle = (TextView) findViewById(R.id.shop_about_tv_title);
		tvName = (TextView) findViewById(R.id.shop_about_tv_company_name);
		tvDesc = (TextView) findViewById(R.id.shop_about_tv_description);

		ArrayList<Img> imgs = mService.getImgs();

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.shop_about_recycler_view);
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
				StaggeredGridLayoutManager.VERTICAL));
		MyPicAdapter picAdapter = new MyPicAdapter(imgs);
		recyclerView.setAdapter(picAdapter);

		// Rows are the ceiling of size / 2. Five images give 5 / 2 = 2 plus 1 for the remainder,
		// so 3 rows and a height of (ivWH + 5dp) * 3. An empty list gives height 0, while a null
		// list hides the photo heading instead.
		if (imgs != null) {
			int columns = 2;
			int horizontalBorderHeight = DisplayUtil.dip2px(this, 5);
			int rows = 0;
			if (imgs.size() % columns > 0) {
				rows = imgs.size() / columns + 1;
			} else {
				rows = imgs.size() / columns;
			}
			int totalHeight = (ivWH + horizontalBorderHeight) * rows;
			ViewGroup.LayoutParams layoutParams = recyclerView
					.getLayoutParams();
			layoutParams.height = totalHeight;
			recyclerView.setLayoutParams(layoutParams);
		}else{
			findViewById(R.id.shop_about_tv_shop_photo).setVisibility(View.GONE);
		}
		findViewById(R.id.shop_about_back).setOnClickListener(this);

		btnSjzz = findViewById(R.id.shop_about_btn_see_sjzz);
		btnSjzz.setOnClickListener(this);

		// Runs only after every view field is assigned, since setData writes to them without
		// checks.
		setData();
	}

	private void setData() {
		if(mService!=null){
			tvTitle.setText(mService.getTitle());
			
			String companyName = mService.getCompanyName();
			// The literal text "null" counts as empty, so a missing company name hides both the
			// name row and the ivRZ badge.
			if(TextUtils.equals("null", companyName)){
				companyName = "";
			}
			if(TextUtils.isEmpty(companyName)){
				nameLayout.setVisibility(View.GONE);
				ivRZ.setVisibility(View.GONE);
			}else{
				nameLayout.setVisibility(View.VISIBLE);
				tvName.setText(companyName);
				ivRZ.setVisibility(View.VISIBLE);
			}
			
			if(mService.isHasCompanyImgs()){
				btnSjzz.setVisibility(View.VISIBLE);
			}else{
				btnSjzz.setVisibility(View.GONE);
			}
			
			String description = mService.getDescription();
			// Same "null" handling as the company name, but the description view stays visible and
			// simply shows empty text.
			if(TextUtils.equals("null", description)){
				description = "";
			}
			tvDesc.setText(description);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.shop_about_back:
			finish();
			break;

		case R.id.shop_about_btn_see_sjzz:
			// Records this tap through CrashHandler before the request starts.
			CrashHandler.addTouchAction("ServiceDetailsActivity : btn_service_renzheng");
			if (mService != null) {
				loadBusinessRZData(mService.getId());
			}
			break;
		}
	}

	/**
	 * The service id is appended to the request path and to the task id, so each service gets its
	 * own task id. The progress dialog stays up until onSuccess or onFail cancels it.
	 */
	private void loadBusinessRZData(String tag) {
		rl_pb.show();

		String url = RalnolinApplication.BASE_URL
				+ "/ralnolin/rest/service/company_imgs/" + tag;
		DownloadTask task = new DownloadTask();
		task.mUrl = url;
		task.mIsSimple = true;
		task.mTag = "loadBusinessRz";
		task.mId = "loadBusinessRz" + tag;
		task.cookieStatus = 2;
		task.cookiePath = "linjiacookie";

		DownloadCenter.getInstance(this).start(task, new MyDownloadListener() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONArray array = jsonObject.optJSONArray("data");
				ArrayList<ShareData> imgList = new ArrayList<ShareData>();
				if (array != null && array.length() > 0) {
					Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						// Each element is parsed into an Img with Gson. An entry whose url is
						// empty and whose img is null is left out of the list. An empty or missing
						// "data" array still opens the viewer, with an empty list.
						Img img = gson.fromJson(array.opt(i).toString(),
								Img.class);
						ShareData shareData = new ShareData();
						if (TextUtils.isEmpty(img.getUrl())) {
							shareData.setImgUrl(img.getImg());
						} else {
							shareData.setImgUrl(img.getUrl());
						}
						if (shareData.getImgUrl() != null) {
							imgList.add(shareData);
						}
					}
				}
				if (rl_pb != null) {
					rl_pb.cancel();
				}
				Intent intent = new Intent(ShopAboutActivity.this,
						TouchImageActivity.class);
				intent.putExtra("imageData", imgList);
				startActivity(intent);
			}

			@Override
			public void onFail(String failMessage) {
				if (rl_pb != null) {
					rl_pb.cancel();
				}
				MyToast.showToast(ShopAboutActivity.this, failMessage);
			}
		});
	}

	@Override
	protected String currentActivityName() {
		return ShopAboutActivity.class.getSimpleName();
	}

	private class MyPicAdapter extends
			RecyclerView.Adapter<MyPicAdapter.ViewHolder> {
		private ArrayList<Img> lists;
		private DisplayImageOptions options;

		public MyPicAdapter(ArrayList<Img> imgs) {
			lists = imgs;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView mIvPic;

			public ViewHolder(View itemView) {
				super(itemView);
				mIvPic = (ImageView) itemView.findViewById(R.id.item_img_iv);
				mIvPic.getLayoutParams().width = ivWH;
				mIvPic.getLayoutParams().height = ivWH;
			}
		}

		@Override
		public MyPicAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_image_layout, parent, false);
			ViewHolder vh = new ViewHolder(v);
			// The display options are built once, on the first view holder, and then shared by
			// every bind. They use 3dp rounded corners and the default picture while loading, for
			// an empty URI and on failure.
			if (options == null) {
				options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.img_pic_default)
						.showImageForEmptyUri(R.drawable.img_pic_default)
						.showImageOnFail(R.drawable.img_pic_default)
						.cacheInMemory(true).cacheOnDisc(true)
						.considerExifParams(true)
						.displayer(new RoundedBitmapDisplayer(DisplayUtil.dip2px(ShopAboutActivity.this, 3)))
						.build();
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(MyPicAdapter.ViewHolder holder,
				int position) {
			// Chooses the image address the same way as the server path: url first, img when url
			// is empty.
			String url = lists.get(position).getUrl();
			if (TextUtils.isEmpty(url)) {
				url = lists.get(position).getImg();
			}

			ImageLoader.getInstance().displayImage(url, holder.mIvPic, options);
			// The resolved URL is stored on the view so that the click listener can match it
			// against the rebuilt list to find the start position.
			holder.mIvPic.setTag(url);
			holder.mIvPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = (String) v.getTag();
					// Stays 0 when no entry's URL equals the tapped one, so the viewer then opens
					// on the first image.
					int position = 0;
					ArrayList<ShareData> imgList = new ArrayList<ShareData>();
					for (int i = 0; i < lists.size(); i++) {
						Img img = lists.get(i);
						ShareData shareData = new ShareData();
						if (TextUtils.isEmpty(img.getUrl())) {
							shareData.setImgUrl(img.getImg());
						} else {
							shareData.setImgUrl(img.getUrl());
						}
						// When several images share a url, the last match sets the start position.
						// The position counts only the entries kept in the viewer list.
						if (shareData.getImgUrl() != null) {
							if (TextUtils.equals(shareData.getImgUrl(), url)) {
								position = imgList.size();
							}
							imgList.add(shareData);
						}
					}
					Intent intent = new Intent(ShopAboutActivity.this,
							TouchImageActivity.class);
					intent.putExtra("imageData", imgList);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			// Returns 0 when lists is null, because the exception from size() is caught. This
			// matches onCreate's null case, where no photos are shown.
			int i = 0;
			try {
				i = lists.size();
			} catch (Exception e) {
			}
			return i;
		}
	}
}
