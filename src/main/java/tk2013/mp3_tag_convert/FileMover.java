package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;

import java.io.File;
import java.io.IOException;

/**
 * Moves a file, copying it where a rename cannot cross file systems. The copy goes to a ".part" file
 * beside dst that replaces dst only when whole, so a failed move leaves dst as it was.
 */
public class FileMover {
	public void moveFile(String src, String dst, ProgressDialog progressDialog) throws IOException {
		File from = new File(src);
		File to = new File(dst);
		// Two paths naming the same file return at once. Otherwise the copy path would delete the
		// file.
		if (to.getCanonicalPath().equals(from.getCanonicalPath())) {
			return;
		}
		if (!from.renameTo(to)) {
			File part = new File(dst + ".part");
			try {
				new FileCopier().copyFile(src, part.getPath());
				if (!part.renameTo(to)) {
					throw new IOException("cannot replace " + dst);
				}
			} finally {
				// Also runs on success, when the rename has already moved the part file away.
				part.delete();
			}
			// Reached only after dst is whole, because any failure above throws first.
			from.delete();
		}
	}
}
