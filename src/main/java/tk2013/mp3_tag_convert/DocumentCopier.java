package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

/** Copies a file into a folder of a document tree (the SD card's granted tree). */
public class DocumentCopier {
	public void copyToDocument(DocumentFile folder, String srcPath, String name,
			ProgressDialog progressDialog, Context context) throws IOException {
		// The target is built as a plain file path from the folder URI's path plus name.
		new FileCopier().copyFile(srcPath, new File(folder.getUri().getPath(), name).getPath());
	}
}
