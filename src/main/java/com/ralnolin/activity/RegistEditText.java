/*
 * Binds one EditText to a clear button and, in most constructors, to a TextView used for error
 * notices. The clear button stays visible only while there is text, and the notice is cleared when
 * the user types or focuses. Validation calls (checkRight, finishRight, setRight) store their
 * result in mIsRight and report a failure either in the TextView or as a toast. Focus events pass
 * first to an outside listener set through setOnFocusChangeListener; it is read on each event, so
 * it can be set before or after construction. The two-id constructor has no notice view and
 * attaches listener variants that never touch one.
 */
package com.ralnolin.activity;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnolin.view.MyToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistEditText {

    private EditText mEditText;

    private TextView mTextView;

    private View mCleanBtn;

    /**
     * Result of the last checkRight, finishRight or setRight call; false until one of them runs.
     */
    private boolean mIsRight = false;

    private View.OnFocusChangeListener mFocusChangeListener;

    public RegistEditText(Activity activity, int editTextID, int textViewID, int cleanBtnID) {
        mEditText = (EditText)activity.findViewById(editTextID);
        mTextView = (TextView)activity.findViewById(textViewID);
        mCleanBtn = activity.findViewById(cleanBtnID);

        MyTextWatcher mTextWatcher = new MyTextWatcher();
        mEditText.addTextChangedListener(mTextWatcher);

        MyOnFocusChangeListener myOnFocusChangeListener = new MyOnFocusChangeListener();
        mEditText.setOnFocusChangeListener(myOnFocusChangeListener);

        mCleanBtn.setOnClickListener(new MyOnClickListener());
    }

    /**
     * Leaves mTextView null, so only the watcher and focus listener that ignore the notice view
     * are attached here.
     */
    public RegistEditText(Activity activity, int editTextID, int cleanBtnID) {
        mEditText = (EditText)activity.findViewById(editTextID);
        mCleanBtn = activity.findViewById(cleanBtnID);

        MyTextWatcher2 mTextWatcher = new MyTextWatcher2();
        mEditText.addTextChangedListener(mTextWatcher);

        MyOnFocusChangeListener2 myOnFocusChangeListener = new MyOnFocusChangeListener2();
        mEditText.setOnFocusChangeListener(myOnFocusChangeListener);

        mCleanBtn.setOnClickListener(new MyOnClickListener());
    }

    public RegistEditText(EditText editText, TextView textView, View cleanBtn) {
        mEditText = editText;
        mTextView = textView;
        mCleanBtn = cleanBtn;

        MyTextWatcher mTextWatcher = new MyTextWatcher();
        mEditText.addTextChangedListener(mTextWatcher);

        MyOnFocusChangeListener myOnFocusChangeListener = new MyOnFocusChangeListener();
        mEditText.setOnFocusChangeListener(myOnFocusChangeListener);

        mCleanBtn.setOnClickListener(new MyOnClickListener());

    }

    private class MyOnFocusChangeListener2 implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(mFocusChangeListener != null) {
                mFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    }

    private class MyOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(mFocusChangeListener != null) {
                mFocusChangeListener.onFocusChange(v, hasFocus);
            }

            // Gaining focus wipes any earlier error notice before the user starts editing again.
            if(hasFocus) {
                mTextView.setText("");
            }

        }
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        mFocusChangeListener = onFocusChangeListener;
    }

    public void setNotificationText(String text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Null or empty input is written as an empty string, which also hides the clear button through
     * the text watcher.
     */
    public void setText(String text) {

        if(TextUtils.isEmpty(text))
            text = "";

        mEditText.setText(text);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public int getEditTextId() {
        return mEditText.getId();
    }

    /**
     * An empty field returns false without showing notificationText. Otherwise the pattern is
     * compiled on each call, and matches() must cover the whole text: regular "\\d{6}" with
     * "12345" gives false and shows the notice.
     */
    public boolean checkRight(String regular, String notificationText) {

        if("".equals(getText())) {
            mIsRight = false;
        }else {
            Pattern p = Pattern.compile(regular);
            Matcher m = p.matcher(getText());
            mIsRight = m.matches();

            if(!mIsRight) {
                mTextView.setText(notificationText);
            }
        }

        return mIsRight;

    }

    /**
     * Follows the same rule as checkRight but reports through toasts: nullNotificationText for an
     * empty field, notificationText for a mismatch, and nothing on success.
     */
    public boolean finishRight(Context context, String regular, String notificationText, String nullNotificationText) {

        if("".equals(getText())) {
            mIsRight = false;

            if(!mIsRight) {
                MyToast.showToast(context, nullNotificationText);
            }

        } else {
            Pattern p = Pattern.compile(regular);
            Matcher m = p.matcher(getText());
            mIsRight = m.matches();

            if(!mIsRight) {
                MyToast.showToast(context, notificationText);
            }
        }

        return mIsRight;

    }

    /**
     * Lets a caller store the result of its own check; true clears the notice and false shows
     * notificationText.
     */
    public void setRight(boolean r, String notificationText) {
        mIsRight = r;
        if(!mIsRight) {
            mTextView.setText(notificationText);
        } else {
            mTextView.setText("");
        }
    }

    /**
     * Drops the view and listener references, so the instance must not be used afterward.
     */
    public void onDestroy() {
        mEditText = null;
        mTextView = null;
        mCleanBtn = null;
        mFocusChangeListener = null;
    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Runs after every change, including setText calls from code, so any non-empty text also
         * clears the notice while making the button visible.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if(s.toString().length() > 0) {
                mCleanBtn.setVisibility(View.VISIBLE);
                mTextView.setText("");
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                mCleanBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class MyTextWatcher2 implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.toString().length() > 0) {
                mCleanBtn.setVisibility(View.VISIBLE);
            } else {
                mCleanBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * EditText清除按钮的点击监听
     */
    private class MyOnClickListener implements View.OnClickListener {

        /**
         * Setting empty text triggers the watcher, which hides this button; focus then returns to
         * the field.
         */
        @Override
        public void onClick(View v) {
            mEditText.setText("");
            mEditText.requestFocus();
        }
    }

}
