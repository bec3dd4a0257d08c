/*
 * Closes a resource, ignoring null and swallowing any exception thrown by close.
 */
package kr.co.bralavio.common.util;

import java.io.Closeable;

public class IOUtil {

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			// ignored
		}
	}

}
