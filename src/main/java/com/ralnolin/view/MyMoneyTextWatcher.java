package com.ralnolin.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Keeps a money amount in the EditText well formed: digits with at most one dot and at most two
 * decimals. A leading dot gets a zero (".5" becomes "0.5") and leading zeros are dropped ("05"
 * becomes "5", "0.5" stays). Any other bad input, such as a third decimal or a second dot, puts
 * back the last accepted text. Limits on the amount itself are left to the caller.
 */
public class MyMoneyTextWatcher implements TextWatcher {

	private static final Pattern MONEY = Pattern.compile("^(0|[1-9][0-9]*)(\\.[0-9]{0,2})?$");

	private Context context;
	private EditText editText;
	/**
	 * The last accepted text; it is restored when the input becomes invalid.
	 */
	private String tmp;

	public MyMoneyTextWatcher(Context context, EditText editText) {
		this.context = context;
		this.editText = editText;
		// Text set before the watcher was added counts as accepted when it is valid.
		String current = editText.getText().toString();
		tmp = MONEY.matcher(current).matches() ? current : "";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(s)) {
			tmp = "";
			return;
		}
		String source = s.toString();
		String str = source;
		if (str.startsWith(".")) {
			str = "0" + str;
		}
		while (str.length() > 1 && str.charAt(0) == '0' && str.charAt(1) != '.') {
			str = str.substring(1);
		}
		if (MONEY.matcher(str).matches()) {
			tmp = str;
			if (!str.equals(source)) {
				// setText calls this method again with str, which is valid, so it stops there.
				editText.setText(str);
				editText.setSelection(str.length());
			}
		} else {
			int dot = str.indexOf('.');
			if (dot >= 0 && str.length() - dot - 1 > 2 && str.indexOf('.', dot + 1) < 0) {
				MyToast.showToast(context, "金额最多保留两位小数");
			}
			editText.setText(tmp);
			editText.setSelection(tmp.length());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
