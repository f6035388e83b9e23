/*
 * Runs one voice-dictation search: it records speech through the iFlytek recognizer, shows the
 * recognized text as it arrives, and then passes that text on. onCreate builds the views, creates
 * and configures the recognizer, and starts listening only once the microphone and storage
 * permissions are held. Otherwise it waits for the permission screen's answer in onActivityResult.
 * Recognizer callbacks switch the screen between the listening, result and error states. Result
 * fragments pile up in mIatResults, and the last fragment starts mTimer, whose message on the
 * UI-thread handler cancels the timer and calls startSearch. Tapping start again cancels the timer
 * and clears the fragments before a new session.
 */
package com.ralnolin.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnolin.control.Path;
import com.ralnolin.control.tool.JsonParser;
import com.ralnolin.control.tool.PermissionsChecker;
import com.ralnolin.fengwu.R;
import com.ralnolin.view.MyToast;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechSearchActivity extends MyBaseActivity {
	private String fromActivity;
	
	private ImageButton ibStart;
	private ImageView micImage;
	private View resultLayout;
	private TextView tvState;
	private TextView tvResult;
	private TextView tvResult1;
	private AnimationDrawable animator;
	private Timer mTimer;
	
	// 用HashMap存储听写结果
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	
	// 语音听写对象
	private SpeechRecognizer mIat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech_search);
		fromActivity = getIntent().getStringExtra("fromActivity");
		
		initLayout();
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(SpeechSearchActivity.this, mInitListener);
		
		setParam();
		
		//6.0动态权限
		String[] mPermissionList = {Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		PermissionsChecker mPermissionsChecker = new PermissionsChecker(this);
		// Listening starts here only when both permissions are already held. If either is missing,
		// the permission screen answers with request code 104 and onActivityResult decides.
		if (mPermissionsChecker.lacksPermissions(mPermissionList)) {
			String[] tips = new String[4];
			tips[1] = "语音搜索需要录音权限，请点击“去设置”-->权限-->选择允许录音";
			PermissionsActivity.startActivityForResult(this, tips,104, mPermissionList);
		}else{
			startListening();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	   super.onActivityResult(requestCode, resultCode, data);
	   switch (requestCode) {
      	case 104://录音权限
	   		 // 0 表示权限已授予
	   		 if(resultCode==0){
           	 startListening();
	   		 }else {
       		 MyToast.showToast(SpeechSearchActivity.this,"请打开手机权限设置选择允许风物使用麦克风");
	   		 }
           break;
	   	}
	 }
	
	private void initLayout() {
		ibStart = (ImageButton) findViewById(R.id.speech_btn_start);
		micImage = (ImageView) findViewById(R.id.speech_mic_image);
		resultLayout = findViewById(R.id.speech_result_layout);
		tvState = (TextView) findViewById(R.id.speech_tv_center_state);
		tvResult = (TextView) findViewById(R.id.speech_tv_result);
		tvResult1 = (TextView) findViewById(R.id.speech_tv_result_1);
		findViewById(R.id.speech_btn_back).setOnClickListener(this);
		ibStart.setOnClickListener(this);
		
		// The animation frames come from the mic image's drawable. Each start and stop call checks
		// it for null first.
		animator = (AnimationDrawable) micImage.getDrawable();
		
	}

	/**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			if (code != ErrorCode.SUCCESS) {
				MyToast.showToast(SpeechSearchActivity.this,"初始化失败");
			}
		}
    };

    /**
     * 听写监听器。
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// Cleared at the start of speech so an error from an earlier attempt does not block
			// the result view later.
			isError = false;
			ibStart.setVisibility(View.GONE);
			resultLayout.setVisibility(View.GONE);
			tvState.setVisibility(View.VISIBLE);
			micImage.setVisibility(View.VISIBLE);
			tvState.setText(getResources().getString(R.string.speech_recognize));
			if (animator != null) animator.start();
		}

		@Override
		public void onEndOfSpeech() {
			isError = false;
			// The 300 ms delay lets an error that arrives just after the end of speech set isError
			// first. The result view is then not shown over the error message.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isError) {
						ibStart.setVisibility(View.VISIBLE);
						resultLayout.setVisibility(View.VISIBLE);
						tvState.setVisibility(View.GONE);
						micImage.setVisibility(View.GONE);
						if (animator != null) animator.stop();
					}
				}
			}, 300);
		}

		// Shared by the end-of-speech runnable and onError. It is the only signal that decides
		// which view wins after speech ends.
		private boolean isError;
		@Override
		public void onError(SpeechError error) {
			isError = true;
			ibStart.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			tvState.setVisibility(View.VISIBLE);
			micImage.setVisibility(View.GONE);
			tvState.setText(getResources().getString(R.string.speech_unidentified));
			if (animator != null) animator.stop();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			printResult(results);
			if (isLast) {
				// Searching starts only after the final fragment, so the whole sentence is already
				// in tvResult when startSearch reads it.
				startTimer();
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {}

    };

	private void printResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			// If parsing fails, sn stays null and the text is stored under a null key, which
			// LinkedHashMap accepts. Each such fragment replaces the previous null-keyed one.
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		// The displayed text is rebuilt from every stored fragment on each callback, so a replaced
		// fragment also updates the screen.
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}

		tvResult.setText(resultBuffer.toString());
		tvResult1.setText(resultBuffer.toString());
	}

	private void startListening() {
		int ret = mIat.startListening(mRecognizerListener);
		if (ret != ErrorCode.SUCCESS)
			MyToast.showToast(SpeechSearchActivity.this,"听写失败");
	}

	private void startSearch() {
		// Called from the search screen, it opens the history screen with the text and isHot
		// false. Any other caller gets the text back as an RESULT_OK result. Both paths close this
		// screen.
		if (TextUtils.equals(fromActivity, "SearchActivity")) {
			Intent intent = new Intent(this, SearchHotHistoryActivity.class);
			intent.putExtra("isHot", false);
			intent.putExtra("content", tvResult.getText().toString());
			startActivity(intent);
		}else {
			Intent intent = new Intent();
			intent.putExtra("content", tvResult.getText().toString());
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	@Override
	protected void myOnClick(View v) {
		switch (v.getId()) {
		case R.id.speech_btn_back:
			finish();
			break;
		case R.id.speech_btn_start:
			// Cancelling the timer stops a search still pending from the last session. Clearing
			// the map keeps old fragments out of the new text.
			if (mTimer != null) mTimer.cancel();
			mTimer = null;
			mIatResults.clear();
			startListening();
			break;
		default:
			break;
		}
	}

	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// The first run has zero delay, so the message goes out at once from the timer thread. The
		// handler then cancels the timer and hands the work to the UI thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mScreensHandler.sendEmptyMessage(0);
			}
		}, 0, 3000);
	}

	/**
	 * Created during activity construction, so it is tied to the main looper. startSearch
	 * therefore reads views and starts activities on the UI thread.
	 */
	private Handler mScreensHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The timer is cancelled before searching, so the 3000 ms repeats do not start the
			// search again after this screen closes.
			if (mTimer != null) mTimer.cancel();
			mTimer = null;

			startSearch();
		}
	};

	/**
     * 参数设置
     */
    public void setParam(){

    	//2.设置听写参数，详见《科大讯飞MSC API手册(Android)》SpeechConstant类  
		mIat.setParameter(SpeechConstant.PARAMS, null);  
		//2.1设置听写引擎
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);  
		//2.2设置返回结果格式
		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");  
		//2.3设置语言
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");  
		//2.4设置语言区域 
		mIat.setParameter(SpeechConstant.ACCENT, "mandarin");  
    	// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter(SpeechConstant.VAD_BOS, "4000");  
    	// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音，范围{0~10000}
		mIat.setParameter(SpeechConstant.VAD_EOS, "1000");  
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter(SpeechConstant.ASR_PTT,"0");  
		// 设置音频保存路径
		mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
		// The recording goes under Path.MAIN_PATH. This is why the storage permission is requested
		// together with the microphone.
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, Path.MAIN_PATH + "msc/iat.wav");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any running session is cancelled before the recognizer is released.
		mIat.cancel();
		mIat.destroy();
	}
	@Override
	protected String currentActivityName() {
		return SpeechSearchActivity.class.getSimpleName();
	}
}
