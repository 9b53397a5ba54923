/*
 * Reads an InputStream to its end in 1024-byte chunks and returns the collected bytes, closing the
 * caller's stream in a finally block even when reading throws; a null stream returns null.
 */
package com.mobile.emm.ssl.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
	public static byte[] read(InputStream inputStream) throws IOException {

		if (null == inputStream)
			return null;

		ByteArrayOutputStream outputStream = null;
		try {
			byte[] buffer = new byte[1024];
			int len;
			outputStream = new ByteArrayOutputStream();
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			return outputStream.toByteArray();
		} finally {
			inputStream.close();
			if (null != outputStream) {
				outputStream.close();
			}
		}
	}
}
