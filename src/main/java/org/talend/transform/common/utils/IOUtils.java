package org.talend.transform.common.utils;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] readInputStreamToByteArray(InputStream is) throws IOException {
		return is.readAllBytes();
	}
}
