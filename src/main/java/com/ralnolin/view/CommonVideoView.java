package com.ralnolin.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnolin.fengwu.R;

import java.util.Locale;

/**
 * A VideoView with a control bar: a play/pause button, a progress bar that can be dragged to
 * seek, and "played/total" time. start(url) loads and plays a video; the load-over listener is
 * told once the video is ready, so a cover image can be taken away.
 */
public class CommonVideoView extends FrameLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/** Progress and time are refreshed this often while playing. */
	private static final int UPDATE_INTERVAL = 500;

	public interface OnLoadOverListener {
		/** The video is prepared and about to play. */
		void onOver();
	}

	private VideoView videoView;
	private Button btnPlay;
	private SeekBar seekBar;
	private TextView tvTime;
	private OnLoadOverListener onLoadOverListener;
	private Handler handler = new Handler();

	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			refreshProgress();
			if (videoView.isPlaying()) {
				handler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	public CommonVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_common_video, this, true);
		videoView = (VideoView) findViewById(R.id.common_video_view);
		btnPlay = (Button) findViewById(R.id.common_video_btn_play);
		seekBar = (SeekBar) findViewById(R.id.common_video_seekbar);
		tvTime = (TextView) findViewById(R.id.common_video_tv_time);
		btnPlay.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				seekBar.setMax(videoView.getDuration());
				refreshProgress();
				handler.removeCallbacks(updateProgress);
				handler.postDelayed(updateProgress, UPDATE_INTERVAL);
				if (onLoadOverListener != null) {
					onLoadOverListener.onOver();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(updateProgress);
				btnPlay.setText(R.string.video_play);
				seekBar.setProgress(seekBar.getMax());
			}
		});
	}

	public void setOnLoadOverListener(OnLoadOverListener listener) {
		onLoadOverListener = listener;
	}

	/**
	 * Loads the video at the url and plays it as soon as it is ready.
	 */
	public void start(String url) {
		videoView.setVideoPath(url);
		play();
	}

	/**
	 * Pauses; the play button resumes from the same place.
	 */
	public void pausePlay() {
		videoView.pause();
		handler.removeCallbacks(updateProgress);
		btnPlay.setText(R.string.video_play);
	}

	/**
	 * Stops and releases the player; call it when the screen goes away.
	 */
	public void stopPlayback() {
		handler.removeCallbacks(updateProgress);
		videoView.stopPlayback();
	}

	private void play() {
		videoView.start();
		btnPlay.setText(R.string.video_pause);
		handler.removeCallbacks(updateProgress);
		handler.postDelayed(updateProgress, UPDATE_INTERVAL);
	}

	private void refreshProgress() {
		int position = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		seekBar.setProgress(position);
		tvTime.setText(formatTime(position) + "/" + formatTime(duration > 0 ? duration : 0));
	}

	/** 75000 ms gives "01:15". */
	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onClick(View v) {
		if (v == btnPlay) {
			if (videoView.isPlaying()) {
				pausePlay();
			} else {
				play();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			tvTime.setText(formatTime(progress) + "/" + formatTime(Math.max(videoView.getDuration(), 0)));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(updateProgress);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		videoView.seekTo(seekBar.getProgress());
		if (videoView.isPlaying()) {
			handler.postDelayed(updateProgress, UPDATE_INTERVAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(updateProgress);
		super.onDetachedFromWindow();
	}
}
