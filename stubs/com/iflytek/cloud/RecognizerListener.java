package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerListener: hears one recognition session, on the
 * main thread (speech began, volume, speech ended, results, error, other events).
 */
public interface RecognizerListener {

    void onBeginOfSpeech();

    void onVolumeChanged(int volume, byte[] data);

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
