/*
 * Builds minimal MP4 files byte by byte from nested size-and-type boxes, runs
 * BinaryOutput_m4a.write on them and checks the raw.mp3 it leaves in the app's files directory.
 * box, text, trak and moov put the input together. find walks the output's box tree by path, so
 * the assertions can read fields at fixed offsets from a box it found. The first test reads tags
 * back through Mp3TagReader and then checks the cover art and the untouched audio. The second
 * checks that every stco and co64 entry moves by exactly the amount the moov box grew.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class M4aWriterTest {

    /**
     * Returns a big-endian 4-byte size that counts the 8-byte header, then the type in ISO-8859-1,
     * then the parts back to back; box("mdat", 300 bytes) gives 308 bytes starting 00 00 01 34.
     */
    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body.toByteArray()).array();
    }

    private static byte[] text(String type, String value) {
        // The data box's 8-byte prefix holds 1 in its first word and 0 in its second, ahead of the
        // UTF-8 value, so each item takes 24 header bytes plus its text.
        return box(type, box("data", new byte[]{0, 0, 0, 1, 0, 0, 0, 0}, value.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] trak(String table, byte[] offsets) {
        // Four nested 8-byte headers put the table box 32 bytes into the trak. Its first entry
        // sits at trak + 48, after the table's own header, version word and entry count, which is
        // where the tests read.
        return box("trak", box("mdia", box("minf", box("stbl", box(table, offsets)))));
    }

    static byte[] moov(int chunk) {
        // Version and flags 0, then two entries: chunk and chunk + 100. Every box here has a fixed
        // size, so moov(0) is as long as moov(chunk), which lets a caller size the file before it
        // knows the offset.
        byte[] stco = ByteBuffer.allocate(16).putInt(0).putInt(2).putInt(chunk).putInt(chunk + 100).array();
        byte[] ilst = box("ilst", text("\u00a9nam", "Title"), text("\u00a9ART", "Old Artist"),
                text("\u00a9alb", "Album"), text("gnre", "Rock"), text("\u00a9too", "Encoder"));
        // meta gets 4 flag bytes before its children, which find skips, and hdlr gets a 25-byte
        // zero body.
        return box("moov", trak("stco", stco),
                box("udta", box("meta", new byte[4], box("hdlr", new byte[25]), ilst)));
    }

    /** Offset of the box at the given path, searched in file[from, to); meta skips its 4 flag bytes. */
    private static int find(byte[] file, int from, int to, String... path) {
        // Steps from box to box by each size field. A match on the first path element either ends
        // the search or recurses into that box's content with the rest of the path, bounded by the
        // box's end. Example: a moov at pos 36 with size 400 is searched in [44, 436) for "udta".
        for (int pos = from; pos + 8 <= to; ) {
            int size = ByteBuffer.wrap(file, pos, 4).getInt();
            if (new String(file, pos + 4, 4, StandardCharsets.ISO_8859_1).equals(path[0])) {
                if (path.length == 1) {
                    return pos;
                }
                return find(file, pos + (path[0].equals("meta") ? 12 : 8), pos + size,
                        Arrays.copyOfRange(path, 1, path.length));
            }
            pos += size;
        }
        return -1;
    }

    // Artist changed, album kept, genre removed, a new picture: read back so, audio and chunk offsets intact.
    @Test
    public void writeReadsBackAndKeepsAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        byte[] ftyp = box("ftyp", "M4A \0\0\0\0M4A mp42isom".getBytes(StandardCharsets.ISO_8859_1));
        byte[] audio = new byte[300];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        // The audio starts after ftyp, moov and the 8-byte mdat header; moov(0) serves only to
        // measure moov's fixed length.
        int chunk = ftyp.length + moov(0).length + 8;
        File src = new File(dir, "song.m4a");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(ftyp);
            out.write(moov(chunk));
            out.write(box("mdat", audio));
        }
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);

        // Genre is passed empty and the picture is a 6-by-4 bitmap; the result is read from
        // raw.mp3 in dir.
        new BinaryOutput_m4a().write(null, src.getPath(), 0, "Title", "New Artist", "Album", "", "", "", "",
                picture, null, "", false, dir.getPath(), false, "", "", "", "", 0, context);

        File raw = new File(dir, "raw.mp3");
        Mp3TagReader.parseFile(raw.getPath(), false);
        assertEquals("Title", Mp3TagReader.getTitle());
        assertEquals("New Artist", Mp3TagReader.getArtist());
        assertEquals("Album", Mp3TagReader.getAlbum());
        assertEquals("", Mp3TagReader.getGenre());

        byte[] file = Files.readAllBytes(raw.toPath());
        // No argument carries the encoder item, so finding ©too shows that items the call does not
        // set survive the rewrite.
        assertNotEquals(-1, find(file, 0, file.length, "moov", "udta", "meta", "ilst", "\u00a9too"));
        int covr = find(file, 0, file.length, "moov", "udta", "meta", "ilst", "covr");
        int covrSize = ByteBuffer.wrap(file, covr, 4).getInt();
        // covr+8 is its single data box, whose size must fill covr exactly; the data box's type
        // word at covr+16 must be 13.
        int dataSize = ByteBuffer.wrap(file, covr + 8, 4).getInt();
        assertEquals(covrSize - 8, dataSize);
        assertEquals(13, ByteBuffer.wrap(file, covr + 16, 4).getInt());
        // The image starts 24 bytes in, after covr's header, data's header and the 8-byte prefix,
        // so it is dataSize - 16 bytes long.
        Bitmap read = BitmapFactory.decodeByteArray(file, covr + 24, dataSize - 16);
        assertNotNull(read);
        assertEquals(6, read.getWidth());

        int mdat = find(file, 0, file.length, "mdat");
        assertArrayEquals(audio, Arrays.copyOfRange(file, mdat + 8, file.length));
        int stco = find(file, 0, file.length, "moov", "trak", "mdia", "minf", "stbl", "stco");
        // Both stco entries must point into the new mdat: the first at its payload start and the
        // second 100 bytes later, whatever size the new moov has.
        assertEquals(mdat + 8, ByteBuffer.wrap(file, stco + 16, 4).getInt());
        assertEquals(mdat + 108, ByteBuffer.wrap(file, stco + 20, 4).getInt());
    }

    // moov ahead of mdat grows: every track's chunk offsets shift, 32-bit and 64-bit (past 16 MB, two entries).
    @Test
    public void shiftsChunkOffsetsOfEveryTrack() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // One 32-bit entry of 500; the co64 table holds two 64-bit entries, both above 0x1000000 =
        // 16,777,216.
        byte[] stco = ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(500).array();
        byte[] co64 = ByteBuffer.allocate(24).putInt(0).putInt(2).putLong(0x1000005L).putLong(0x2000000L).array();
        byte[] moov = box("moov", trak("stco", stco), trak("co64", co64), trak("stco", stco), trak("co64", co64));
        File src = new File(dir, "tracks.m4a");
        // There is no ftyp: the file is moov followed by a 20-byte mdat, so moov starts at offset
        // 0 both before and after the write, which the shift calculation relies on.
        Files.write(src.toPath(), ByteBuffer.allocate(moov.length + 20).put(moov).put(box("mdat", new byte[12])).array());

        new BinaryOutput_m4a().write(null, src.getPath(), 0, "Title", "", "", "", "", "", "",
                null, null, "", false, dir.getPath(), false, "", "", "", "", 0, null);

        byte[] file = Files.readAllBytes(new File(dir, "raw.mp3").toPath());
        ByteBuffer out = ByteBuffer.wrap(file);
        // This is how much moov grew. For example, a 400-byte output moov over a 300-byte input
        // gives a shift of 100, and each offset must have moved by exactly that.
        int shift = out.getInt(0) - moov.length;
        assertNotEquals(0, shift);
        // Walks the four traks from offset 8 by their size fields. Even ones hold stco and odd
        // ones co64, with entries at trak + 48 as laid out by trak().
        for (int trak = 8, i = 0; i < 4; i++, trak += out.getInt(trak)) {
            if (i % 2 == 0) {
                assertEquals(500 + shift, out.getInt(trak + 48));
            } else {
                assertEquals(0x1000005L + shift, out.getLong(trak + 48));
                assertEquals(0x2000000L + shift, out.getLong(trak + 56));
            }
        }
    }
}
