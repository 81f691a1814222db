/*
 * Streams src into dst through a 64 KB buffer, creating or truncating dst. The nested finally
 * blocks close both streams even when opening dst, reading or writing throws.
 */
package tk2013.mp3_tag_convert;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Copies a file byte for byte. */
public class FileCopier {
	public void copyFile(String src, String dst) throws IOException {
		FileInputStream in = new FileInputStream(src);
		try {
			FileOutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
