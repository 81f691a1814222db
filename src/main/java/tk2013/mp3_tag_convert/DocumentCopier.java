package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Copies a file into a folder of a document tree (the SD card's granted tree). */
public class DocumentCopier {
	public void copyToDocument(android.support.v4.f.a folder, String srcPath, String name,
			ProgressDialog progressDialog, Context context) throws IOException {
		new FileCopier().copyFile(srcPath, new File(folder.getUri().getPath(), name).getPath());
	}
}
