/*
 * Copies an MP4-style atom stream from input_path to output_path/raw.mp3 and replaces its metadata
 * with the tag values passed in. writeTaggedFile first turns each non-empty value into an item
 * atom through buildDataAtom, buildCoverAtom and buildRatingAtom. It then reads the input one
 * 8-byte atom header at a time: mdat and other atoms are streamed through in chunks, while moov is
 * read whole and rebuilt with a new udta/meta/ilst subtree. findStcoOffset then finds each
 * chunk-offset table in the rebuilt moov so its entries can be shifted by the change in moov
 * length. Every size field is written as four big-endian bytes.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * The class keeps no fields, so every method depends only on its arguments; writeTaggedFile is the
 * entry point and the other public builders return finished byte arrays that it concatenates.
 */
public class Mp4TagWriter {

    /**
     * Builds the new item list first, then walks the input atoms in file order, so atoms before
     * moov are copied before moov is rebuilt and mdat_flag tells whether mdat was already passed.
     * Art is written only when cover is non-null; a supplied cover_byte is used instead of
     * encoding cover. progress may be null. Any Throwable, checked or not, leaves through rethrow
     * with its type unchanged.
     */
    public void writeTaggedFile(ProgressDialog progress, String input_path, int headSize, String title, String artist, String album, String albumArtist, String genre, String inputYear, String trackNumber, Bitmap cover,
                                byte[] cover_byte, String inputLyric, boolean deletePicture, String output_path, boolean keepOriginalArt, String rt_title, String rt_artist, String rt_album, String maker, int inputRating) throws IOException {

        // Declared outside the try blocks so the finally at the end can close both streams after a
        // failure anywhere in between.
        FileInputStream fis;
        FileOutputStream fos;

        try {
            fis = new FileInputStream(input_path);

            // Taken before anything is read, so it reflects the whole input as available() reports
            // it; it is used only as the denominator of the progress percentage during the mdat
            // copy.
            double mp4_size = fis.available();

            // One atom header per read: bytes 0-3 are the size field and bytes 4-7 the type name;
            // the same array is written back unchanged for atoms that are copied through.
            byte[] buf = new byte[8];

            int offset = 0;
            // Rebuilt bodies of moov, its udta and the meta inside it, each without its own 8-byte
            // header; they stay null until a moov atom has been processed.
            byte[] moov_body = null;
            byte[] udta_body = null;
            byte[] meta_body = null;

            // Encoding happens only when no ready bytes were passed, at JPEG quality 100;
            // afterwards cover_byte is non-null whenever cover is, which buildCoverAtom and
            // buildPictureFrame both need.
            if (cover != null && cover_byte == null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                cover.compress(Bitmap.CompressFormat.JPEG, 100, bo);
                cover_byte = bo.toByteArray();
            }

            File directory = new File(output_path + "/");

            // Any exception from mkdirs is swallowed; if the directory still does not exist,
            // opening the FileOutputStream below fails and that error is what the caller sees.
            if (directory.exists() != true) {
                try {
                    directory.mkdirs();
                } catch (Exception e) {

                }
            }

            // The output file name is fixed, so each call overwrites raw.mp3 in output_path.
            try {
                fos = new FileOutputStream(output_path + "/raw.mp3");
            } catch (IOException e) {
                // The input has to be closed here because the finally that closes both streams is
                // entered only after fos has been assigned.
                fis.close();
                throw e;
            }
            try {

                /* Build Atoms */
                int ilst_len = 0;
                // Each item atom is built first and its length added to ilst_len, so the ilst
                // buffer can be allocated at the exact size; every atom counted must also be put
                // into that buffer, since a put beyond capacity throws BufferOverflowException and
                // a shortfall leaves zero bytes at the end.
                byte[] title_atom = null;
                byte[] artist_atom = null;
                byte[] album_atom = null;
                byte[] albumArtist_atom = null;

                byte[] genre_atom = null;
                byte[] year_atom = null;
                byte[] track_atom = null;
                byte[] cover_atom = null;
                byte[] lyric_atom = null;

                byte[] rt_title_atom = null;
                byte[] rt_artist_atom = null;
                byte[] rt_album_atom = null;
                byte[] maker_atom = null;
                byte[] rating_atom = null;

                // Text tags are included only when non-null and non-empty; buildDataAtom strips
                // newlines from them and wraps them in the item header.
                if (title != null && !title.equals("")) {
                    title_atom = buildDataAtom("title", title);
                    ilst_len += title_atom.length;
                }

                if (artist != null && !artist.equals("")) {
                    artist_atom = buildDataAtom("artist", artist);
                    ilst_len += artist_atom.length;
                }

                if (album != null && !album.equals("")) {
                    album_atom = buildDataAtom("album", album);
                    ilst_len += album_atom.length;
                }

                if (albumArtist != null && !albumArtist.equals("")) {
                    albumArtist_atom = buildDataAtom("album_art", albumArtist);
                    ilst_len += albumArtist_atom.length;
                }

                // A non-empty genre becomes an item atom; null or empty leaves genre_atom null, so
                // nothing is counted or written for it.
                if (genre != null && genre.length() > 0) {
                    genre_atom = buildDataAtom("genre", genre);
                    ilst_len += genre_atom.length;
                } else if (genre == null || genre.equals("")) {
                    genre_atom = null;
                } else {
                    genre_atom = buildDataAtom("genre", "none");
                    ilst_len += genre_atom.length;
                }

                // The year keeps only the ASCII digits, in order, then the first four of them:
                // "2015-03-01" becomes "20150301" and then "2015", "'99" becomes "99", and input
                // with no digits becomes null, so no year item is built.
                if (inputYear != null) {
                    String year = "";
                    for (int j = 0; j < inputYear.length(); j++) {
                        String a = inputYear.substring(j, j + 1);
                        if (a.equals("0") || a.equals("1") || a.equals("2") || a.equals("3") || a.equals("4") || a.equals("5") || a.equals("6") || a.equals("7") || a.equals("8") || a.equals("9")) {
                            year += a;
                        }
                    }
                    if (year.length() > 4) {
                        inputYear = year.substring(0, 4);
                    } else {
                        inputYear = year;
                    }

                    if (inputYear.length() == 0) {
                        inputYear = null;
                    }
                }

                if (inputYear != null && !inputYear.equals("")) {
                    year_atom = buildDataAtom("year", inputYear);
                    ilst_len += year_atom.length;
                }

                // Only digits and '/' survive, so "07/12" stays "07/12" and "Track 3 of 9" becomes
                // "39"; the filtered text replaces trackNumber so the ID3 branch later sees the
                // same value, and text with nothing left sets trackNumber to null.
                if (trackNumber != null && !trackNumber.equals("")) {
                    DebugLog.log(trackNumber);

                    String track = "";
                    for (int j = 0; j < trackNumber.length(); j++) {
                        String a = trackNumber.substring(j, j + 1);
                        if (a.equals("0") || a.equals("1") || a.equals("2") || a.equals("3") || a.equals("4") || a.equals("5") || a.equals("6") || a.equals("7") || a.equals("8") || a.equals("9") || a.equals("/")) {
                            track += a;
                        }
                    }

                    DebugLog.log(track);

                    if (track.length() > 0) {
                        DebugLog.log(track);
                        // The item goes in under the key that buildDataAtom treats as a number
                        // pair split on '/', not under its "track" key.
                        track_atom = buildDataAtom("", track);
                        ilst_len += track_atom.length;
                        trackNumber = track;
                    } else {
                        DebugLog.log(track);
                        trackNumber = null;
                    }
                }

                // These extra text items and maker are handled like title: skipped when null or
                // empty, otherwise counted in ilst_len and put after the lyric.
                if (rt_title != null && !rt_title.equals("")) {
                    rt_title_atom = buildDataAtom("title_r", rt_title);
                    ilst_len += rt_title_atom.length;
                }

                if (rt_artist != null && !rt_artist.equals("")) {
                    rt_artist_atom = buildDataAtom("artist_r", rt_artist);
                    ilst_len += rt_artist_atom.length;
                }

                if (rt_album != null && !rt_album.equals("")) {
                    rt_album_atom = buildDataAtom("album_r", rt_album);
                    ilst_len += rt_album_atom.length;
                }

                if (maker != null && !maker.equals("")) {
                    maker_atom = buildDataAtom("make", maker);
                    ilst_len += maker_atom.length;
                }

                // The rating atom is built for any positive value but is neither counted in
                // ilst_len nor put into the ilst buffer; it is appended to the rebuilt udta body
                // instead.
                if (inputRating > 0) {
                    rating_atom = buildRatingAtom(inputRating);
                }

                DebugLog.log("");

                // A new cover item is built only when the picture is not being deleted, cover is
                // non-null and keepOriginalArt is false; with keepOriginalArt set, no new art is
                // built and the filter on old items lets the existing art item through.
                if (!deletePicture && cover != null) {
                    if (keepOriginalArt == false) {
                        cover_atom = buildCoverAtom(cover_byte);
                        ilst_len += cover_atom.length;
                    }
                }

                DebugLog.log("");

                // The literal "none" counts as no lyric, so no lyric item is built for it.
                if (inputLyric != null && inputLyric.length() > 0 && !inputLyric.equals("none") && !inputLyric.equals("")) {
                    lyric_atom = buildDataAtom("lyric", inputLyric);
                    ilst_len += lyric_atom.length;
                }

                // Items are laid out in a fixed order: title through track, then cover and lyric,
                // then the extra text items and maker. That is the order they take in the written
                // file, and items kept from the input follow all of them.
                ByteBuffer bb_ilst = ByteBuffer.allocate(ilst_len);

                DebugLog.log("");
                if (title_atom != null) {
                    bb_ilst.put(title_atom);
                }
                if (artist_atom != null) {
                    bb_ilst.put(artist_atom);
                }
                if (album_atom != null) {
                    bb_ilst.put(album_atom);
                }
                if (albumArtist_atom != null) {
                    bb_ilst.put(albumArtist_atom);
                }
                if (genre_atom != null) {
                    bb_ilst.put(genre_atom);
                }
                if (year_atom != null) {
                    bb_ilst.put(year_atom);
                }
                if (track_atom != null) {
                    if (!trackNumber.equals("")) {
                        bb_ilst.put(track_atom);
                    }
                }

                DebugLog.log("");

                // These tests repeat the ones under which cover_atom and lyric_atom were built,
                // which keeps both non-null here; changing one test without the other makes put
                // receive null and throw.
                if (!deletePicture && cover != null) {
                    if (keepOriginalArt == false) {
                        bb_ilst.put(cover_atom);
                    }
                }

                if (inputLyric != null && inputLyric.length() > 0 && !inputLyric.equals("none") && !inputLyric.equals("")) {
                    bb_ilst.put(lyric_atom);
                }

                if (rt_title_atom != null) {
                    bb_ilst.put(rt_title_atom);
                }
                if (rt_artist_atom != null) {
                    bb_ilst.put(rt_artist_atom);
                }
                if (rt_album_atom != null) {
                    bb_ilst.put(rt_album_atom);
                }
                if (maker_atom != null) {
                    bb_ilst.put(maker_atom);
                }

                DebugLog.log("");
                // array() returns the whole backing array, which is exactly ilst_len long because
                // the buffer was sized to the sum of the atoms put into it.
                byte[] ilst_atom = bb_ilst.array();

                // mdat_flag records whether mdat was already copied, which decides the
                // chunk-offset shift. udta_flag, meta_flag and ilst_flag record which levels of
                // the existing tree were found, so the missing ones can be created. last_atom ends
                // the walk after an atom whose size field is zero. None of them is reset inside
                // the loop.
                boolean mdat_flag = false;
                boolean udta_flag = false;
                boolean meta_flag = false;
                boolean ilst_flag = false;
                boolean last_atom = false;
                // Each round of the loop reads the next 8-byte header before testing last_atom, so
                // the walk ends at end of stream or on the round after a zero-size atom.
                DebugLog.log("");

                /* Search Atoms in mp4 */
                while (fis.read(buf) != -1 && !last_atom) {
                    DebugLog.log("");
                    int size = 0;
                    size = (int) buf[0] * 256 * 256 * 256 + (int) buf[1] * 256 * 256 + (int) buf[2] * 256 + (int) buf[3];
                    String type = "";
                    // The type name is decoded with the platform default charset and compared
                    // against plain ASCII names below.
                    byte[] name = Arrays.copyOfRange(buf, 4, 8);
                    type = new String(name);

                    String hex1, hex2, hex3, hex4, hex;

                    // Each size byte is formatted to text and the four pieces are concatenated, so
                    // sizes are parsed from a string rather than assembled by shifting; the same
                    // pattern reads every size field in this class.
                    hex1 = String.format("", buf[0]);
                    hex2 = String.format("", buf[1]);
                    hex3 = String.format("", buf[2]);
                    hex4 = String.format("", buf[3]);
                    hex = hex1 + hex2 + hex3 + hex4;

                    long int_hex = Long.parseLong(hex, 16);

                    if (int_hex > 0x7FFFFFFF) {
                    }

                    // This parse replaces the value computed from the signed bytes above;
                    // Integer.parseInt throws NumberFormatException when the text is not a base-16
                    // int, and that exception leaves through the outer catch.
                    size = Integer.parseInt(hex, 16);

                    // an atom of size 0 is the last one in the file
                    if (size == 0) {
                        last_atom = true;
                    }

                    DebugLog.log(String.valueOf(size));

                    // The whole moov body, size minus the 8 header bytes, is read into memory; its
                    // children are then walked in order and each one is rebuilt, skipped or copied
                    // into new_moov.
                    if (type.equals("moov")) {
                        offset += size;
                        // Rejects a body that is negative or longer than the bytes still
                        // available: a size field of 4 gives -4 and throws IOException before any
                        // array is allocated.
                        checkAtomSize(size - 8, 0, fis.available());
                        byte[] moov_buf = new byte[size - 8];

                        fis.read(moov_buf);

                        // These accumulators start from the results of an earlier moov, which are
                        // null for the first one; new_moov collects moov children, and new_udta
                        // and new_meta collect the rebuilt udta and meta bodies.
                        byte[] new_moov = moov_body;
                        byte[] new_meta = meta_body;
                        byte[] new_udta = udta_body;

                        // moov_buf starts right after the moov header, so child offsets here are
                        // relative to the body.
                        int offset_moov = 0;
                        while (offset_moov < size - 8) {
                            DebugLog.log("");
                            String moov_type = "";
                            // Each child has the same header layout as a top-level atom: size in
                            // its first four bytes, type in the next four.
                            byte[] moov_name = Arrays.copyOfRange(moov_buf, offset_moov + 4, offset_moov + 8);
                            moov_type = new String(moov_name);

                            String moov_hex1, moov_hex2, moov_hex3, moov_hex4, moov_hex;

                            moov_hex1 = String.format("", moov_buf[offset_moov]);
                            moov_hex2 = String.format("", moov_buf[offset_moov + 1]);
                            moov_hex3 = String.format("", moov_buf[offset_moov + 2]);
                            moov_hex4 = String.format("", moov_buf[offset_moov + 3]);
                            moov_hex = moov_hex1 + moov_hex2 + moov_hex3 + moov_hex4;

                            int moov_size = Integer.parseInt(moov_hex, 16);
                            // A child must fit in what remains of the body: with a body of 1000
                            // bytes, a child of 200 at offset 900 needs 200 <= 100 and throws.
                            checkAtomSize(moov_size, offset_moov, size - 8);
                            DebugLog.log(moov_type);

                            // The step normally equals the child's size; only the zero-size branch
                            // replaces it.
                            int moov_step = moov_size;

                            /* Rebuild udta with the new ilst atom */
                            if (moov_type.equals("")) {
                                // udta_buf_bak collects the rebuilt udta body and meta_buf the
                                // rebuilt meta body; both start from values carried over from
                                // earlier rounds.
                                byte[] udta_buf_bak = new_udta;
                                byte[] meta_buf = new_meta;
                                // Starts at 8 to skip the udta header; every index below adds
                                // offset_moov because moov_buf holds the whole moov body.
                                int offset_udta = 8;
                                while (offset_udta < moov_size - 8) {
                                    String udta_type = "";
                                    byte[] udta_name = Arrays.copyOfRange(moov_buf, offset_moov + offset_udta + 4, offset_moov + offset_udta + 8);
                                    udta_type = new String(udta_name);

                                    String udta_hex1, udta_hex2, udta_hex3, udta_hex4, udta_hex;

                                    udta_hex1 = String.format("", moov_buf[offset_moov + offset_udta]);
                                    udta_hex2 = String.format("", moov_buf[offset_moov + offset_udta + 1]);
                                    udta_hex3 = String.format("", moov_buf[offset_moov + offset_udta + 2]);
                                    udta_hex4 = String.format("", moov_buf[offset_moov + offset_udta + 3]);
                                    udta_hex = udta_hex1 + udta_hex2 + udta_hex3 + udta_hex4;

                                    int udta_size = Integer.parseInt(udta_hex, 16);
                                    // The child must end within the udta atom being walked, whose
                                    // size is moov_size.
                                    checkAtomSize(udta_size, offset_udta, moov_size);
                                    DebugLog.log(udta_type);

                                    int udta_step = udta_size;

                                    if (udta_type.equals("meta")) {
                                        // Starts at 12: the meta header's 8 bytes plus the four
                                        // bytes after its type, the same four zero bytes that are
                                        // written after the type whenever a meta atom is rebuilt
                                        // here.
                                        int offset_meta = 12;
                                        while (offset_meta < udta_size - 8) {
                                            String meta_type = "";
                                            byte[] meta_name = Arrays.copyOfRange(moov_buf, offset_moov + offset_udta + offset_meta + 4, offset_moov + offset_udta + offset_meta + 8);
                                            meta_type = new String(meta_name);

                                            String meta_hex1, meta_hex2, meta_hex3, meta_hex4, meta_hex;

                                            meta_hex1 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta]);
                                            meta_hex2 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + 1]);
                                            meta_hex3 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + 2]);
                                            meta_hex4 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + 3]);
                                            meta_hex = meta_hex1 + meta_hex2 + meta_hex3 + meta_hex4;

                                            int meta_size = Integer.parseInt(meta_hex, 16);
                                            checkAtomSize(meta_size, offset_meta, udta_size);
                                            DebugLog.log(meta_type);

                                            int meta_step = meta_size;

                                            if (meta_type.equals("ilst")) {
                                                // The new ilst body begins with a copy of the
                                                // freshly built items; items kept from the input are
                                                // appended after them.
                                                ByteBuffer bb_new_ilst = ByteBuffer.allocate(ilst_len);
                                                bb_new_ilst.put(ilst_atom);
                                                byte[] new_ilst_atom = bb_new_ilst.array();

                                                // Starts at 8 to skip the old ilst header.
                                                int offset_ilst = 8;

                                                while (offset_ilst < meta_size - 8) {
                                                    String ilst_type = "";
                                                    // ilst_type takes type bytes 1 to 3 as text and
                                                    // ilst_type_2 the formatted first type byte, so the
                                                    // filter can match the first byte apart from the
                                                    // rest.
                                                    byte[] ilst_name = Arrays.copyOfRange(moov_buf, offset_moov + offset_udta + offset_meta + offset_ilst + 5, offset_moov + offset_udta + offset_meta + offset_ilst + 8);
                                                    ilst_type = new String(ilst_name);
                                                    String ilst_type_2 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + 4]);

                                                    DebugLog.log(ilst_type);

                                                    String ilst_hex1, ilst_hex2, ilst_hex3, ilst_hex4, ilst_hex;

                                                    ilst_hex1 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst]);
                                                    ilst_hex2 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + 1]);
                                                    ilst_hex3 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + 2]);
                                                    ilst_hex4 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + 3]);
                                                    ilst_hex = ilst_hex1 + ilst_hex2 + ilst_hex3 + ilst_hex4;

                                                    int ilst_size = Integer.parseInt(ilst_hex, 16);
                                                    // An old item must end within the old ilst, whose
                                                    // size is meta_size. It then passes the filter only
                                                    // if it matches none of the listed first-byte and
                                                    // remaining-name pairs. In the clause that includes
                                                    // keepOriginalArt, a match still passes when that
                                                    // flag is set, and the same flag stops a new cover
                                                    // item from being built.
                                                    checkAtomSize(ilst_size, offset_ilst, meta_size);

                                                    // existing items are kept unless a new value replaces them
                                                    if ((!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("gen") && !ilst_type.equals("GEN"))
                                                            && (!ilst_type_2.equals("47") && !ilst_type_2.equals("67") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("54") && !ilst_type_2.equals("74") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("43") && !ilst_type_2.equals("63") || !ilst_type.equals("") && !ilst_type.equals("") || keepOriginalArt)
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("day") && !ilst_type.equals("DAY"))
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("61") && !ilst_type_2.equals("41") || !ilst_type.equals("") && !ilst_type.equals(""))
                                                            && (!ilst_type_2.equals("73") && !ilst_type_2.equals("53") || !ilst_type.equalsIgnoreCase(""))
                                                            && (!ilst_type_2.equals("73") && !ilst_type_2.equals("53") || !ilst_type.equalsIgnoreCase(""))
                                                            && (!ilst_type_2.equals("73") && !ilst_type_2.equals("53") || !ilst_type.equalsIgnoreCase(""))
                                                            && (!ilst_type_2.equals("") && !ilst_type_2.equals("") || !ilst_type.equalsIgnoreCase(""))
                                                            && (!ilst_type_2.equals("58") && !ilst_type_2.equals("78") || !ilst_type.equalsIgnoreCase(""))
                                                            && (!ilst_type_2.equals("00") || !ilst_type.equals("000"))
                                                            && (!ilst_type_2.equals("00") || !ilst_type.equals(""))) {
                                                        // When the size text is all zeros the bytes are
                                                        // treated as padding. padding counts the following
                                                        // bytes whose formatted text is "00". The loop then
                                                        // tests four positions near the end of that run for
                                                        // a size value whose repeated sums land one byte
                                                        // short of the ilst end. ilst_size is replaced only
                                                        // when one position matches; otherwise it keeps the
                                                        // parsed value.
                                                        if (ilst_hex.equals("00000000")) {
                                                            int padding = 1;
                                                            while (String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + 3 + padding]).toString().equals("00")) {
                                                                padding++;
                                                            }

                                                            for (int pnum = 0; pnum < 4; pnum++) {
                                                                int offset_tmp = 0;
                                                                do {
                                                                    String hex_b1 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + padding - pnum + 3]);
                                                                    String hex_b2 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + padding - pnum + 4]);
                                                                    String hex_b3 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + padding - pnum + 5]);
                                                                    String hex_b4 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + offset_ilst + padding - pnum + 6]);

                                                                    String hex_size = hex_b1 + hex_b2 + hex_b3 + hex_b4;

                                                                    offset_tmp += Integer.parseInt(hex_size, 16);

                                                                    if (offset_ilst + offset_tmp + 1 == meta_size - 8) {
                                                                        ilst_size = padding + 4 - pnum;
                                                                    }
                                                                }
                                                                while (offset_ilst + offset_tmp + 1 < meta_size - 8);
                                                            }
                                                        } else {
                                                            // A kept item is copied whole, header included, and
                                                            // appended to the growing ilst body through a newly
                                                            // allocated larger buffer.
                                                            ByteBuffer bb_tmp;
                                                            if (new_ilst_atom != null) {
                                                                bb_tmp = ByteBuffer.allocate(new_ilst_atom.length + ilst_size);
                                                                bb_tmp.put(new_ilst_atom);
                                                            } else {
                                                                bb_tmp = ByteBuffer.allocate(ilst_size);
                                                            }
                                                            bb_tmp.put(Arrays.copyOfRange(moov_buf, offset_moov + offset_udta + offset_meta + offset_ilst, offset_moov + offset_udta + offset_meta + offset_ilst + ilst_size));
                                                            new_ilst_atom = bb_tmp.array();
                                                        }
                                                    }

                                                    offset_ilst += ilst_size;
                                                }

                                                // The finished ilst gets an 8-byte header and is
                                                // appended to meta_buf, which already holds the meta
                                                // children that came before it, so ilst keeps its
                                                // position in the input.
                                                ByteBuffer bb_tmp;
                                                if (meta_buf != null) {
                                                    bb_tmp = ByteBuffer.allocate(meta_buf.length + 8 + new_ilst_atom.length);
                                                    bb_tmp.put(meta_buf);
                                                } else {
                                                    bb_tmp = ByteBuffer.allocate(new_ilst_atom.length + 8);
                                                }

                                                // The size is split into big-endian bytes by integer
                                                // division: a body of 292 bytes gives 300, which
                                                // yields 0, 0, 1 and 44 since 300 = 1*256 + 44;
                                                // Math.floor changes nothing because int division
                                                // already truncates these non-negative values.
                                                int header_size_1 = (int) Math.floor((8 + new_ilst_atom.length) / 0x1000000);
                                                int header_size_2 = (int) Math.floor((8 + new_ilst_atom.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                                                int header_size_3 = (int) Math.floor((8 + new_ilst_atom.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                                                int header_size_4 = (8 + new_ilst_atom.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;
                                                byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                                                // In this branch meta_type equals "ilst", so the
                                                // header keeps the name read from the input.
                                                byte[] type_atom = meta_type.getBytes();

                                                bb_tmp.put(ls_head);
                                                bb_tmp.put(type_atom);
                                                bb_tmp.put(new_ilst_atom);

                                                meta_buf = bb_tmp.array();
                                                // Recorded so the code after the meta loop does not
                                                // add a second ilst.
                                                ilst_flag = true;
                                            } else if (meta_type.equals("Xtra")) {
                                                // Xtra atoms are dropped
                                            } else if (meta_hex.equals("00000000")) {
                                                int padding = 1;
                                                while (String.format("", moov_buf[offset_moov + offset_udta + offset_meta + 3 + padding]).toString().equals("00")) {
                                                    padding++;
                                                }
                                                for (int pnum = 0; pnum < 4; pnum++) {
                                                    int offset_tmp = 0;
                                                    do {
                                                        String hex_b1 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + padding - pnum + 3]);
                                                        String hex_b2 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + padding - pnum + 4]);
                                                        String hex_b3 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + padding - pnum + 5]);
                                                        String hex_b4 = String.format("", moov_buf[offset_moov + offset_udta + offset_meta + padding - pnum + 6]);

                                                        String hex_size = hex_b1 + hex_b2 + hex_b3 + hex_b4;

                                                        offset_tmp += Integer.parseInt(hex_size, 16);

                                                        if (offset_meta + offset_tmp + 1 == udta_size - 8) {
                                                            meta_step = padding + 4 - pnum;
                                                        }
                                                    }
                                                    while (offset_meta + offset_tmp + 1 < udta_size - 8);
                                                }
                                            } else {
                                                // Any other meta child is copied unchanged after the
                                                // ones already collected.
                                                DebugLog.log(meta_type);

                                                ByteBuffer bb_1;
                                                if (meta_buf != null) {
                                                    bb_1 = ByteBuffer.allocate(meta_buf.length + meta_size);
                                                    bb_1.put(meta_buf);
                                                } else {
                                                    bb_1 = ByteBuffer.allocate(meta_size);
                                                }
                                                bb_1.put(Arrays.copyOfRange(moov_buf, offset_moov + offset_udta + offset_meta, offset_moov + offset_udta + offset_meta + meta_size));
                                                meta_buf = bb_1.array();
                                            }
                                            // meta_step differs from meta_size only for padding.
                                            offset_meta += meta_step;
                                        }

                                        // This meta had no ilst, so one that holds just the new
                                        // items is appended after its other children.
                                        if (ilst_flag == false) {
                                            ByteBuffer new_ilst_box = ByteBuffer.allocate(ilst_len);
                                            new_ilst_box.put(ilst_atom);
                                            byte[] new_ilst_atom = new_ilst_box.array();

                                            ByteBuffer bb_tmp;
                                            if (meta_buf != null) {
                                                bb_tmp = ByteBuffer.allocate(meta_buf.length + 8 + new_ilst_atom.length);
                                                bb_tmp.put(meta_buf);
                                            } else {
                                                bb_tmp = ByteBuffer.allocate(new_ilst_atom.length + 8);
                                            }

                                            int header_size_1 = (int) Math.floor((8 + new_ilst_atom.length) / 0x1000000);
                                            int header_size_2 = (int) Math.floor((8 + new_ilst_atom.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                                            int header_size_3 = (int) Math.floor((8 + new_ilst_atom.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                                            int header_size_4 = (8 + new_ilst_atom.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;
                                            byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                                            byte[] type_atom = "ilst".getBytes();

                                            bb_tmp.put(ls_head);
                                            bb_tmp.put(type_atom);
                                            bb_tmp.put(new_ilst_atom);

                                            meta_buf = bb_tmp.array();
                                        }

                                        {
                                            // The rebuilt meta is appended to the udta body after
                                            // earlier udta children; its size value counts 8
                                            // header bytes, the four zero bytes after the type,
                                            // and the body.
                                            ByteBuffer bb_tmp;
                                            if (udta_buf_bak != null) {
                                                bb_tmp = ByteBuffer.allocate(udta_buf_bak.length + 8 + 4 + meta_buf.length);
                                                bb_tmp.put(udta_buf_bak);
                                            } else {
                                                bb_tmp = ByteBuffer.allocate(meta_buf.length + 12);
                                            }

                                            int header_size_1 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x1000000);
                                            int header_size_2 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                                            int header_size_3 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;

                                            byte[] ls_head = {};
                                            byte[] type_atom = udta_type.getBytes();
                                            byte[] zero_align = {0x00, 0x00, 0x00, 0x00};

                                            bb_tmp.put(ls_head);
                                            bb_tmp.put(type_atom);
                                            bb_tmp.put(zero_align);
                                            bb_tmp.put(meta_buf);

                                            udta_buf_bak = bb_tmp.array();
                                        }

                                        // Recorded so no second meta is created after the udta
                                        // loop.
                                        meta_flag = true;
                                    } else if (udta_type.equals("Xtra")) {
                                        // Xtra atoms are dropped
                                    } else if (udta_hex.equals("00000000")) {
                                        // Zero-size udta children are handled like zero-size ilst
                                        // items: udta_step changes only when one of the four
                                        // candidate positions passes the end test.
                                        int padding = 1;
                                        while (String.format("", moov_buf[offset_moov + offset_udta + 3 + padding]).toString().equals("00")) {
                                            padding++;
                                        }

                                        for (int pnum = 0; pnum < 4; pnum++) {
                                            int offset_tmp = 0;
                                            do {
                                                offset_tmp += Integer.parseInt(String.format("", moov_buf[offset_moov + offset_udta + padding - pnum + 3]) + String.format("", moov_buf[offset_moov + offset_udta + padding - pnum + 4]) + String.format("", moov_buf[offset_moov + offset_udta + padding - pnum + 5]) + String.format("", moov_buf[offset_moov + offset_udta + padding - pnum + 6]), 16);
                                                if (offset_udta + offset_tmp + 1 == moov_size - 8) {
                                                    udta_step = padding + 4 - pnum;
                                                }
                                            }
                                            while (offset_udta + offset_tmp + 1 < moov_size - 8);
                                        }
                                    } else {
                                        // Any other udta child is copied unchanged, keeping input
                                        // order.
                                        ByteBuffer bb_1;
                                        if (udta_buf_bak != null) {
                                            bb_1 = ByteBuffer.allocate(udta_buf_bak.length + udta_size);
                                            bb_1.put(udta_buf_bak);
                                        } else {
                                            bb_1 = ByteBuffer.allocate(udta_size);
                                        }
                                        bb_1.put(Arrays.copyOfRange(moov_buf, offset_moov + offset_udta, offset_moov + offset_udta + udta_size));
                                        udta_buf_bak = bb_1.array();
                                    }

                                    offset_udta += udta_step;
                                }

                                // This udta had no meta, so a new ilst is built and wrapped in a
                                // meta whose size counts 12 header bytes plus the ilst;
                                // udta_buf_bak is then set to that meta atom.
                                if (meta_flag == false) {
                                    ByteBuffer new_ilst_box = ByteBuffer.allocate(ilst_len);
                                    new_ilst_box.put(ilst_atom);
                                    byte[] new_ilst_atom = new_ilst_box.array();

                                    ByteBuffer bb_tmp;
                                    if (meta_buf != null) {
                                        bb_tmp = ByteBuffer.allocate(meta_buf.length + 8 + new_ilst_atom.length);
                                        bb_tmp.put(meta_buf);
                                    } else {
                                        bb_tmp = ByteBuffer.allocate(new_ilst_atom.length + 8);
                                    }

                                    int header_size_1 = (int) Math.floor((8 + new_ilst_atom.length) / 0x1000000);
                                    int header_size_2 = (int) Math.floor((8 + new_ilst_atom.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                                    int header_size_3 = (int) Math.floor((8 + new_ilst_atom.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                                    int header_size_4 = (8 + new_ilst_atom.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;
                                    byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                                    byte[] type_atom = "ilst".getBytes();

                                    bb_tmp.put(ls_head);
                                    bb_tmp.put(type_atom);
                                    bb_tmp.put(new_ilst_atom);

                                    meta_buf = bb_tmp.array();

                                    ByteBuffer bb_new_meta = ByteBuffer.allocate(meta_buf.length + 12);
                                    int meta_size_1 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x1000000);
                                    int meta_size_2 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x10000) - meta_size_1 * 256 * 256 * 256;
                                    int meta_size_3 = (int) Math.floor((8 + 4 + meta_buf.length) / 0x100) - meta_size_1 * 256 * 256 * 256 - meta_size_2 * 256 * 256;

                                    byte[] meta_head = {};
                                    byte[] meta_type_atom = "meta".getBytes();
                                    byte[] zero_align = {0x00, 0x00, 0x00, 0x00};

                                    bb_new_meta.put(meta_head);
                                    bb_new_meta.put(meta_type_atom);
                                    bb_new_meta.put(zero_align);
                                    bb_new_meta.put(meta_buf);

                                    udta_buf_bak = bb_new_meta.array();
                                }

                                // The rating atom goes straight into the udta body after meta;
                                // meta_buf is then set to it, so new_meta records the rating atom
                                // rather than the meta body.
                                if (rating_atom != null) {
                                    ByteBuffer bb_for_rating;

                                    if (udta_buf_bak != null) {
                                        bb_for_rating = ByteBuffer.allocate(udta_buf_bak.length + rating_atom.length);
                                        bb_for_rating.put(udta_buf_bak);
                                    } else {
                                        bb_for_rating = ByteBuffer.allocate(rating_atom.length);
                                    }
                                    bb_for_rating.put(rating_atom);

                                    udta_buf_bak = bb_for_rating.array();

                                    meta_buf = rating_atom;
                                }

                                // The rebuilt udta gets a header of 8 plus its body length, named
                                // by moov_type, and is appended to the moov children collected so
                                // far, so it keeps its position in moov.
                                ByteBuffer bb_new_udta;
                                if (new_moov != null) {
                                    bb_new_udta = ByteBuffer.allocate(new_moov.length + 8 + udta_buf_bak.length);
                                    bb_new_udta.put(new_moov);
                                } else {
                                    bb_new_udta = ByteBuffer.allocate(udta_buf_bak.length + 8);
                                }

                                int header_size_1 = (int) Math.floor((8 + udta_buf_bak.length) / 0x1000000);
                                int header_size_2 = (int) Math.floor((8 + udta_buf_bak.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                                int header_size_3 = (int) Math.floor((8 + udta_buf_bak.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                                int header_size_4 = (8 + udta_buf_bak.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;

                                byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                                byte[] type_atom = moov_type.getBytes();

                                bb_new_udta.put(ls_head);
                                bb_new_udta.put(type_atom);
                                bb_new_udta.put(udta_buf_bak);

                                new_moov = bb_new_udta.array();

                                // These carry the rebuilt bodies out of the loop; udta_flag stops
                                // the code after the loop from adding another udta.
                                udta_flag = true;
                                new_udta = udta_buf_bak;
                                new_meta = meta_buf;
                            } else if (moov_hex.equals("00000000")) {
                                // Zero-size moov children are stepped over the same way as in udta
                                // and meta: moov_step changes only when one of the four candidate
                                // positions passes the end test.
                                int padding = 1;
                                while (String.format("", moov_buf[offset_moov + 3 + padding]).toString().equals("00")) {
                                    padding++;
                                }

                                for (int pnum = 0; pnum < 4; pnum++) {
                                    int offset_tmp = 0;
                                    do {
                                        offset_tmp += Integer.parseInt(String.format("", moov_buf[offset_moov + padding - pnum + 3]) + String.format("", moov_buf[offset_moov + padding - pnum + 4]) + String.format("", moov_buf[offset_moov + padding - pnum + 5]) + String.format("", moov_buf[offset_moov + padding - pnum + 6]), 16);
                                        if (offset_moov + offset_tmp + 1 == size - 8) {
                                            moov_step = padding + 4 - pnum;
                                        }
                                    }
                                    while (offset_moov + offset_tmp + 1 < size - 8);
                                }
                            } else if (moov_type.equalsIgnoreCase("meta")) {
                                // A moov-level meta is matched case-insensitively; its children
                                // are walked from offset 12 and collected into new_udta, not
                                // new_moov, and each step equals the parsed size because this
                                // level has no padding branch.
                                int offset_meta = 12;
                                while (offset_meta < moov_size - 8) {
                                    String meta_type = "";
                                    byte[] meta_name = Arrays.copyOfRange(moov_buf, offset_moov + offset_meta + 4, offset_moov + offset_meta + 8);
                                    meta_type = new String(meta_name);

                                    String meta_hex1, meta_hex2, meta_hex3, meta_hex4, meta_hex;

                                    meta_hex1 = String.format("", moov_buf[offset_moov + offset_meta]);
                                    meta_hex2 = String.format("", moov_buf[offset_moov + offset_meta + 1]);
                                    meta_hex3 = String.format("", moov_buf[offset_moov + offset_meta + 2]);
                                    meta_hex4 = String.format("", moov_buf[offset_moov + offset_meta + 3]);
                                    meta_hex = meta_hex1 + meta_hex2 + meta_hex3 + meta_hex4;

                                    int meta_size = Integer.parseInt(meta_hex, 16);
                                    checkAtomSize(meta_size, offset_meta, moov_size);
                                    DebugLog.log(meta_hex);
                                    DebugLog.log(meta_type);

                                    // For one child type the child is replaced by an ID3 block
                                    // rebuilt from the tag values; each frame uses encoding 2,
                                    // which buildId3TextFrame and buildLyricFrame write as UTF-8.
                                    if (meta_type.equalsIgnoreCase("")) {
                                        /* Build ID3 tag */
                                        DebugLog.log("");
                                        DebugLog.log("");
                                        byte[] id3_lyric = null;
                                        int id3_len = 0;

                                        byte[] id3_title = null;
                                        if (title != null && !title.equals("")) {
                                            id3_title = buildId3TextFrame("title", title, 2);
                                            id3_len += id3_title.length;
                                        }

                                        byte[] id3_artist = null;
                                        if (artist != null && !artist.equals("")) {
                                            id3_artist = buildId3TextFrame("artist", artist, 2);
                                            id3_len += id3_artist.length;
                                        }

                                        byte[] id3_album = null;
                                        if (album != null && !album.equals("")) {
                                            id3_album = buildId3TextFrame("album", album, 2);
                                            id3_len += id3_album.length;
                                        }

                                        byte[] id3_album_artist = null;
                                        if (albumArtist != null && !albumArtist.equals("")) {
                                            id3_album_artist = buildId3TextFrame("album_art", albumArtist, 2);
                                            id3_len += id3_album_artist.length;
                                        }

                                        byte[] id3_genre = null;
                                        if (genre != null && !genre.equals("")) {
                                            id3_genre = buildId3TextFrame("genre", genre, 2);
                                            id3_len += id3_genre.length;
                                        }

                                        // inputYear was already cut to one to four digits or set
                                        // to null above, so these checks leave it as it is.
                                        if (inputYear != null) {
                                            if (inputYear.length() > 4) {
                                                inputYear = inputYear.substring(0, 4);
                                            }
                                            if (inputYear.length() == 0) {
                                                inputYear = null;
                                            }
                                        }

                                        byte[] id3_year = null;
                                        if (inputYear != null) {
                                            id3_year = buildId3TextFrame("year", inputYear, 2);
                                            id3_len += id3_year.length;
                                        }

                                        byte[] id3_track = null;
                                        if (trackNumber != null && !trackNumber.equals("")) {
                                            id3_track = buildId3TextFrame("track", String.valueOf(trackNumber), 2);
                                            id3_len += id3_track.length;
                                        }

                                        byte[] id3_picture = null;
                                        // Unlike the cover item, the picture frame ignores
                                        // keepOriginalArt and is built whenever the picture is
                                        // kept and cover is non-null.
                                        if (!deletePicture && cover != null) {
                                            id3_picture = buildPictureFrame(cover_byte);
                                            id3_len += id3_picture.length;
                                        }

                                        // length() > 0 already rules out the empty string, so only
                                        // "none" needs its own test here.
                                        if (inputLyric != null && inputLyric.length() > 0 && !inputLyric.equals("none")) {
                                            id3_lyric = buildLyricFrame(inputLyric, 2);
                                            id3_len += id3_lyric.length;
                                        }

                                        // The ID3 body is allocated at exactly id3_len, so each
                                        // frame counted above must be put here under the same
                                        // condition.
                                        ByteBuffer bb_id3 = ByteBuffer.allocate(id3_len);
                                        if (id3_title != null) {
                                            bb_id3.put(id3_title);
                                        }
                                        if (id3_artist != null) {
                                            bb_id3.put(id3_artist);
                                        }
                                        if (id3_album != null) {
                                            bb_id3.put(id3_album);
                                        }
                                        if (id3_album_artist != null) {
                                            bb_id3.put(id3_album_artist);
                                        }
                                        if (id3_genre != null) {
                                            bb_id3.put(id3_genre);
                                        }
                                        if (id3_year != null) {
                                            bb_id3.put(id3_year);
                                        }
                                        if (id3_track != null) {
                                            bb_id3.put(id3_track);
                                        }
                                        if (!deletePicture && cover != null) {
                                            bb_id3.put(id3_picture);
                                        }
                                        if (inputLyric != null && inputLyric.length() > 0 && !inputLyric.equals("none")) {
                                            bb_id3.put(id3_lyric);
                                        }
                                        DebugLog.log("");
                                        byte[] id3_body = bb_id3.array();

                                        // ID3 sizes are stored as four 7-bit groups
                                        String bin = Integer.toBinaryString(id3_body.length);
                                        // Each group holds seven bits, with the low group in
                                        // sync1: a 300-byte body is "100101100", nine binary
                                        // digits, so sync1 = 44 and sync2 = 2, written as 0, 0, 2,
                                        // 44, and 2*128 + 44 = 300. Bodies of 2^28 bytes or more
                                        // match no case and leave all four groups zero.
                                        int sync1 = 0;
                                        int sync2 = 0;
                                        int sync3 = 0;
                                        int sync4 = 0;
                                        if (bin.length() < 8) {
                                            sync1 = Integer.parseInt(bin.substring(0, bin.length()), 2);
                                        }
                                        if (bin.length() >= 8 && bin.length() < 15) {
                                            sync1 = Integer.parseInt(bin.substring(bin.length() - 7, bin.length()), 2);
                                            sync2 = Integer.parseInt(bin.substring(0, bin.length() - 7), 2);
                                        }
                                        if (bin.length() >= 15 && bin.length() < 22) {
                                            sync1 = Integer.parseInt(bin.substring(bin.length() - 7, bin.length()), 2);
                                            sync2 = Integer.parseInt(bin.substring(bin.length() - 14, bin.length() - 7), 2);
                                            sync3 = Integer.parseInt(bin.substring(0, bin.length() - 14), 2);
                                        }
                                        if (bin.length() >= 22 && bin.length() < 29) {
                                            sync1 = Integer.parseInt(bin.substring(bin.length() - 7, bin.length()), 2);
                                            sync2 = Integer.parseInt(bin.substring(bin.length() - 14, bin.length() - 7), 2);
                                            sync3 = Integer.parseInt(bin.substring(bin.length() - 21, bin.length() - 14), 2);
                                            sync4 = Integer.parseInt(bin.substring(0, bin.length() - 21), 2);
                                        }

                                        byte[] id3_head = {};
                                        byte[] id3_size = {(byte) sync4, (byte) sync3, (byte) sync2, (byte) sync1};

                                        // Ten bytes beyond the body are reserved for id3_head and
                                        // id3_size, and the block is appended after whatever
                                        // new_udta already holds.
                                        ByteBuffer bb_tmp;
                                        if (new_udta != null) {
                                            bb_tmp = ByteBuffer.allocate(new_udta.length + 10 + id3_body.length);
                                            bb_tmp.put(new_udta);
                                        } else {
                                            bb_tmp = ByteBuffer.allocate(id3_body.length + 10);
                                        }
                                        bb_tmp.put(id3_head);
                                        bb_tmp.put(id3_size);
                                        bb_tmp.put(id3_body);
                                        new_udta = bb_tmp.array();
                                    } else {
                                        // Other children of the moov-level meta are copied
                                        // unchanged into new_udta.
                                        DebugLog.log("");
                                        ByteBuffer bb_tmp;
                                        if (new_udta != null) {
                                            bb_tmp = ByteBuffer.allocate(new_udta.length + meta_size);
                                            bb_tmp.put(new_udta);
                                        } else {
                                            bb_tmp = ByteBuffer.allocate(meta_size);
                                        }
                                        DebugLog.log("");
                                        bb_tmp.put(Arrays.copyOfRange(moov_buf, offset_moov + offset_meta, offset_moov + offset_meta + meta_size));
                                        new_udta = bb_tmp.array();
                                        DebugLog.log("");
                                    }
                                    offset_meta += meta_size;
                                }
                            } else {
                                // Any other moov child is copied unchanged, so the order of moov's
                                // children is kept.
                                ByteBuffer bb_1;
                                if (new_moov != null) {
                                    bb_1 = ByteBuffer.allocate(new_moov.length + moov_size);
                                    bb_1.put(new_moov);
                                } else {
                                    bb_1 = ByteBuffer.allocate(moov_size);
                                }
                                bb_1.put(Arrays.copyOfRange(moov_buf, offset_moov, offset_moov + moov_size));
                                new_moov = bb_1.array();
                            }

                            // The step is the child's size, or the padding length worked out
                            // above.
                            offset_moov += moov_step;
                        }

                        /* No udta in moov: add one */
                        if (udta_flag == false) {
                            // With no udta in moov, the whole subtree is built from the new items:
                            // ilst is 8 plus ilst_len, meta adds 12, and udta adds 8, so ilst_len
                            // 100 gives sizes 108, 120 and 128. The udta is appended after every
                            // copied moov child.
                            ByteBuffer new_ilst_box = ByteBuffer.allocate(ilst_len);
                            new_ilst_box.put(ilst_atom);
                            byte[] new_ilst_atom = new_ilst_box.array();

                            ByteBuffer bb_tmp;
                            if (new_meta != null) {
                                bb_tmp = ByteBuffer.allocate(new_meta.length + 8 + new_ilst_atom.length);
                                bb_tmp.put(new_meta);
                            } else {
                                bb_tmp = ByteBuffer.allocate(new_ilst_atom.length + 8);
                            }

                            int header_size_1 = (int) Math.floor((8 + new_ilst_atom.length) / 0x1000000);
                            int header_size_2 = (int) Math.floor((8 + new_ilst_atom.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                            int header_size_3 = (int) Math.floor((8 + new_ilst_atom.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                            int header_size_4 = (8 + new_ilst_atom.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;
                            byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                            byte[] type_atom = "ilst".getBytes();

                            bb_tmp.put(ls_head);
                            bb_tmp.put(type_atom);
                            bb_tmp.put(new_ilst_atom);

                            meta_body = bb_tmp.array();

                            ByteBuffer bb_new_meta = ByteBuffer.allocate(meta_body.length + 12);
                            int meta_size_1 = (int) Math.floor((8 + 4 + meta_body.length) / 0x1000000);
                            int meta_size_2 = (int) Math.floor((8 + 4 + meta_body.length) / 0x10000) - meta_size_1 * 256 * 256 * 256;
                            int meta_size_3 = (int) Math.floor((8 + 4 + meta_body.length) / 0x100) - meta_size_1 * 256 * 256 * 256 - meta_size_2 * 256 * 256;

                            byte[] meta_head = {};
                            byte[] meta_type_atom = "meta".getBytes();
                            byte[] zero_align = {0x00, 0x00, 0x00, 0x00};

                            bb_new_meta.put(meta_head);
                            bb_new_meta.put(meta_type_atom);
                            bb_new_meta.put(zero_align);
                            bb_new_meta.put(meta_body);

                            udta_body = bb_new_meta.array();

                            ByteBuffer bb_new_udta;
                            if (new_moov != null) {
                                bb_new_udta = ByteBuffer.allocate(new_moov.length + 8 + udta_body.length);
                                bb_new_udta.put(new_moov);
                            } else {
                                bb_new_udta = ByteBuffer.allocate(udta_body.length + 8);
                            }

                            int udta_size_1 = (int) Math.floor((8 + udta_body.length) / 0x1000000);
                            int udta_size_2 = (int) Math.floor((8 + udta_body.length) / 0x10000) - udta_size_1 * 256 * 256 * 256;
                            int udta_size_3 = (int) Math.floor((8 + udta_body.length) / 0x100) - udta_size_1 * 256 * 256 * 256 - udta_size_2 * 256 * 256;
                            int udta_size_4 = (8 + udta_body.length) - udta_size_1 * 256 * 256 * 256 - udta_size_2 * 256 * 256 - udta_size_3 * 256;
                            byte[] udta_head = {(byte) udta_size_1, (byte) udta_size_2, (byte) udta_size_3, (byte) udta_size_4};
                            byte[] udta_type_atom = "".getBytes();

                            bb_new_udta.put(udta_head);
                            bb_new_udta.put(udta_type_atom);
                            bb_new_udta.put(udta_body);

                            moov_body = bb_new_udta.array();
                        } else {
                            // moov already had a udta, so the rebuilt bodies become the results
                            // that a later moov atom would start from.
                            udta_body = new_udta;
                            meta_body = new_meta;
                            moov_body = new_moov;
                        }

                        {
                            // The rebuilt body gets a header of 8 plus its length, using the type
                            // read from the input, which gives the complete moov that is written
                            // out.
                            ByteBuffer bb_analyze = ByteBuffer.allocate(moov_body.length + 8);

                            int header_size_1 = (int) Math.floor((8 + moov_body.length) / 0x1000000);
                            int header_size_2 = (int) Math.floor((8 + moov_body.length) / 0x10000) - header_size_1 * 256 * 256 * 256;
                            int header_size_3 = (int) Math.floor((8 + moov_body.length) / 0x100) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256;
                            int header_size_4 = (8 + moov_body.length) - header_size_1 * 256 * 256 * 256 - header_size_2 * 256 * 256 - header_size_3 * 256;

                            byte[] ls_head = {(byte) header_size_1, (byte) header_size_2, (byte) header_size_3, (byte) header_size_4};
                            byte[] type_atom = type.getBytes();

                            bb_analyze.put(ls_head);
                            bb_analyze.put(type_atom);
                            bb_analyze.put(moov_body);

                            byte[] moov_atom_2 = bb_analyze.array();

                            // findStcoOffset returns 0 when no table lies beyond the given offset,
                            // which ends the loop; moov_atom_2 starts with the moov header, so a
                            // real table is never at offset 0.
                            int stco_offset = findStcoOffset(moov_atom_2, 0);
                            while (stco_offset != 0) {

                                int co_size_hex1 = Integer.parseInt(String.format("", moov_atom_2[stco_offset]) + String.format("", moov_atom_2[stco_offset + 1]) + String.format("", moov_atom_2[stco_offset + 2]) + String.format("", moov_atom_2[stco_offset + 3]), 16);

                                // chunk offsets move only when moov comes before mdat
                                int firstmdat_shift = 0;
                                // The shift is the new moov length minus the old moov size,
                                // applied only when moov comes before mdat: an old moov of 5000
                                // bytes rebuilt to 5400 moves every chunk offset up by 400.
                                if (mdat_flag == false) {
                                    firstmdat_shift = moov_atom_2.length - size;
                                }

                                // co_atom is the whole table, header included, and co_size_hex1 is
                                // its size field.
                                byte[] co_atom = Arrays.copyOfRange(moov_atom_2, stco_offset, stco_offset + co_size_hex1);

                                /* Shift chunk offsets */
                                ByteBuffer bb_co = ByteBuffer.allocate(co_atom.length);
                                // The first 16 bytes are kept: the header, the four bytes after
                                // the type, and the 4-byte entry count at bytes 12-15. Entries
                                // start at byte 16, with entry i at 16 + 4*i.
                                bb_co.put(Arrays.copyOfRange(co_atom, 0, 16));
                                int count = Integer.parseInt(String.format("", co_atom[12]) + String.format("", co_atom[13]) + String.format("", co_atom[14]) + String.format("", co_atom[15]), 16);
                                for (int i = 0; i < count; i++) {
                                    int co_int = Integer.parseInt(String.format("", co_atom[i * 4 + 15 + 1]) + String.format("", co_atom[i * 4 + 15 + 2]) + String.format("", co_atom[i * 4 + 15 + 3]) + String.format("", co_atom[i * 4 + 15 + 4]), 16);
                                    co_int += firstmdat_shift;

                                    // Each shifted offset is written back as four big-endian
                                    // bytes: 70000 gives 0, 1, 17 and 112, since 65536 + 17*256 +
                                    // 112 = 70000.
                                    int head1 = (int) Math.floor(co_int / 0x1000000);
                                    int head2 = (int) Math.floor(co_int / 0x10000) - head1 * 256 * 256 * 256;
                                    int head3 = (int) Math.floor(co_int / 0x100) - head1 * 256 * 256 * 256 - head2 * 256 * 256;
                                    int head4 = co_int - head1 * 256 * 256 * 256 - head2 * 256 * 256 - head3 * 256;
                                    byte[] co_int_new = {(byte) head1, (byte) head2, (byte) head3, (byte) head4};

                                    bb_co.put(co_int_new);
                                }

                                byte[] new_co = bb_co.array();

                                /* Replace offset table */
                                ByteBuffer bb_stco = ByteBuffer.allocate(moov_atom_2.length);
                                // The new table has the same length as the old one, so moov_atom_2
                                // keeps its length and the offsets of later tables stay valid
                                // between searches.
                                bb_stco.put(Arrays.copyOfRange(moov_atom_2, 0, stco_offset));
                                bb_stco.put(new_co);
                                bb_stco.put(Arrays.copyOfRange(moov_atom_2, stco_offset + co_size_hex1, moov_atom_2.length));

                                moov_atom_2 = bb_stco.array();
                                // The next search starts beyond this table, so each table is
                                // shifted once.
                                stco_offset = findStcoOffset(moov_atom_2, stco_offset);
                            }

                            // The exception is printed and rethrown, so the outer handlers still
                            // close both streams.
                            try {
                                fos.write(moov_atom_2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }

                    } else if (type.equals("mdat")) {
                        // Set before copying, so any moov that comes later uses a zero shift.
                        mdat_flag = true;
                        // an mdat of size 0 runs to the end of the file
                        if (size == 0) {
                            // Adding 8 makes size - 8 equal the bytes left, so the copy runs to
                            // the end of the stream.
                            size = fis.available() + 8;
                        }
                        try {

                            // The header is written exactly as read, including a size field of
                            // zero.
                            fos.write(buf);

                            int offset_mdat = 0;
                            double written_size = 0;
                            int readsize = 1024000;
                            // Copies size - 8 bytes in chunks of 1,024,000 bytes with a smaller
                            // final chunk: a 2,500,000-byte body goes as 1,024,000, 1,024,000 and
                            // 452,000.
                            while (size - 8 > offset_mdat) {

                                if (size - 8 - offset_mdat >= readsize) {
                                    byte[] tmp_buf = new byte[readsize];
                                    fis.read(tmp_buf);
                                    fos.write(tmp_buf);
                                } else {
                                    byte[] tmp_buf = new byte[size - 8 - offset_mdat];

                                    fis.read(tmp_buf);

                                    fos.write(tmp_buf);
                                }

                                // written_size grows by a full chunk even for the last, shorter
                                // one, and the percentage divides by twice the input length: a
                                // 10,240,000-byte input after five chunks gives round(100 *
                                // 5,120,000 / 20,480,000) = 25. Values above 100 are capped at 95.
                                written_size = written_size + (double) readsize;
                                long result = Math.round(100 * written_size / (double) (mp4_size * 2));
                                if ((int) result > 100) {
                                    result = 95;
                                }

                                // When a dialog is given it shows 5 less than the computed
                                // percentage once that exceeds 5, so 25 is shown as 20.
                                if (progress != null) {
                                    if ((int) result > 5) {
                                        progress.setProgress((int) result - 5);
                                    } else {
                                        progress.setProgress((int) result);
                                    }
                                }

                                offset_mdat += readsize;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else if (!hex.equals("00000000")) {
                        // Any other atom is copied, header and body, with the same chunking; an
                        // atom whose size text is all zeros is not written, and the walk moves on
                        // to the next 8 bytes.
                        offset += size;

                        try {
                            fos.write(buf);

                            int readsize = 1024000;
                            // offset_copy advances by a full chunk each round, so the loop stops
                            // once the body length has been covered.
                            for (int offset_copy = 0; size - 8 > offset_copy; offset_copy += readsize) {
                                if (size - 8 - offset_copy >= readsize) {
                                    byte[] tmp_buf = new byte[readsize];
                                    fis.read(tmp_buf);
                                    fos.write(tmp_buf);
                                } else {
                                    byte[] tmp_buf = new byte[size - 8 - offset_copy];
                                    fis.read(tmp_buf);
                                    fos.write(tmp_buf);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                }

                // flush and FileDescriptor.sync push the bytes to the storage device before the
                // stream is closed.
                fos.flush();
                fos.getFD().sync();
                fos.close();
            } finally {
                fis.close();
                // Under the Closeable contract, closing an already closed stream has no effect;
                // this close matters on the paths that threw before the explicit one.
                fos.close();
            }
        } catch (Throwable t) {
            // rethrow always throws, so this throw only satisfies the compiler; the same
            // Throwable, checked or not, reaches the caller.
            throw rethrow(t);
        }
    }


    /**
     * Returns the whole 53-byte backing array: the prefix put first, then one of five 8-byte
     * values for ratings 1 to 5, then zeros. A rating outside 1-5 adds no value bytes, and array()
     * still returns all 53 bytes. writeTaggedFile calls this only for positive ratings.
     */
    public byte[] buildRatingAtom(int rating) {
        byte[] rating_1 = {0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] rating_2 = {0x19, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] rating_3 = {0x32, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] rating_4 = {0x4B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] rating_5 = {0x63, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        ByteBuffer rating_bb = ByteBuffer.allocate(53);
        rating_bb.put(new byte[]{});

        // Rating n selects table n, so rating 3 writes rating_3.
        switch (rating) {
            case 1: {
                rating_bb.put(rating_1);
                break;
            }
            case 2: {
                rating_bb.put(rating_2);
                break;
            }
            case 3: {
                rating_bb.put(rating_3);
                break;
            }
            case 4: {
                rating_bb.put(rating_4);
                break;
            }
            case 5: {
                rating_bb.put(rating_5);
                break;
            }
            default:
                break;
        }

        return rating_bb.array();
    }


    /**
     * Builds an ID3 lyric frame: a 4-byte frame id, a 4-byte size, two flag bytes, one encoding
     * byte, the language bytes, a description terminator and the text. Encodings 0 and 1 write
     * UTF-16LE text with ENC1 and no terminator; 2 and any other value write UTF-8 with ENC3 and a
     * single zero byte.
     */
    public byte[] buildLyricFrame(String lyric, int encoding) throws UnsupportedEncodingException {
        Locale locale = Locale.getDefault();
        String lc;
        // The language bytes depend on whether the default locale equals Locale.JAPAN.
        if (Locale.JAPAN.equals(locale))
            lc = "";
        else
            lc = "";
        byte[] LYRIC = "USLT".getBytes();
        byte[] Flags = {0x00, 0x00};
        byte[] ENC1 = {0x01};
        byte[] ENC2 = {0x02};
        byte[] ENC3 = {0x03};
        byte[] Language = lc.getBytes("US-ASCII");
        byte[] Desc = new byte[0];
        byte[] SDesc = {0x00, 0x00};
        byte[] SDesc0 = {0x00};

        byte[] Data;
        int header_len;
        switch (encoding) {
            case 0:
                Data = lyric.getBytes("UTF-16LE");
                header_len = 8;
                break;
            case 1:
                Data = lyric.getBytes("UTF-16LE");
                header_len = 8;
                break;
            case 2:
                Data = lyric.getBytes("UTF-8");
                header_len = 5;
                break;
            default:
                Data = lyric.getBytes("UTF-8");
                header_len = 5;
        }

        // s is the size stored in the frame and leaves out the 10 header bytes, which the
        // allocation adds back; header_len counts the bytes between that header and the text. For
        // "abc" with encoding 2, s = 5 + 3 = 8 and the buffer holds 18 bytes.
        int s = header_len + Data.length;

        int s1 = (int) Math.floor((double) ((s) / 0x1000000));
        int s2 = (int) Math.floor((double) ((s) / 0x10000)) - (s1 * 0x100 * 0x100 * 0x100);
        int s3 = (int) Math.floor((double) ((s) / 0x100)) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100);
        int s4 = (s) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100) - (s3 * 0x100);

        byte[] Size = new byte[]{(byte) s1, (byte) s2, (byte) s3, (byte) s4};

        ByteBuffer bb = ByteBuffer.allocate(s + 10);
        bb.put(LYRIC);
        bb.put(Size);
        bb.put(Flags);
        switch (encoding) {
            case 0:
                bb.put(ENC1);
                break;
            case 1:
                bb.put(ENC1);
                break;
            case 2:
                bb.put(ENC3);
                break;
            default:
                bb.put(ENC3);
        }
        bb.put(Language);

        switch (encoding) {
            case 0:
                bb.put(Desc);
                break;
            case 1:
                bb.put(Desc);
                break;
            case 2:
                bb.put(SDesc0);
                break;
            default:
                bb.put(SDesc0);
        }
        bb.put(Data);

        return bb.array();
    }


    /**
     * Builds one ilst item: total size, four type bytes chosen by key, then a nested atom made of
     * a data size, "data", an 8-byte flag block and the payload. Text keys have newlines removed
     * and are encoded with the platform default charset; an unknown key leaves the four type bytes
     * zero.
     */
    public byte[] buildDataAtom(String type, String data) {

        int dat0 = 0;
        int dat1 = 0;
        int dat2 = 0;
        int dat3 = 0;

        if (type.equals("title")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("61", 16);
            dat3 = Integer.parseInt("", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("artist")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("41", 16);
            dat2 = Integer.parseInt("52", 16);
            dat3 = Integer.parseInt("54", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("album")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("61", 16);
            dat2 = Integer.parseInt("", 16);
            dat3 = Integer.parseInt("62", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("album_art")) {
            dat0 = Integer.parseInt("61", 16);
            dat1 = Integer.parseInt("41", 16);
            dat2 = Integer.parseInt("52", 16);
            dat3 = Integer.parseInt("54", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("genre")) {
            dat0 = Integer.parseInt("67", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("72", 16);
            dat3 = Integer.parseInt("65", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("year")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("64", 16);
            dat2 = Integer.parseInt("61", 16);
            dat3 = Integer.parseInt("79", 16);
        }
        if (type.equals("track")) {
            dat0 = Integer.parseInt("74", 16);
            dat1 = Integer.parseInt("72", 16);
            dat2 = Integer.parseInt("", 16);
            dat3 = Integer.parseInt("", 16);
        }
        if (type.equals("lyric")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("79", 16);
            dat3 = Integer.parseInt("72", 16);
        }
        if (type.equals("comm")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("63", 16);
            dat2 = Integer.parseInt("", 16);
            dat3 = Integer.parseInt("74", 16);
        }
        if (type.equals("")) {
            dat0 = Integer.parseInt("74", 16);
            dat1 = Integer.parseInt("72", 16);
            dat2 = Integer.parseInt("", 16);
            dat3 = Integer.parseInt("", 16);
        }
        if (type.equals("title_r")) {
            dat0 = Integer.parseInt("73", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("", 16);
            dat3 = Integer.parseInt("", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("artist_r")) {
            dat0 = Integer.parseInt("73", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("61", 16);
            dat3 = Integer.parseInt("72", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("album_r")) {
            dat0 = Integer.parseInt("73", 16);
            dat1 = Integer.parseInt("", 16);
            dat2 = Integer.parseInt("61", 16);
            dat3 = Integer.parseInt("", 16);
            data = data.replace("\n", "");
        }
        if (type.equals("make")) {
            dat0 = Integer.parseInt("", 16);
            dat1 = Integer.parseInt("77", 16);
            dat2 = Integer.parseInt("72", 16);
            dat3 = Integer.parseInt("74", 16);
            data = data.replace("\n", "");
        }

        // The track key and the number-pair key are given the same four type bytes.
        byte[] type_byte = {(byte) dat0, (byte) dat1, (byte) dat2, (byte) dat3};

        byte[] data_head = "data".getBytes();
        byte[] data_flag = {0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00};
        byte[] data_null = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        byte[] dat = null;

        // Every key but one takes the text path; the key compared here splits the value on '/'
        // into a number and a total. "3/12" gives 0,0,0,3 then 0,12,0,0, because the total's low
        // two bytes are written before its high two; "5" alone gives 0,0,0,5 and four zeros. A
        // leading '/' leaves an empty first part that Integer.parseInt rejects.
        if (!type.equals("track")) {
            DebugLog.log("");
            if (!type.equals("")) {
                dat = data.getBytes();
            } else {
                String[] num_arr = data.split("/");
                DebugLog.log(data);

                int tmp = 0;
                int tmp2 = 0;
                int tmp3 = 0;
                int tmp4 = 0;

                int tmp5 = 0;
                int tmp6 = 0;
                int tmp7 = 0;
                int tmp8 = 0;

                if (num_arr.length > 1) {
                    DebugLog.log("");
                    tmp = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x1000000);
                    tmp2 = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x10000) - tmp * 256 * 256 * 256;
                    tmp3 = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x100) - tmp * 256 * 256 * 256 - tmp2 * 256 * 256;
                    tmp4 = Integer.parseInt(num_arr[0]) - tmp * 256 * 256 * 256 - tmp2 * 256 * 256 - tmp3 * 256;

                    tmp5 = (int) Math.floor(Integer.parseInt(num_arr[1]) / 0x1000000);
                    tmp6 = (int) Math.floor(Integer.parseInt(num_arr[1]) / 0x10000) - tmp5 * 256 * 256 * 256;
                    tmp7 = (int) Math.floor(Integer.parseInt(num_arr[1]) / 0x100) - tmp5 * 256 * 256 * 256 - tmp6 * 256 * 256;
                    tmp8 = Integer.parseInt(num_arr[1]) - tmp5 * 256 * 256 * 256 - tmp6 * 256 * 256 - tmp7 * 256;
                } else {
                    DebugLog.log("/" + num_arr[0] + "/");
                    tmp = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x1000000);
                    DebugLog.log("");
                    tmp2 = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x10000) - tmp * 256 * 256 * 256;
                    DebugLog.log("");
                    tmp3 = (int) Math.floor(Integer.parseInt(num_arr[0]) / 0x100) - tmp * 256 * 256 * 256 - tmp2 * 256 * 256;
                    DebugLog.log("");
                    tmp4 = Integer.parseInt(num_arr[0]) - tmp * 256 * 256 * 256 - tmp2 * 256 * 256 - tmp3 * 256;
                    DebugLog.log("");

                    tmp5 = 0;
                    tmp6 = 0;
                    tmp7 = 0;
                    tmp8 = 0;
                    DebugLog.log("");
                }

                dat = new byte[]{
                        (byte) tmp, (byte) tmp2, (byte) tmp3, (byte) tmp4,
                        (byte) tmp7, (byte) tmp8, (byte) tmp5, (byte) tmp6
                };
                DebugLog.log("");

                DebugLog.log("");
            }
        } else {
            // The "track" key parses the whole value as one int and writes it as four big-endian
            // bytes; a value containing '/' throws NumberFormatException here.
            int trackCount = Integer.parseInt(data);
            int tmp = (int) Math.floor(trackCount / 0x1000000);
            int tmp2 = (int) Math.floor(trackCount / 0x10000) - tmp * 256 * 256 * 256;
            int tmp3 = (int) Math.floor(trackCount / 0x100) - tmp * 256 * 256 * 256 - tmp2 * 256 * 256;
            int tmp4 = trackCount - tmp * 256 * 256 * 256 - tmp2 * 256 * 256 - tmp3 * 256;

            dat = new byte[]{(byte) tmp, (byte) tmp2, (byte) tmp3, (byte) tmp4};

            DebugLog.log("");
        }

        DebugLog.log("");

        // A 5-byte text payload gives a data atom size of 8 + 8 + 5 = 21 and an item size of 29:
        // four bytes each for total size, type, data size and "data", then 8 flag bytes and 5
        // payload bytes. The "track" key counts 8 more bytes in both sizes.
        int s = data_flag.length + dat.length;
        if (type.equals("track")) {
            s += data_null.length;
        }

        int s1 = (int) Math.floor((double) ((s + 8) / 0x1000000));
        int s2 = (int) Math.floor((double) ((s + 8) / 0x10000)) - (s1 * 0x100 * 0x100 * 0x100);
        int s3 = (int) Math.floor((double) ((s + 8) / 0x100)) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100);
        int s4 = (s + 8) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100) - (s3 * 0x100);

        byte[] data_size = {(byte) s1, (byte) s2, (byte) s3, (byte) s4};

        DebugLog.log("");

        int s_all = type_byte.length + 4 + data_size.length + data_head.length + data_flag.length + dat.length;
        if (type.equals("track")) {
            s_all += data_null.length;
        }

        int s1_all = (int) Math.floor((double) (s_all / 0x1000000));
        int s2_all = (int) Math.floor((double) (s_all / 0x10000)) - (s1_all * 0x100 * 0x100 * 0x100);
        int s3_all = (int) Math.floor((double) (s_all / 0x100)) - (s1_all * 0x100 * 0x100 * 0x100) - (s2_all * 0x100 * 0x100);
        int s4_all = (s_all) - (s1_all * 0x100 * 0x100 * 0x100) - (s2_all * 0x100 * 0x100) - (s3_all * 0x100);

        byte[] all_size = {(byte) s1_all, (byte) s2_all, (byte) s3_all, (byte) s4_all};

        ByteBuffer bb = ByteBuffer.allocate(s_all);
        bb.put(all_size);
        bb.put(type_byte);
        bb.put(data_size);
        bb.put(data_head);
        // The number-pair key writes data_null where other keys write data_flag; both are 8 bytes,
        // so the sizes still match. For the "track" key, the 8 extra bytes counted above stay zero
        // at the end of the buffer.
        if (type.equals("")) {
            bb.put(data_null);
        } else {
            bb.put(data_flag);
        }
        bb.put(dat);
        byte[] array = bb.array();
        DebugLog.log(type);

        return array;
    }


    /**
     * Builds an ID3 text frame: a 4-byte frame id from the tag name, a 4-byte big-endian size, two
     * zero flag bytes, then an encoding byte and the text with newlines removed. A tag name
     * outside the listed ones leaves frameId null, and getBytes then throws NullPointerException.
     */
    public byte[] buildId3TextFrame(String tag, String data, int encoding) throws UnsupportedEncodingException {
        String frameId = null;
        if (tag.equals("title") == true)
            frameId = "";
        if (tag.equals("artist") == true)
            frameId = "";
        if (tag.equals("album") == true)
            frameId = "TALB";
        if (tag.equals("album_art") == true)
            frameId = "";
        if (tag.equals("genre") == true)
            frameId = "TCON";
        if (tag.equals("year") == true)
            frameId = "TYER";
        if (tag.equals("track") == true)
            frameId = "";
        if (tag.equals("disc") == true)
            frameId = "TPOS";

        DebugLog.log("");

        byte[] FrameId = frameId.getBytes();
        byte[] Flags = {0};
        byte[] ENC0 = {};
        byte[] ENC2 = {2};
        byte[] ENC3 = {3};

        DebugLog.log("");

        String data2;
        data2 = data.replace("\n", "");

        byte[] Data;
        int s = 0;

        // s is the frame size without the 10 header bytes, which the allocation adds back: "Abc"
        // with encoding 2 gives 3 UTF-8 bytes, s = 4, and a 14-byte frame whose size field reads
        // 0, 0, 0, 4. Encoding 1 writes UTF-16BE with ENC2; 2 and any other value write UTF-8 with
        // ENC3.
        switch (encoding) {
            case 0:
                Data = data2.getBytes("UTF-16LE");
                s = 3 + Data.length;
                break;
            case 1:
                Data = data2.getBytes("UTF-16BE");
                s = 1 + Data.length;
                break;
            case 2:
                Data = data2.getBytes("UTF-8");
                s = 1 + Data.length;
                break;
            default:
                Data = data2.getBytes("UTF-8");
                s = 1 + Data.length;
        }

        int s1 = (int) Math.floor((double) ((s) / 0x1000000));
        int s2 = (int) Math.floor((double) ((s) / 0x10000)) - (s1 * 0x100 * 0x100 * 0x100);
        int s3 = (int) Math.floor((double) ((s) / 0x100)) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100);
        int s4 = (s) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100) - (s3 * 0x100);

        byte[] Size = {(byte) s1, (byte) s2, (byte) s3, (byte) s4};

        ByteBuffer bb = ByteBuffer.allocate(s + 10);
        bb.put(FrameId);
        bb.put(Size);

        // Two single-byte puts give the two flag bytes of the frame header.
        for (int i = 0; i < 2; i++) {
            bb.put(Flags);
        }

        DebugLog.log("");

        switch (encoding) {
            case 0:
                bb.put(ENC0);
                break;
            case 1:
                bb.put(ENC2);
                break;
            case 2:
                bb.put(ENC3);
                break;
            default:
                DebugLog.log("");
                bb.put(ENC3);
        }

        DebugLog.log("");

        bb.put(Data);

        DebugLog.log("");

        byte[] array = bb.array();

        DebugLog.log("");

        return array;
    }

    /**
     * Builds the cover item: total size, "covr", a nested size, "data", the flag bytes and the
     * picture bytes. The nested size is the picture length plus the flag bytes; the total counts
     * the four 4-byte fields, the flags and the picture, which matches the allocation exactly.
     */
    public byte[] buildCoverAtom(byte[] pic) {
        byte[] covr_head = "covr".getBytes();
        byte[] data_head = "data".getBytes();
        byte[] data_flag = {};

        int p_d = pic.length + data_flag.length;

        int s_d = (int) Math.floor((double) (p_d / 0x1000000));
        int s_d2 = (int) Math.floor((double) (p_d / 0x10000)) - (s_d * 0x100 * 0x100 * 0x100);
        int s_d3 = (int) Math.floor((double) (p_d / 0x100)) - (s_d * 0x100 * 0x100 * 0x100) - (s_d2 * 0x100 * 0x100);
        int s_d4 = (p_d) - (s_d * 0x100 * 0x100 * 0x100) - (s_d2 * 0x100 * 0x100) - (s_d3 * 0x100);

        byte[] size = {(byte) s_d, (byte) s_d2, (byte) s_d3, (byte) s_d4};

        int p = covr_head.length + 4 + size.length + data_head.length + data_flag.length + pic.length;

        int s = (int) Math.floor((double) (p / 0x1000000));
        int s2 = (int) Math.floor((double) (p / 0x10000)) - (s * 0x100 * 0x100 * 0x100);
        int s3 = (int) Math.floor((double) (p / 0x100)) - (s * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100);
        int s4 = (p) - (s * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100) - (s3 * 0x100);

        byte[] p_head = {(byte) s, (byte) s2, (byte) s3, (byte) s4};


        ByteBuffer cover_ld = ByteBuffer.allocate(p);
        cover_ld.put(p_head);
        cover_ld.put(covr_head);
        cover_ld.put(size);
        cover_ld.put(data_head);
        cover_ld.put(data_flag);
        cover_ld.put(pic);

        byte[] array = cover_ld.array();

        DebugLog.log("");
        return array;
    }

    // offset of the first stco after the given offset, 0 when there is none
    public int findStcoOffset(byte[] mp4, int after) {
        // Walks atoms from the start of mp4 down through moov, trak, mdia, minf and one further
        // container level to its children, and returns the absolute offset of the first stco
        // beyond after, or 0. search_flag stops the outermost loop once a match is found while the
        // inner loops finish their walk; the outer loop also stops when fewer than 8 bytes remain
        // for a header.
        int stco_offset = 0;
        int offset = 0;

        boolean search_flag = false;

        while (search_flag == false) {
            if (offset + 8 > mp4.length) {
                break;
            }
            byte[] name = Arrays.copyOfRange(mp4, offset + 4, offset + 8);
            String str_data = new String(name);

            int size_hex1 = Integer.parseInt(String.format("", mp4[offset]) + String.format("", mp4[offset + 1]) + String.format("", mp4[offset + 2]) + String.format("", mp4[offset + 3]), 16);

            // Only moov is searched; any other top-level atom is skipped by its size.
            if (str_data.equals("moov")) {
                int off2 = 8;
                while (off2 < size_hex1 - 8) {

                    byte[] name2 = Arrays.copyOfRange(mp4, offset + off2 + 4, offset + off2 + 8);
                    String str_data2 = new String(name2);

                    int size_hex12 = Integer.parseInt(String.format("", mp4[offset + off2]) + String.format("", mp4[offset + off2 + 1]) + String.format("", mp4[offset + off2 + 2]) + String.format("", mp4[offset + off2 + 3]), 16);

                    if (str_data2.equals("trak")) {
                        int off3 = 8;
                        while (off3 < size_hex12 - 8) {
                            byte[] name3 = Arrays.copyOfRange(mp4, offset + off2 + off3 + 4, offset + off2 + off3 + 8);
                            String str_data3 = new String(name3);

                            int size_hex13 = Integer.parseInt(String.format("", mp4[offset + off2 + off3]) + String.format("", mp4[offset + off2 + off3 + 1]) + String.format("", mp4[offset + off2 + off3 + 2]) + String.format("", mp4[offset + off2 + off3 + 3]), 16);

                            if (str_data3.equals("mdia")) {
                                int off4 = 8;
                                while (off4 < size_hex13 - 8) {
                                    byte[] name4 = Arrays.copyOfRange(mp4, offset + off2 + off3 + off4 + 4, offset + off2 + off3 + off4 + 8);
                                    String str_data4 = new String(name4);

                                    int size_hex14 = Integer.parseInt(String.format("", mp4[offset + off2 + off3 + off4]) + String.format("", mp4[offset + off2 + off3 + off4 + 1]) + String.format("", mp4[offset + off2 + off3 + off4 + 2]) + String.format("", mp4[offset + off2 + off3 + off4 + 3]), 16);

                                    if (str_data4.equals("minf")) {
                                        int off5 = 8;
                                        while (off5 < size_hex14 - 8) {
                                            byte[] name5 = Arrays.copyOfRange(mp4, offset + off2 + off3 + off4 + off5 + 4, offset + off2 + off3 + off4 + off5 + 8);
                                            String str_data5 = new String(name5);

                                            int size_hex15 = Integer.parseInt(String.format("", mp4[offset + off2 + off3 + off4 + off5]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + 1]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + 2]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + 3]), 16);

                                            if (str_data5.equals("")) {
                                                int off6 = 8;
                                                while (off6 < size_hex15 - 8) {
                                                    byte[] name6 = Arrays.copyOfRange(mp4, offset + off2 + off3 + off4 + off5 + off6 + 4, offset + off2 + off3 + off4 + off5 + off6 + 8);
                                                    String str_data6 = new String(name6);

                                                    int size_hex16 = Integer.parseInt(String.format("", mp4[offset + off2 + off3 + off4 + off5 + off6]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + off6 + 1]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + off6 + 2]) + String.format("", mp4[offset + off2 + off3 + off4 + off5 + off6 + 3]), 16);

                                                    // The offset is the sum of the nested relative
                                                    // offsets, so it indexes mp4 directly; the strict
                                                    // greater-than test skips the table that the
                                                    // previous call returned.
                                                    if (str_data6.equals("stco") && search_flag == false && offset + off2 + off3 + off4 + off5 + off6 > after) {
                                                        search_flag = true;
                                                        stco_offset = offset + off2 + off3 + off4 + off5 + off6;
                                                    }

                                                    off6 += size_hex16;
                                                }
                                            }

                                            off5 += size_hex15;
                                        }
                                    }

                                    off4 += size_hex14;
                                }
                            }

                            off3 += size_hex13;
                        }
                    }

                    off2 += size_hex12;
                }
            }

            offset += size_hex1;
        }

        return stco_offset;
    }

    /**
     * Builds an ID3 picture frame around picData: frame id, size, the bytes put next, a flag byte,
     * a picture-type byte and the data. s is the picture length plus 14, so a 1000-byte picture
     * gives s = 1014, size bytes 0, 0, 3, 246 (3*256 + 246 = 1014) and a 1024-byte buffer.
     */
    public byte[] buildPictureFrame(byte[] picData) {
        byte[] APIC = "APIC".getBytes();
        byte[] Flags = {0x00};
        byte[] PicType = {0x00};
        byte[] Data = picData;

        int s = 2 + 1 + Data.length + PicType.length + 10;

        int s1 = (int) Math.floor((double) (s / 0x1000000));
        int s2 = (int) Math.floor((double) (s / 0x10000)) - (s1 * 0x100 * 0x100 * 0x100);
        int s3 = (int) Math.floor((double) (s / 0x100)) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100);
        int s4 = (s) - (s1 * 0x100 * 0x100 * 0x100) - (s2 * 0x100 * 0x100) - (s3 * 0x100);

        byte[] Size = {(byte) s1, (byte) s2, (byte) s3, (byte) s4};

        ByteBuffer bb = ByteBuffer.allocate(s + 10);
        bb.put(APIC);
        bb.put(Size);
        bb.put(new byte[]{});
        bb.put(Flags);
        bb.put(PicType);
        bb.put(Data);

        byte[] array = bb.array();

        return array;
    }

    // an atom must not be negative or reach past the end of its parent
    private static void checkAtomSize(int atomSize, int atomOffset, long limit) throws IOException {
        // An atom is checked against the room left in its parent: with a limit of 1000, an atom of
        // 50 bytes at offset 960 needs 50 <= 40 and throws. limit is a long, so limit - atomOffset
        // cannot overflow.
        if (atomSize < 0 || atomOffset < 0 || atomSize > limit - atomOffset) {
            throw new IOException("Invalid atom size: " + atomSize);
        }
    }

    // rethrows any exception unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the same object is thrown; at the call site
        // T is inferred as an unchecked type, so callers need not declare checked exceptions.
        throw (T) thrown;
    }
}
