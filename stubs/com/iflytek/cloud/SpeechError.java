package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's SpeechError: why a recognition failed, as an error code
 * and a description.
 */
public class SpeechError extends Exception {

    SpeechError(int errorCode, String description) {
        super(description + " (error " + errorCode + ")");
    }
}
