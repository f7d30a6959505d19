package org.talend.transform.common.utils;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the stream to its end and closes it, even when reading fails.
	 */
	public static byte[] readInputStreamToByteArray(InputStream is) throws IOException {
		try (is) {
			// The whole stream is held in memory, with no size limit.
			return is.readAllBytes();
		}
	}
}
