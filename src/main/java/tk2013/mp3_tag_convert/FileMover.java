package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;

import java.io.File;
import java.io.IOException;

/** Moves a file, copying it where a rename cannot cross file systems. */
public class FileMover {
	public void moveFile(String src, String dst, ProgressDialog progressDialog) throws IOException {
		File from = new File(src);
		File to = new File(dst);
		if (to.getCanonicalPath().equals(from.getCanonicalPath())) {
			return;
		}
		to.delete();
		if (!from.renameTo(to)) {
			new FileCopier().copyFile(src, dst);
			from.delete();
		}
	}
}
