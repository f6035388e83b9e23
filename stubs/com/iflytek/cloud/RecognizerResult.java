package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's RecognizerResult: one piece of recognised text in the
 * engine's JSON form, e.g. {"sn":1,"ls":true,"ws":[{"cw":[{"w":"text"}]}]} (sn: the piece's
 * number, ls: whether it is the last, ws/cw/w: the words).
 */
public class RecognizerResult {

    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
