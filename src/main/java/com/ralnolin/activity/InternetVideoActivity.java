/*
 * Plays a network video whose URL comes from the "url" intent extra, while a background thread
 * grabs the video's first frame to show as a placeholder image. onCreate starts playback and the
 * thread. The thread stores the frame in mBitmap and then posts message 0, and the main-thread
 * handler, when a frame was got, scales it to fit the screen via setVideoViewSize and shows it.
 * When the video view reports that loading is over, the listener set in initviews hides that image
 * again.
 */
package com.ralnolin.activity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnolin.application.RalnolinApplication;
import com.ralnolin.control.tool.Util;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.CommonVideoView;

import java.util.HashMap;
import java.util.Map;

public class InternetVideoActivity extends MyBaseActivity {
	private View btnBack;
	private CommonVideoView mVideoView;
	private String mVideoPath;
	private ImageView mIvBgImg;// 视频首页背景
	private Bitmap mBitmap;
	private int currDisplayWidth;// 当前屏幕宽度
	private int currDisplayHeight;// 当前屏幕高度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		mVideoPath = getIntent().getStringExtra("url");
		// With no URL the activity finishes at once and initviews never runs, so mVideoView stays
		// null; onDestroy checks for that.
		if (TextUtils.isEmpty(mVideoPath)) {
			finish();
		} else {
			initviews();
			currDisplayWidth = Util.getScreenWidth(this);
			// The usable height excludes the status bar, so setVideoViewSize fits the frame to the
			// area below it.
			currDisplayHeight = Util.getScreenHeight(this)
					- RalnolinApplication.getStatusHeight();
			mVideoView.start(mVideoPath);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 根据网络视频路径获取第一帧
					MediaMetadataRetriever mmr = null;
					try {
						mmr = new MediaMetadataRetriever();
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
						// The frame is read with an explicit User-Agent header sent with the
						// request for the video.
						mmr.setDataSource(mVideoPath, headers);
						mBitmap = mmr.getFrameAtTime(0);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} finally {
						if (mmr != null) {
							try {
								mmr.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Posted whether or not a frame was got; the handler itself checks mBitmap for
					// null.
					mHandler.sendEmptyMessage(0);
				}
			}).start();

		}

	}

	private void initviews() {
		btnBack = findViewById(R.id.video_back);
		mVideoView = (CommonVideoView) findViewById(R.id.surface_view);
		mIvBgImg = (ImageView) findViewById(R.id.video_image_view);
		btnBack.setOnClickListener(this);
		mVideoView.setOnLoadOverListener(new CommonVideoView.OnLoadOverListener() {

			@Override
			public void onOver() {
				mIvBgImg.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBitmap != null) {
				int bitmapWidth = mBitmap.getWidth();
				int bitmapHeight = mBitmap.getHeight();
				setVideoViewSize(bitmapWidth, bitmapHeight);
				mIvBgImg.setImageBitmap(mBitmap);
				mIvBgImg.setVisibility(View.VISIBLE);
			}

		}
	};

	private void setVideoViewSize(int videoWidth, int videoHeight) {

		// Dividing both sides by the larger ratio fits the frame inside the area and keeps its
		// aspect. For example, a 1920x1080 frame on a 1080x1800 area gives ratios 1.78 and 0.6, so
		// it becomes 1080x608. Frames smaller than the area are scaled up the same way.
		float wRatio = ((float) videoWidth / currDisplayWidth);
		float hRatio = ((float) videoHeight / currDisplayHeight);

		float ratio = Math.max(wRatio, hRatio);
		// A ratio of zero means the frame reported a zero size; scaling is then skipped and the
		// layout takes the unscaled size.
		if (ratio != 0) {
			videoWidth = (int) Math.ceil((float) videoWidth / ratio);
			videoHeight = (int) Math.ceil((float) videoHeight / ratio);
			mBitmap = Bitmap.createScaledBitmap(mBitmap, videoWidth,
					videoHeight, true);
		}
		// set the new layout

		ViewGroup.LayoutParams layoutParams = mIvBgImg.getLayoutParams();
		layoutParams.width = videoWidth;
		layoutParams.height = videoHeight;
		mIvBgImg.setLayoutParams(layoutParams);

	}

	@Override
	public void onPause() {
		super.onPause();
		mVideoView.pausePlay();
	}

	/**
	 * 点击事件触发的处理方法
	 */
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.video_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	protected String currentActivityName() {
		return InternetVideoActivity.class.getSimpleName();
	}

}
