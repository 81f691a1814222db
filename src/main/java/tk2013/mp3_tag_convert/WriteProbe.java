package tk2013.mp3_tag_convert;

import java.io.File;
import java.io.IOException;

/** Tells whether a file can be written at the given path, by making and removing it. */
public class WriteProbe {
	public boolean canCreateFile(String path) throws IOException {
		File file = new File(path);
		// createNewFile returns false when the file already exists, so an existing file reports
		// false and is left in place.
		boolean made = file.createNewFile();
		if (made) {
			file.delete();
		}
		return made;
	}
}
