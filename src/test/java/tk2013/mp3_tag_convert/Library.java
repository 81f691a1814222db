package tk2013.mp3_tag_convert;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The device's media library as the start and the tests fill it: the media stand-in and its audio rows. */
public class Library {
    /** Four silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
    public static byte[] audio() {
        // Four frames of 417 bytes each: 144 * 128000 / 44100 = 417.9, rounded down with no
        // padding. Only the 4-byte header at each frame start is set; the rest of each frame stays
        // zero.
        byte[] audio = new byte[4 * 417];
        for (int i = 0; i < audio.length; i += 417) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0x64;
        }
        return audio;
    }

    /** An MP3 with an ID3v2.3 tag of the given frames (id, text, id, text, ...) in ISO-8859-1. */
    public static File mp3(File dir, String name, String... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Frames come in id, text pairs. An odd count throws at frames[i + 1].
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            // The frame size counts the encoding byte too, so "Alpha" gives 6. In v2.3 it is a
            // plain big-endian int. The 7 bytes are 4 size bytes, 2 zero flag bytes and encoding 0
            // (ISO-8859-1).
            int size = text.length + 1;
            body.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
            body.write(text);
        }
        // 64 zero bytes of padding, counted in the tag size.
        body.write(new byte[64]);
        int size = body.size();
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Version 3.0 with no flags. The size excludes the 10-byte header and is syncsafe, 7
            // bits per byte: 200 becomes 0, 0, 1, 72.
            out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F),
                    (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F) });
            body.writeTo(out);
            out.write(audio());
        }
        return file;
    }

    /** Lets the app's AsyncTasks finish, running what they post to the main looper. */
    public static void waitForTasks() throws InterruptedException {
        // There is no early exit: it always waits 100 rounds of 20 ms, about 2 s.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void register() {
        // Serves the "media" authority, so MediaStore URIs reach MediaProviderStandIn.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
    }

    /** Adds a file to the library as the device's scanner would; returns its id. */
    public static String add(Context context, File file) throws IOException {
        // The getters below return what this parse found, so it must come first.
        Mp3TagReader.parseFile(file.getPath(), false);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        // An empty title falls back to the file name.
        values.put(MediaStore.Audio.Media.TITLE, Mp3TagReader.getTitle().equals("") ? file.getName() : Mp3TagReader.getTitle());
        values.put(MediaStore.Audio.Media.ARTIST, Mp3TagReader.getArtist());
        values.put(MediaStore.Audio.Media.ALBUM, Mp3TagReader.getAlbum());
        values.put(MediaStore.Audio.Media.GENRE, Mp3TagReader.getGenre());
        values.put(MediaStore.Audio.Media.YEAR, Mp3TagReader.getYear());
        // The last path segment of the new row's URI is its id.
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment();
    }
}
