package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek speech SDK's SpeechRecognizer. No microphone or speech service can be
 * had, so the words "heard" are handed in beforehand with {@link #setNextResultText(String)} (the
 * one member this stand-in adds, for runs and tests). startListening then reports, on the main
 * thread after the call returns: onBeginOfSpeech, onEndOfSpeech, and the text as one last result
 * in the engine's JSON form, {"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]}. With no text handed
 * in, it reports onBeginOfSpeech and then onError with NO_SPEECH (nothing was said).
 */
public class SpeechRecognizer {

    /** Error code: the speaker said nothing. */
    private static final int NO_SPEECH = 10118;

    private static String nextResultText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    /** Counts sessions; a report of an older session than this one is dropped. */
    private int session;

    private SpeechRecognizer() {
    }

    /**
     * Test hook, not part of the SDK: the text the next startListening recognises, in place of
     * audio. Used once; null (or never set) makes the next session report an error.
     */
    public static synchronized void setNextResultText(String text) {
        nextResultText = text;
    }

    private static synchronized String takeNextResultText() {
        String text = nextResultText;
        nextResultText = null;
        return text;
    }

    /** Makes a recognizer; listener hears on the main thread that it is ready. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return recognizer;
    }

    /** Sets a parameter; setting PARAMS clears all of them. */
    public void setParameter(String name, String value) {
        if (SpeechConstant.PARAMS.equals(name)) {
            parameters.clear();
        } else {
            parameters.put(name, value);
        }
    }

    /** Starts a session (ending any before it) and returns ErrorCode.SUCCESS. */
    public int startListening(final RecognizerListener listener) {
        cancel();
        final int thisSession = session;
        final String text = takeNextResultText();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisSession != session) {
                    return;
                }
                listener.onBeginOfSpeech();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisSession != session) {
                            return;
                        }
                        if (text == null) {
                            listener.onError(new SpeechError(NO_SPEECH, "no speech"));
                        } else {
                            listener.onEndOfSpeech();
                            listener.onResult(new RecognizerResult(toResultJson(text)), true);
                        }
                    }
                });
            }
        });
        return ErrorCode.SUCCESS;
    }

    /** Ends the current session; its listener hears nothing more. */
    public void cancel() {
        session++;
    }

    /** Releases the recognizer: any session is cancelled. */
    public void destroy() {
        cancel();
    }

    private static String toResultJson(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject()
                    .put("sn", 1)
                    .put("ls", true)
                    .put("ws", new JSONArray().put(ws))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
