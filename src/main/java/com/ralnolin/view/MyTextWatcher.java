/*
 * Rejects emoji typed into an EditText by restoring the last accepted text and showing a toast.
 * When an image view is supplied, it is shown only while the accepted text is non-empty.
 */
package com.ralnolin.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnolin.control.tool.Util;

public class MyTextWatcher implements TextWatcher {

	private EditText contentEd;
	private Context context;
	/**
	 * The last text seen without emoji. It starts empty and is cleared whenever the field becomes
	 * empty.
	 */
	private String tmp;
	private ImageView iv;

	public MyTextWatcher(Context context, EditText contentEd) {
		this.context = context;
		this.contentEd = contentEd;
		tmp = "";
	}

	public MyTextWatcher(Context context, EditText contentEd, ImageView iv) {
		this.context = context;
		this.contentEd = contentEd;
		this.iv = iv;
		tmp = "";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (!TextUtils.isEmpty(s)) {
			String source = s.toString();
			if (Util.containsEmoji(source)) {
				// setText fires onTextChanged again with emoji-free text, so the nested call takes
				// the else branch and stores the same text. This stops the recursion.
				contentEd.setText(tmp);
				MyToast.showToast(context, "不支持此表情输入!");
			} else {
				tmp = contentEd.getText().toString();
			}
		} else {
			tmp = "";
		}
		// Visibility follows the accepted text, so after a rejected emoji it reflects the restored
		// content.
		if (iv != null) {
			iv.setVisibility(TextUtils.isEmpty(tmp) ? View.GONE : View.VISIBLE);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
