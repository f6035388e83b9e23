package com.mobi.controler.tools.extend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text.
 */
public class InputStream2String {

	private final InputStream mStream;

	public InputStream2String(InputStream stream) {
		mStream = stream;
	}

	/**
	 * Reads the stream to its end and closes it.
	 * @return the text, or null when there is no stream
	 */
	public String convert() throws IOException {
		if (mStream == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = mStream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			mStream.close();
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
