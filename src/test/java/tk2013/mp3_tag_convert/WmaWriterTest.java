/*
 * Builds minimal ASF (.wma) files byte by byte, tags each one with AsfTagWriter.writeTaggedFile
 * and checks the raw.mp3 it writes into the temporary folder. The tags are read back through
 * Mp3TagReader, and the layout of the WM/Picture value is checked field by field. The data object
 * must follow the header unchanged, at the offset the header's size field gives. The static
 * helpers build little-endian integers, NUL-terminated UTF-16LE strings and objects made of a
 * 16-byte GUID, an 8-byte size and a body.
 */
package tk2013.mp3_tag_convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WmaWriterTest {
    // ASF object GUIDs as stored in the file
    static final String HEADER = "3026B2758E66CF11A6D900AA0062CE6C";
    static final String FILE_PROPERTIES = "A1DCAB8C47A9CF118EE400C00C205365";
    static final String CONTENT_DESCRIPTION = "3326B2758E66CF11A6D900AA0062CE6C";
    static final String EXTENDED_CONTENT_DESCRIPTION = "40A4D0D207E3D21197F000A0C95EA850";
    static final String DATA = "3626B2758E66CF11A6D900AA0062CE6C";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same data object ends every input file, and write compares the output's tail against it.
     */
    private final byte[] dataObject = object(DATA, "audio packets 0123456789".getBytes(StandardCharsets.US_ASCII));

    @Test
    public void editReadsBackAndKeepsTheAudio() throws Exception {
        byte[] contentDescription = object(CONTENT_DESCRIPTION, concat(le(20, 2), le(22, 2), le(0, 6),
                utf16("Old Title"), utf16("Old Artist")));
        // The extended content description holds a 2-byte count of 2, followed by the two
        // descriptors.
        byte[] extended = object(EXTENDED_CONTENT_DESCRIPTION, concat(le(2, 2),
                descriptor("WM/AlbumTitle", "Album"), descriptor("WM/Genre", "Rock")));
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        byte[] out = write(picture, 4, "", contentDescription, extended);

        // parseFile reads the writer's output, raw.mp3, whatever its name. The getters are static,
        // so they report the file parsed last.
        Mp3TagReader.parseFile(tmp.getRoot() + "/raw.mp3", false);
        assertEquals("Title", Mp3TagReader.getTitle());
        assertEquals("New Artist", Mp3TagReader.getArtist());
        assertEquals("Album", Mp3TagReader.getAlbum());
        // Genre comes back empty although the file held Rock, so the empty value written replaces
        // the old one.
        assertEquals("", Mp3TagReader.getGenre());
        assertEquals(4, (int) Mp3TagReader.getRating());

        // WM/Picture: byte array value of picture type, picture length, MIME type, description, picture
        int at = indexOf(out, utf16("WM/Picture")) + 22;
        // The name WM/Picture is 11 UTF-16 units with its NUL, 22 bytes, so at points at the
        // value's type word. After it come the value length, the picture-type byte and the 4-byte
        // picture length.
        ByteBuffer value = ByteBuffer.wrap(out, at, 32).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, value.getShort());
        int valueLength = value.getShort();
        value.get();
        int pictureLength = value.getInt();
        // The value length counts the picture-type byte, the 4-byte length, the MIME type (22
        // bytes), the empty description (2 bytes) and the picture itself.
        assertEquals(1 + 4 + 22 + 2 + pictureLength, valueLength);
        // The MIME type and the description start 9 bytes in, after 2 + 2 + 1 + 4 bytes of fields,
        // and together take the 24 bytes up to at + 33.
        assertArrayEquals(concat(utf16("image/jpeg"), utf16("")), Arrays.copyOfRange(out, at + 9, at + 33));
        // The 40x30 red bitmap passed in must decode back from the stored picture with width 40.
        assertEquals(40, BitmapFactory.decodeByteArray(out, at + 33, pictureLength).getWidth());
    }

    @Test
    public void missingObjectsAreAddedCountedAndFilled() throws Exception {
        // The input has only the header, the file properties and the data object, yet artist,
        // album and composer read back. The writer must therefore add description objects and
        // raise the header's object count.
        write(null, 0, "Composer");

        Mp3TagReader.parseFile(tmp.getRoot() + "/raw.mp3", false);
        assertEquals("New Artist", Mp3TagReader.getArtist());
        assertEquals("Album", Mp3TagReader.getAlbum());
        assertEquals("Composer", Mp3TagReader.getComposer());
    }

    // writes a .wma with file properties and the given header objects, tags it, checks the data object
    private byte[] write(Bitmap picture, int rating, String composer, byte[]... objects) throws Exception {
        // The header body is the object count (the given objects plus file properties), the two
        // reserved bytes 1 and 2, and then the objects themselves.
        byte[] header = object(HEADER, concat(le(objects.length + 1, 4), new byte[]{1, 2},
                object(FILE_PROPERTIES, new byte[80]), concat(objects)));
        File src = tmp.newFile("song.wma");
        Files.write(src.toPath(), concat(header, dataObject));

        // The writer puts raw.mp3 into the temporary folder passed here, and that file is read
        // back below.
        new AsfTagWriter().writeTaggedFile(null, src.getPath(), 0, "Title", "New Artist", "Album", "", "",
                "", "", picture, null, "", false, tmp.getRoot().getPath(), 0, false, 0,
                "", "", "", composer, rating);

        byte[] out = Files.readAllBytes(new File(tmp.getRoot(), "raw.mp3").toPath());
        // Bytes 16 to 23 of the output are the header object's 64-bit little-endian size, which is
        // also the offset where the data object starts.
        int headerSize = (int) ByteBuffer.wrap(out, 16, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        assertArrayEquals(dataObject, Arrays.copyOfRange(out, headerSize, out.length));
        return out;
    }

    static byte[] descriptor(String name, String value) {
        // The layout is name length, name, value type 0 for a string, value length and value. Both
        // lengths count the bytes of NUL-terminated UTF-16LE text.
        return concat(le(utf16(name).length, 2), utf16(name), le(0, 2), le(utf16(value).length, 2), utf16(value));
    }

    static byte[] object(String guid, byte[] body) {
        byte[] id = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte in the order written, so the GUID constants
            // must already be in file byte order.
            id[i] = (byte) Integer.parseInt(guid.substring(i * 2, i * 2 + 2), 16);
        }
        // The size counts the 16-byte id and the 8-byte size field as well, hence 24 plus the body
        // length.
        return concat(id, le(24 + body.length, 8), body);
    }

    static byte[] utf16(String s) {
        // Appending NUL gives the 2-byte terminator of ASF strings: "ab" becomes 6 bytes.
        return (s + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    static byte[] le(long v, int n) {
        // Keeps the n low-order bytes of the little-endian long, so le(20, 2) is 14 00. A value
        // that needs more than n bytes loses its high bytes.
        return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(), n);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] in, byte[] part) {
        // A linear scan that returns the first match; the test fails when the part is absent.
        for (int i = 0; i + part.length <= in.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}
