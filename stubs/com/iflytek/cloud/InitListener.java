package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's InitListener: hears that a recognizer is ready
 * (code ErrorCode.SUCCESS) or failed to start.
 */
public interface InitListener {

    void onInit(int code);
}
