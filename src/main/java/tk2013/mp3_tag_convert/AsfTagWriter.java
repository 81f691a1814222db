/*
 * Rewrites the header of an ASF (WMA) file with new tag values and copies the audio data after it
 * into a file named raw.mp3 in the destination folder. writeTaggedFile first encodes each supplied
 * tag as a descriptor with buildTextAttribute, buildRatingAttribute or buildPictureAttribute. It
 * then walks the source header objects: the content description object gets the new title and
 * artist, the extended content description object has its matching descriptors replaced by the new
 * ones, and all other objects are copied unchanged. Any missing description object is appended,
 * then a 30-byte header preamble with recomputed size and object count is written. The rest of the
 * source file follows in chunks while a progress dialog moves through 0 to 49.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Build an ASF file from a WMA file with new tags applied
 */
public class AsfTagWriter {
    /**
     * Returns true once the tagged copy has been written; any failure, checked or not, leaves as
     * an exception instead. A null or empty text tag produces no new descriptor, but existing
     * descriptors of the same names are still dropped, so an empty genre removes the file's genre.
     * A new picture is written only when deletePicture and keepOriginalArt are both false. With
     * keepOriginalArt set, the existing picture descriptor is kept unless deletePicture is also
     * set. An audioLimit above zero caps the copied audio bytes, and progressDialog may be null.
     */
    public boolean writeTaggedFile(ProgressDialog progressDialog,
                                   String srcCompressedWMA,
                                   int headSize,
                                   String title,
                                   String artist,
                                   String album,
                                   String albumArtist,
                                   String genre,
                                   String year,
                                   String trackStr,
                                   Bitmap pictureBitmap,
                                   byte[] pictureBinary,
                                   String lyrics,
                                   boolean deletePicture,
                                   String destinationFolderStr,
                                   int audioLimit,
                                   boolean keepOriginalArt,
                                   int id3Encoding,
                                   String title_sort,
                                   String artist_sort,
                                   String album_sort,
                                   String composer,
                                   int rating) throws IOException {
        DebugLog.log("");
        // GUID bytes of the content description object; they are written as the first 16 bytes
        // whenever that object is rebuilt or created below, and the header loop recognises the
        // same bytes through their hex string.
        byte[] contentDescriptionGuid = {
                0x33, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11,
                (byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C
        };
        // GUID bytes of the extended content description object; they begin that object whenever
        // it is rebuilt or created, and the header loop matches the same bytes as a hex string.
        byte[] extendedContentDescriptionGuid = {
                0x40, (byte) 0xA4, (byte) 0xD0, (byte) 0xD2, 0x07, (byte) 0xE3, (byte) 0xD2, 0x11,
                (byte) 0x97, (byte) 0xF0, 0x00, (byte) 0xA0, (byte) 0xC9, 0x5E, (byte) 0xA8, 0x50
        };

        //reduce the Album Art size if it will be > 65535
        if(pictureBitmap != null && pictureBinary == null) {
            int iScalePictureSizeCounter = 0;
            int iCompressQualityCounter = 0;
            Bitmap pictureBitmapScale = pictureBitmap;
            byte[] pictureBinaryTemp = pictureBinary;

            // Tries four scales and, for each, ten JPEG qualities until an encoding falls under
            // 65536 bytes. For example, if full size fails at every quality but 75% scale fits at
            // quality 80, the result is the 75% bitmap compressed at 80.
            for(iScalePictureSizeCounter=0;iScalePictureSizeCounter<4;iScalePictureSizeCounter++)
            {
                // Pass 0 compresses the bitmap at its own size; later passes scale it down.
                if(iScalePictureSizeCounter != 0)
                {
                    Matrix pictureMatrix = new Matrix();
                    // Gives 0.75, 0.5 and 0.25 for passes 1 to 3; each pass scales the original
                    // bitmap, not the result of the previous pass.
                    float dIncrement = (float)(0.01 * (100 - iScalePictureSizeCounter*25));

                    pictureMatrix.postScale(dIncrement, dIncrement);

                    pictureBitmapScale = Bitmap.createBitmap(pictureBitmap, 0,
                            0, pictureBitmap.getWidth(),
                            pictureBitmap.getHeight(), pictureMatrix,
                            true);
                }
                // Qualities run 100, 90, ..., 10; the first one that fits wins.
                for(iCompressQualityCounter=0;iCompressQualityCounter<10;iCompressQualityCounter++)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    pictureBitmapScale.compress(Bitmap.CompressFormat.JPEG, 100-iCompressQualityCounter*10, out);

                    pictureBinaryTemp = out.toByteArray();

                    // The picture descriptor stores its length in two-byte fields, so the encoded
                    // JPEG has to stay below 65536 bytes.
                    if(pictureBinaryTemp.length < 65536)
                    {
                        // Setting both counters to 100 ends both loops. After the outer loop's own
                        // increment the scale counter holds 101, which the check below reads as
                        // success.
                        iCompressQualityCounter = 100;
                        iScalePictureSizeCounter = 100;
                    }

                    DebugLog.log(String.valueOf(pictureBinaryTemp.length));
                }
            }

            // If nothing fit, the counter ends at 4. Both picture values are cleared, so no new
            // picture descriptor is built later.
            if(iScalePictureSizeCounter < 100) {
                pictureBinary = null;
                pictureBitmap = null;
            } else {
                // The encoded bytes and their bitmap replace the inputs, so the later picture step
                // uses the shrunk JPEG.
                pictureBitmap = pictureBitmapScale;
                pictureBinary = pictureBinaryTemp;
            }
        }


        FileOutputStream mWmaTaggedFileOutputStream = null;
        FileInputStream mWmaFileInputStream = null;

        try {
            // The output name is fixed; an earlier raw.mp3 in the folder is overwritten.
            mWmaTaggedFileOutputStream = new FileOutputStream(destinationFolderStr + "/" + "raw.mp3");

            // Each slot holds one encoded descriptor, or stays null when its tag is absent. Null
            // slots are skipped both when counting and when writing the extended content
            // description.
            byte[] albumBinary = null;
            byte[] albumArtistBinary = null;
            byte[] genreBinary = null;
            byte[] yearBinary = null;
            byte[] trackBinary = null;
            byte[] titleSortBinary = null;
            byte[] artistSortBinary = null;
            byte[] albumSortBinary = null;
            byte[] composerBinary = null;
            byte[] ratingBinary = null;
            byte[] lyricsBinary = null;

            byte[] userPictureBinary = null;

            // Each text tag becomes a descriptor only if it is neither null nor empty; the key
            // string picks the WM/ name inside buildTextAttribute.
            if (album != null) {
                if(!album.equals("")) {
                    albumBinary = buildTextAttribute("album", album);
                }
            }
            if (albumArtist != null) {
                if(!albumArtist.equals("")) {
                    albumArtistBinary = buildTextAttribute("album_art", albumArtist);
                }
            }
            if (genre != null) {
                if(!genre.equals("")) {
                    genreBinary = buildTextAttribute("genre", genre);
                }
            }

            // Keeps at most the first four characters, so a six-character value is cut to four. An
            // empty value becomes null so that no year descriptor is built.
            if (year != null) {
                if (year.length() > 4) {
                    year = year.substring(0, 4);
                }
                if (year.length() == 0) {
                    year = null;
                }
            }
            DebugLog.log("");
            if (year != null) {
                if(!year.equals("")) {
                    yearBinary = buildTextAttribute("year", year);
                }
            }
            if (trackStr != null) {
                if(!trackStr.equals("")) {

                    trackBinary = buildTextAttribute("track", trackStr);
                }
            }
            if (title_sort != null) {
                if(!title_sort.equals("")) {
                    titleSortBinary = buildTextAttribute("title_r", title_sort);
                }
            }
            if (artist_sort != null) {
                if(!artist_sort.equals("")) {
                    artistSortBinary = buildTextAttribute("artist_r", artist_sort);
                }
            }
            if (album_sort != null) {
                if(!album_sort.equals("")) {
                    albumSortBinary = buildTextAttribute("album_r", album_sort);
                }
            }
            if (composer != null) {
                if(!composer.equals("")) {
                    composerBinary = buildTextAttribute("make", composer);
                }
            }
            // Ratings of zero or below add no rating descriptor; an existing WM/SharedUserRating
            // is still dropped in the loop.
            if (rating > 0) {
                ratingBinary = buildRatingAttribute(rating);
            }

            DebugLog.log("");

            // The literal text "none" counts as no lyrics.
            if (lyrics != null) {
                if(lyrics.length() > 0 && !lyrics.equals("none")) {
                    lyricsBinary = buildTextAttribute("lyric", lyrics);
                }
            }

            // A new picture needs a surviving bitmap, deletePicture off and keepOriginalArt off.
            // pictureBinary is what gets written, so it must be non-null here.
            if(!deletePicture){
                DebugLog.log("");
                if(pictureBitmap != null){
                    DebugLog.log("");
                    if(!keepOriginalArt)
                    {
                        DebugLog.log("");
                        userPictureBinary = buildPictureAttribute(pictureBinary);
                    }
                }
            }

            // The stream is read in order: the 30-byte preamble, then the header objects, then
            // everything after the header is copied as audio. available() serves as the file size
            // for the header check and the progress percentage.
            mWmaFileInputStream = new FileInputStream(srcCompressedWMA);
            double dFileSize = mWmaFileInputStream.available();


            // The ASF header preamble takes 16 + 8 + 4 + 2 = 30 bytes: GUID, total header size,
            // object count and a reserved pair. The GUID and reserved bytes are later written back
            // unchanged.
            byte[] HEADER_GUID = new byte[16];
            byte[] HEADER_SIZE = new byte[8];
            byte[] NUMBER_OF_HEADER_OBJECTS = new byte[4];
            byte[] RESERVED = new byte[2];

            mWmaFileInputStream.read(HEADER_GUID);
            mWmaFileInputStream.read(HEADER_SIZE);
            mWmaFileInputStream.read(NUMBER_OF_HEADER_OBJECTS);
            mWmaFileInputStream.read(RESERVED);

            // Turns the little-endian size into a big-endian hex string. For example, bytes 1E 01
            // 00 00 00 00 00 00 become "000000000000011e", which parses to 286.
            String HEADER_SIZE_STR = String.format("%02x", HEADER_SIZE[7]) +
                String.format("%02x", HEADER_SIZE[6]) +
                String.format("%02x", HEADER_SIZE[5]) +
                String.format("%02x", HEADER_SIZE[4]) +
                String.format("%02x", HEADER_SIZE[3]) +
                String.format("%02x", HEADER_SIZE[2]) +
                String.format("%02x", HEADER_SIZE[1]) +
                String.format("%02x", HEADER_SIZE[0]);


            // parseInt accepts the 16-digit string only while the value fits in an int; larger
            // sizes throw NumberFormatException.
            int iHEADER_SIZE = Integer.parseInt(HEADER_SIZE_STR, 16);

            // The header must at least hold the 30-byte preamble and cannot be larger than the
            // file.
            if (iHEADER_SIZE < 16 + 8 + 4 + 2 || iHEADER_SIZE > dFileSize) {
                throw new IOException("Invalid ASF header size: " + iHEADER_SIZE);
            }

            String NUMBER_OF_OBJECTS_STR = String.format("%02x", NUMBER_OF_HEADER_OBJECTS[3]) +
                String.format("%02x", NUMBER_OF_HEADER_OBJECTS[2]) +
                String.format("%02x", NUMBER_OF_HEADER_OBJECTS[1]) +
                String.format("%02x", NUMBER_OF_HEADER_OBJECTS[0]);


            // The four count bytes are read little-endian in the same way; the loop below visits
            // this many objects.
            int NUMBER_OF_OBJECTS = Integer.parseInt(NUMBER_OF_OBJECTS_STR, 16);

            // Holds every header object after the preamble; the cursor below indexes into it.
            byte[] remainingBytes = new byte[iHEADER_SIZE-16-8-4-2];

            mWmaFileInputStream.read(remainingBytes);

            // These flags record which description objects were found; any that stay false get a
            // fresh object appended after the loop.
            boolean contentDescriptionExists = false;
            boolean extendedContentDescriptionExists = false;

            // Despite its name, this buffer collects every output header object in file order:
            // rebuilt description objects and copied others alike. It becomes the header body
            // written later.
            byte[] extendedContentDescriptionBuf = null;
            byte[] contentDescriptionBuf = null;

            // Read cursor into remainingBytes; each branch below must leave it at the start of the
            // next object.
            int globalByteCount = 0;

            DebugLog.log("");

            for (int iCounter = 0; iCounter < NUMBER_OF_OBJECTS; iCounter++) {
                DebugLog.log("");

                // The object's 16-byte GUID and 8-byte size must lie inside the header before they
                // are read.
                if (globalByteCount + 16 + 8 > remainingBytes.length) {
                    throw new IOException("Truncated ASF header object");
                }

                // Builds the GUID as 32 hex digits in stored byte order so it can be compared with
                // the two known objects.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    sb.append(String.format("%02x", remainingBytes[globalByteCount + i]));
                }
                String objectUuidStr = sb.toString();

                globalByteCount +=16;

                String OBJECT_SIZE_STR = String.format("%02x", remainingBytes[(globalByteCount + 7)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 6)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 5)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 4)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 3)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 2)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 1)]) +
                        String.format("%02x", remainingBytes[(globalByteCount)]);

                // The size counts the object's own 24 bytes of GUID and size field.
                int OBJECT_SIZE = Integer.parseInt(OBJECT_SIZE_STR, 16);

                globalByteCount +=8;

                // Rejects a size smaller than its own 24-byte prefix, or a body running past the
                // end of the header bytes.
                if (OBJECT_SIZE < 16 + 8 || OBJECT_SIZE - 16 - 8 > remainingBytes.length - globalByteCount) {
                    throw new IOException("Invalid ASF object size: " + OBJECT_SIZE);
                }

                DebugLog.log("");

                // This string is the hex of contentDescriptionGuid in the same byte order.
                if (objectUuidStr.equalsIgnoreCase("3326B2758E66CF11A6D900AA0062CE6C")) {
                    DebugLog.log("");
                    contentDescriptionExists = true;

                    int iTitleLength = 0;
                    byte[] titleBinary = null;
                    byte[] titleLengthBinary = null;

                    int iArtistTypeLength = 0;
                    byte[] artistTypeBinary = null;
                    byte[] artistLengthBinary = null;

                    int iTotalContentDescriptionLength = 0;


                    // The body starts with five two-byte little-endian lengths; the first is the
                    // title's, the second the artist's.
                    String TITLE_LENGTH_STR = String.format("%02x", remainingBytes[(globalByteCount + 1)]) +
                        String.format("%02x", remainingBytes[(globalByteCount)]);

                    int TITLE_LENGTH = Integer.parseInt(TITLE_LENGTH_STR, 16);


                    String ARTIST_TYPE_LENGTH_STR = String.format("%02x", remainingBytes[(globalByteCount + 3)]) +
                        String.format("%02x", remainingBytes[(globalByteCount + 2)]);

                    int ARTIST_TYPE_LENGTH = Integer.parseInt(ARTIST_TYPE_LENGTH_STR, 16);

                    // The 10 bytes of length fields plus the old title and artist strings must fit
                    // inside the object body.
                    if (10 + TITLE_LENGTH + ARTIST_TYPE_LENGTH > OBJECT_SIZE - 16 - 8) {
                        throw new IOException("Invalid ASF content description lengths");
                    }

                    // The new title is stored as UTF-16LE with a two-byte terminator, so "Hi"
                    // takes 4 + 2 = 6. A null title leaves just the terminator, a length of 2.
                    if (title != null) {
                        titleBinary = title.getBytes("UTF-16LE");
                        iTitleLength = titleBinary.length + 2;
                    } else {
                        iTitleLength = 2;
                    }

                    if (artist != null) {
                        artistTypeBinary = artist.getBytes("UTF-16LE");
                        iArtistTypeLength = artistTypeBinary.length + 2;
                    } else {
                        iArtistTypeLength = 2;
                    }

                    // Splits the length into little-endian bytes. For example, 300 gives high 1
                    // and low 44, stored as {44, 1}.
                    double d = iTitleLength;
                    d = d / 256;
                    d = Math.floor(d);
                    int highByte = (int) d;
                    int lowByte = iTitleLength - (highByte * 256);
                    titleLengthBinary = new byte[]{(byte) lowByte, (byte) highByte};

                    d = iArtistTypeLength;
                    d = d / 256;
                    d = Math.floor(d);
                    highByte = (int) d;
                    lowByte = iArtistTypeLength - (highByte * 256);
                    artistLengthBinary = new byte[]{(byte) lowByte, (byte) highByte};

                    byte[] nullBinary = {
                            0, 0
                    };

                    // The new object size is the old size with the old title and artist lengths
                    // swapped for the new ones.
                    iTotalContentDescriptionLength = (OBJECT_SIZE - TITLE_LENGTH - ARTIST_TYPE_LENGTH) +
                        iTitleLength + iArtistTypeLength;

                    // The buffer holds the body only; the GUID and size prefix are added when the
                    // object is appended.
                    ByteBuffer mByteBuffer = ByteBuffer.allocate(iTotalContentDescriptionLength - 16 - 8);

                    mByteBuffer.put(titleLengthBinary);
                    mByteBuffer.put(artistLengthBinary);

                    // Copies the other three length fields (bytes 4 to 9) unchanged.
                    mByteBuffer.put(Arrays.copyOfRange(remainingBytes, (globalByteCount + 4), (globalByteCount + 10)));


                    if (titleBinary != null) {
                        mByteBuffer.put(titleBinary);
                    }

                    mByteBuffer.put(nullBinary);

                    if (artistTypeBinary != null) {
                        mByteBuffer.put(artistTypeBinary);
                    }


                    mByteBuffer.put(nullBinary);

                    // Copies the three remaining strings that follow the old title and artist, up
                    // to the end of the object.
                    mByteBuffer.put(Arrays.copyOfRange(remainingBytes,
                            (globalByteCount + 10 + TITLE_LENGTH + ARTIST_TYPE_LENGTH), (globalByteCount + OBJECT_SIZE - 16 - 8)));

                    contentDescriptionBuf = mByteBuffer.array();

                    // Full object size including the 24-byte GUID and size prefix, as the 8-byte
                    // size field expects.
                    int iTotalFilesSizeCDL = contentDescriptionBuf.length + 16 + 8;

                    double dSizeOf = iTotalFilesSizeCDL;

                    // Splits the size into eight base-256 digits, from hh (most significant) down
                    // to hll. For a size of 4660 (0x1234), hml is 0x12, hll is 0x34 and the rest
                    // are 0.
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hh = (int) dSizeOf;

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hl = (int) dSizeOf;
                    hl = hl - hh * 256 * 256 * 256 * 256 * 256 * 256 * 256;

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int lh = (int) dSizeOf;
                    lh = lh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int ll = (int) dSizeOf;
                    ll = ll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int ml = (int) dSizeOf;
                    ml = ml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int mh = (int) dSizeOf;
                    mh = mh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256);

                    dSizeOf = iTotalFilesSizeCDL;
                    dSizeOf = dSizeOf / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hml = (int) dSizeOf;
                    hml = hml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256) -
                        (mh * 256 * 256);

                    int hll = iTotalFilesSizeCDL;
                    hll = hll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256) -
                        (mh * 256 * 256) -
                        (hml * 256);

                    // Digits are stored least significant first, giving a little-endian 64-bit
                    // size.
                    byte[] contentDescriptionSize = {
                            (byte) hll, (byte) hml, (byte) mh, (byte) ml, (byte) ll, (byte) lh, (byte) hl, (byte) hh
                    };

                    // Appends the rebuilt object after whatever objects were already collected, so
                    // the file order is kept.
                    int iExtendedContentDescriptionLength = extendedContentDescriptionBuf != null? extendedContentDescriptionBuf.length : 0;

                    ByteBuffer mbbExtendedContentDescriptionBuf = ByteBuffer.allocate(iTotalFilesSizeCDL + iExtendedContentDescriptionLength);
                    if (extendedContentDescriptionBuf != null) {
                        mbbExtendedContentDescriptionBuf.put(extendedContentDescriptionBuf);
                    }

                    mbbExtendedContentDescriptionBuf.put(contentDescriptionGuid);
                    mbbExtendedContentDescriptionBuf.put(contentDescriptionSize);
                    if(contentDescriptionBuf != null) {
                        mbbExtendedContentDescriptionBuf.put(contentDescriptionBuf);
                    }
                    extendedContentDescriptionBuf = mbbExtendedContentDescriptionBuf.array();

                    // Moves the cursor past the object body; the title and artist were read at
                    // fixed offsets without moving it.
                    globalByteCount += (OBJECT_SIZE - 16 - 8);
                    DebugLog.log("");

                } else if (objectUuidStr.equalsIgnoreCase("40A4D0D207E3D21197F000A0C95EA850")) {
                    DebugLog.log("");

                    extendedContentDescriptionExists = true;

                    // Index just past this object's body, used to bound every descriptor read
                    // below.
                    int objectEnd = globalByteCount + OBJECT_SIZE - 16 - 8;

                    int iDescriptorCount = 0;

                    int iTotalDescriptionSize = 0;

                    byte[] attributeBuf = null;

                    // The existing descriptor count only drives the walk; the count written back
                    // is rebuilt from new and kept descriptors.
                    String DESCRIPTOR_COUNT_STR = String.format("%02x", remainingBytes[(globalByteCount + 1)]) +
                        String.format("%02x", remainingBytes[(globalByteCount)]);

                    int DESCRIPTOR_COUNT = Integer.parseInt(DESCRIPTOR_COUNT_STR, 16);

                    globalByteCount += 2;

                    // Sums the sizes of the new descriptors and counts them. The order here
                    // differs from the writing order below, but the total is the same.
                    int iAttrCount = 0;
                    if (genreBinary != null) {
                        iAttrCount += genreBinary.length;
                        iDescriptorCount++;
                    }
                    if (albumBinary != null) {
                        iAttrCount += albumBinary.length;
                        iDescriptorCount++;
                    }
                    if (albumArtistBinary != null) {
                        iAttrCount += albumArtistBinary.length;
                        iDescriptorCount++;
                    }
                    if (yearBinary != null) {
                        iAttrCount += yearBinary.length;
                        iDescriptorCount++;
                    }
                    if (trackBinary != null) {
                        iAttrCount += trackBinary.length;
                        iDescriptorCount++;
                    }
                    if (titleSortBinary != null) {
                        iAttrCount += titleSortBinary.length;
                        iDescriptorCount++;
                    }
                    if (artistSortBinary != null) {
                        iAttrCount += artistSortBinary.length;
                        iDescriptorCount++;
                    }
                    if (albumSortBinary != null) {
                        iAttrCount += albumSortBinary.length;
                        iDescriptorCount++;
                    }
                    if (composerBinary != null) {
                        iAttrCount += composerBinary.length;
                        iDescriptorCount++;
                    }
                    if (ratingBinary != null) {
                        iAttrCount += ratingBinary.length;
                        iDescriptorCount++;
                    }
                    if (lyricsBinary != null) {
                        iAttrCount += lyricsBinary.length;
                        iDescriptorCount++;
                    }
                    if (userPictureBinary != null) {
                        iAttrCount += userPictureBinary.length;
                        iDescriptorCount++;
                    }

                    // The new descriptors go first, in a fixed order; kept old descriptors are
                    // appended after them.
                    ByteBuffer mDescriptionAttributesBuffer = ByteBuffer.allocate(iAttrCount);

                    if (albumArtistBinary != null) {
                        mDescriptionAttributesBuffer.put(albumArtistBinary);
                    }
                    if (albumBinary != null) {
                        mDescriptionAttributesBuffer.put(albumBinary);
                    }
                    if (genreBinary != null) {
                        mDescriptionAttributesBuffer.put(genreBinary);
                    }
                    if (yearBinary != null) {
                        mDescriptionAttributesBuffer.put(yearBinary);
                    }
                    if (trackBinary != null) {
                        mDescriptionAttributesBuffer.put(trackBinary);
                    }
                    if (titleSortBinary != null) {
                        mDescriptionAttributesBuffer.put(titleSortBinary);
                    }
                    if (artistSortBinary != null) {
                        mDescriptionAttributesBuffer.put(artistSortBinary);
                    }
                    if (albumSortBinary != null) {
                        mDescriptionAttributesBuffer.put(albumSortBinary);
                    }
                    if (composerBinary != null) {
                        mDescriptionAttributesBuffer.put(composerBinary);
                    }
                    if (ratingBinary != null) {
                        mDescriptionAttributesBuffer.put(ratingBinary);
                    }
                    if (lyricsBinary != null) {
                        mDescriptionAttributesBuffer.put(lyricsBinary);
                    }
                    if (userPictureBinary != null) {
                        mDescriptionAttributesBuffer.put(userPictureBinary);
                    }

                    attributeBuf = mDescriptionAttributesBuffer.array();

                    DebugLog.log("");

                    // Each descriptor is a two-byte name length, the UTF-16LE name, a two-byte
                    // data type, a two-byte value length and the value.
                    for (int iAttrCounter = 0; iAttrCounter < DESCRIPTOR_COUNT; iAttrCounter++) {
                        int iNameLength = 0;
                        int iValueLength = 0;
                        String descriptorName = "";

                        String NAME_LENGTH_STR = String.format("%02x", remainingBytes[(globalByteCount + 1)]) +
                            String.format("%02x", remainingBytes[(globalByteCount)]);

                        globalByteCount += 2;

                        iNameLength = Integer.parseInt(NAME_LENGTH_STR, 16);

                        // The name must leave room for the four bytes of data type and value
                        // length before the object ends.
                        if (iNameLength > objectEnd - globalByteCount - 4) {
                            throw new IOException("Invalid ASF descriptor name length: " + iNameLength);
                        }

                        // A name of two bytes or fewer leaves descriptorName empty, so the switch
                        // keeps that descriptor unchanged.
                        if (iNameLength > 2) {
                            DebugLog.log("");

                            // Drops the trailing terminator only when both final bytes are zero. A
                            // single zero byte is also the high byte of any ASCII character in
                            // UTF-16LE, so it is not enough on its own. For example, a 16-byte
                            // name ending 00 00 decodes 14 bytes as "WM/Year".
                            String lastByteStr = String.format("%02x", remainingBytes[(globalByteCount + iNameLength - 1)]);

                            if (lastByteStr.equalsIgnoreCase("00")) {
                                lastByteStr = String.format("%02x", remainingBytes[(globalByteCount + iNameLength - 2)]);

                                if (lastByteStr.equalsIgnoreCase("00")) {
                                    DebugLog.log("");

                                    descriptorName = new String (Arrays.copyOfRange(remainingBytes,
                                        (globalByteCount), (globalByteCount + iNameLength - 2)), "UTF-16LE");
                                } else {
                                    DebugLog.log("");

                                    descriptorName = new String (Arrays.copyOfRange(remainingBytes,
                                        (globalByteCount), (globalByteCount + iNameLength)), "UTF-16LE");
                                }
                            } else {
                                DebugLog.log("");

                                descriptorName = new String (Arrays.copyOfRange(remainingBytes,
                                    (globalByteCount), (globalByteCount + iNameLength)), "UTF-16LE");
                            }

                            DebugLog.log("");
                        }

                        // The cursor moves past the name even when it was too short to decode.
                        globalByteCount += iNameLength;

                        DebugLog.log(descriptorName);

                        // skip the value data type
                        globalByteCount += 2;

                        // The value length sits after the two-byte data type.
                        String VALUE_LENGTH_STR = String.format("%02x", remainingBytes[(globalByteCount + 1)]) +
                            String.format("%02x", remainingBytes[(globalByteCount)]);

                        globalByteCount += 2;

                        iValueLength = Integer.parseInt(VALUE_LENGTH_STR, 16);

                        // The value must end within the object.
                        if (iValueLength > objectEnd - globalByteCount) {
                            throw new IOException("Invalid ASF descriptor value length: " + iValueLength);
                        }

                        // Size of the descriptors gathered so far; a kept descriptor is appended
                        // after them.
                        int iAttributeLength = 0;
                        if (attributeBuf != null) {
                            iAttributeLength = attributeBuf.length;
                        }

                        // Descriptors named here are dropped from the old data because this method
                        // writes its own version of each. They are dropped even when no new value
                        // was supplied.
                        switch (descriptorName) {
                            case "WM/Genre":
                                break;
                            case "WM/Year":
                                break;
                            case "WM/ArtistSortOrder":
                                break;
                            case "WM/TitleSortOrder":
                                break;
                            case "WM/AlbumSortOrder":
                                break;
                            case "WM/Composer":
                                break;
                            case "WM/SharedUserRating":
                                break;
                            case "WM/Lyrics":
                                break;
                            case "WM/AlbumArtist":
                                break;
                            case "WM/AlbumTitle":
                                break;
                            case "WM/TrackNumber":
                                break;
                            // Without keepOriginalArt the old picture is dropped, as it is when
                            // deletePicture is also set. Otherwise execution falls through to
                            // default and the old picture is kept.
                            case "WM/Picture":
                                if(!keepOriginalArt) {
                                    break;
                                }
                                if(deletePicture) {
                                    break;
                                }
                            default: {
                                // Copies the whole descriptor unchanged. The cursor stands 6 +
                                // name length bytes past its start (2 name length, the name, 2
                                // type, 2 value length), so that is where the copy begins.
                                ByteBuffer mAttributeBuffer = ByteBuffer.allocate(iAttributeLength + 2 + iNameLength + 2 + 2 + iValueLength);

                                if (attributeBuf != null) {
                                    mAttributeBuffer.put(attributeBuf);
                                }
                                // copy the whole descriptor, starting at its name length field
                                mAttributeBuffer.put(Arrays.copyOfRange(remainingBytes,
                                        globalByteCount - 6 - iNameLength,
                                        (globalByteCount - 6 - iNameLength + 2 + iNameLength + 2 + 2 + iValueLength)));

                                attributeBuf = mAttributeBuffer.array();

                                // Kept descriptors add to the count written into the rebuilt
                                // object.
                                iDescriptorCount++;

                                DebugLog.log(String.valueOf(attributeBuf.length));

                                break;
                            }
                        }

                        // Moves past the value to the next descriptor's name length.
                        globalByteCount += iValueLength;
                    }

                    int iAttributeLength = 0;
                    if (attributeBuf != null) {
                        iAttributeLength = attributeBuf.length;
                    }

                    DebugLog.log(String.valueOf(iAttributeLength));

                    // The rebuilt object is 16 GUID + 8 size + 2 count bytes plus all descriptors;
                    // for 100 descriptor bytes that is 126.
                    iAttributeLength += 16;

                    iTotalDescriptionSize = iAttributeLength + 8 + 2;

                    DebugLog.log(String.valueOf(iTotalDescriptionSize));

                    double dSizeOf = iTotalDescriptionSize;

                    // Same base-256 split as for the content description: eight digits, most
                    // significant first.
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hh = (int) dSizeOf;

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hl = (int) dSizeOf;
                    hl = hl - hh * 256 * 256 * 256 * 256 * 256 * 256 * 256;

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int lh = (int) dSizeOf;
                    lh = lh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256 / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int ll = (int) dSizeOf;
                    ll = ll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256 / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int ml = (int) dSizeOf;
                    ml = ml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256);

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256 / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int mh = (int) dSizeOf;
                    mh = mh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256);

                    dSizeOf = iTotalDescriptionSize;
                    dSizeOf = dSizeOf / 256;
                    dSizeOf = Math.floor(dSizeOf);
                    int hml = (int) dSizeOf;
                    hml = hml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256) -
                        (mh * 256 * 256);

                    int hll = iTotalDescriptionSize;
                    hll = hll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                        (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                        (lh * 256 * 256 * 256 * 256 * 256) -
                        (ll * 256 * 256 * 256 * 256) -
                        (ml * 256 * 256 * 256) -
                        (mh * 256 * 256) -
                        (hml * 256);

                    DebugLog.log(String.valueOf(hh));
                    DebugLog.log(String.valueOf(hl));
                    DebugLog.log(String.valueOf(lh));
                    DebugLog.log(String.valueOf(ll));
                    DebugLog.log(String.valueOf(ml));
                    DebugLog.log(String.valueOf(mh));
                    DebugLog.log(String.valueOf(hml));
                    DebugLog.log(String.valueOf(hll));

                    // Stored least significant first, as the 64-bit object size.
                    byte[] extendedContentDescriptionSize = {
                            (byte) hll, (byte) hml, (byte) mh, (byte) ml, (byte) ll, (byte) lh, (byte) hl, (byte) hh
                    };

                    // The descriptor count, new plus kept, goes into a little-endian two-byte
                    // field.
                    double d = iDescriptorCount;
                    d = d / 256;
                    d = Math.floor(d);
                    int highByte = (int) d;
                    int lowByte = iDescriptorCount - (highByte * 256);
                    byte[] attributeCountBinary = {(byte) lowByte, (byte) highByte};

                    int iTotalFilesSizeCDL2 = 0;
                    if(extendedContentDescriptionBuf != null) {
                        iTotalFilesSizeCDL2 = extendedContentDescriptionBuf.length;
                    }

                    // Appends the rebuilt extended object after the objects already collected.
                    ByteBuffer mByteBuffer2 = ByteBuffer.allocate(iTotalFilesSizeCDL2 + iTotalDescriptionSize);

                    if(extendedContentDescriptionBuf != null) {
                        mByteBuffer2.put(extendedContentDescriptionBuf);
                    }
                    mByteBuffer2.put(extendedContentDescriptionGuid);
                    mByteBuffer2.put(extendedContentDescriptionSize);
                    mByteBuffer2.put(attributeCountBinary);
                    if(attributeBuf != null) {
                        mByteBuffer2.put(attributeBuf);
                    }

                    extendedContentDescriptionBuf = mByteBuffer2.array();
                } else {
                    // Any other object, such as stream or file properties, is copied byte for
                    // byte.
                    DebugLog.log("");

                    //------------------------------------------------------------------------
                    //Get whole new object
                    int extendedContentDescriptionBinaryLength = extendedContentDescriptionBuf != null? extendedContentDescriptionBuf.length : 0;
                    DebugLog.log("");

                    ByteBuffer mByteBuffer3 = ByteBuffer.allocate(extendedContentDescriptionBinaryLength + OBJECT_SIZE);

                    if(extendedContentDescriptionBuf != null) {
                        mByteBuffer3.put(extendedContentDescriptionBuf);
                    }

                    // The cursor is already past the 24-byte prefix, so the copy starts 24 bytes
                    // back to include the GUID and size.
                    mByteBuffer3.put(Arrays.copyOfRange(remainingBytes,
                            (globalByteCount - 16 - 8),
                            (globalByteCount - 16 - 8 + OBJECT_SIZE)));

                    extendedContentDescriptionBuf = mByteBuffer3.array();

                    DebugLog.log("");

                    globalByteCount += (OBJECT_SIZE - 16 - 8);

                    DebugLog.log("");

                    //end whole new object
                    //----------------------------------------------------------------------------
                }

            }

            // With no content description in the source, a new one is built with the new title and
            // artist and three empty strings. It is appended after all copied objects.
            if(!contentDescriptionExists) {
                int iTitleLength = 0;
                byte[] titleBinary = null;
                byte[] titleLengthBinary = null;

                int iArtistTypeLength = 0;
                byte[] artistTypeBinary = null;
                byte[] artistLengthBinary = null;

                // A length of 2 marks a string holding only its terminator; it is used for the
                // three fields after title and artist.
                byte[] twoBinary = {
                        2, 0
                };

                int iTotalContentDescriptionLength = 0;

                if (title != null) {
                    titleBinary = title.getBytes("UTF-16LE");
                    iTitleLength = titleBinary.length + 2;
                } else {
                    iTitleLength = 2;
                }

                if (artist != null) {
                    artistTypeBinary = artist.getBytes("UTF-16LE");
                    iArtistTypeLength = artistTypeBinary.length + 2;
                } else {
                    iArtistTypeLength = 2;
                }

                double d = iTitleLength;
                d = d / 256;
                d = Math.floor(d);
                int highByte = (int) d;
                int lowByte = iTitleLength - (highByte * 256);
                titleLengthBinary = new byte[]{(byte) lowByte, (byte) highByte};

                d = iArtistTypeLength;
                d = d / 256;
                d = Math.floor(d);
                highByte = (int) d;
                lowByte = iArtistTypeLength - (highByte * 256);
                artistLengthBinary = new byte[]{(byte) lowByte, (byte) highByte};

                byte[] nullBinary = {
                        0, 0
                };

                iTotalContentDescriptionLength = iTitleLength + iArtistTypeLength + 34 + 2 + 2 + 2;

                ByteBuffer mByteBuffer = ByteBuffer.allocate(iTotalContentDescriptionLength);

                mByteBuffer.put(titleLengthBinary);
                mByteBuffer.put(artistLengthBinary);
                mByteBuffer.put(twoBinary);
                // Three length fields of 2 match the three terminator pairs that follow the
                // artist.
                mByteBuffer.put(twoBinary);
                mByteBuffer.put(twoBinary);
                if (titleBinary != null) {
                    mByteBuffer.put(titleBinary);
                }
                mByteBuffer.put(nullBinary);
                if (artistTypeBinary != null) {
                    mByteBuffer.put(artistTypeBinary);
                }
                mByteBuffer.put(nullBinary);
                mByteBuffer.put(nullBinary);
                mByteBuffer.put(nullBinary);
                mByteBuffer.put(nullBinary);

                contentDescriptionBuf = mByteBuffer.array();

                int iTotalFilesSizeCDL = contentDescriptionBuf.length + 16 + 8;

                double dSizeOf = iTotalFilesSizeCDL;

                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hh = (int) dSizeOf;

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hl = (int) dSizeOf;
                hl = hl - hh * 256 * 256 * 256 * 256 * 256 * 256 * 256;

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int lh = (int) dSizeOf;
                lh = lh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256);

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int ll = (int) dSizeOf;
                ll = ll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256);

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int ml = (int) dSizeOf;
                ml = ml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256);

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int mh = (int) dSizeOf;
                mh = mh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256);

                dSizeOf = iTotalFilesSizeCDL;
                dSizeOf = dSizeOf / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hml = (int) dSizeOf;
                hml = hml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256) -
                    (mh * 256 * 256);

                int hll = iTotalFilesSizeCDL;
                hll = hll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256) -
                    (mh * 256 * 256) -
                    (hml * 256);

                byte[] contentDescriptionSize = {
                        (byte) hll, (byte) hml, (byte) mh, (byte) ml, (byte) ll, (byte) lh, (byte) hl, (byte) hh
                };

                ByteBuffer mByteBuffer1 = ByteBuffer.allocate(iTotalFilesSizeCDL +
                        (extendedContentDescriptionBuf != null ? extendedContentDescriptionBuf.length : 0));

                if(extendedContentDescriptionBuf != null) {
                    mByteBuffer1.put(extendedContentDescriptionBuf);
                }
                mByteBuffer1.put(contentDescriptionGuid);
                mByteBuffer1.put(contentDescriptionSize);
                if(contentDescriptionBuf != null) {
                    mByteBuffer1.put(contentDescriptionBuf);
                }
                extendedContentDescriptionBuf = mByteBuffer1.array();
                // The object count in the preamble must include the appended object.
                NUMBER_OF_OBJECTS++;
            }

            // With no extended content description in the source, a new one holds only the new
            // descriptors. With no tags at all it is just its 26-byte header and a count of 0.
            if(!extendedContentDescriptionExists) {
                int iDescriptorCount = 0;
                int iAttrCount = 0;

                if (genreBinary != null) {
                    iAttrCount += genreBinary.length;
                    iDescriptorCount++;
                }
                if (albumBinary != null) {
                    iAttrCount += albumBinary.length;
                    iDescriptorCount++;
                }
                if (albumArtistBinary != null) {
                    iAttrCount += albumArtistBinary.length;
                    iDescriptorCount++;
                }
                if (yearBinary != null) {
                    iAttrCount += yearBinary.length;
                    iDescriptorCount++;
                }
                if (trackBinary != null) {
                    iAttrCount += trackBinary.length;
                    iDescriptorCount++;
                }
                if (titleSortBinary != null) {
                    iAttrCount += titleSortBinary.length;
                    iDescriptorCount++;
                }
                if (artistSortBinary != null) {
                    iAttrCount += artistSortBinary.length;
                    iDescriptorCount++;
                }
                if (albumSortBinary != null) {
                    iAttrCount += albumSortBinary.length;
                    iDescriptorCount++;
                }
                if (composerBinary != null) {
                    iAttrCount += composerBinary.length;
                    iDescriptorCount++;
                }
                if (ratingBinary != null) {
                    iAttrCount += ratingBinary.length;
                    iDescriptorCount++;
                }
                if (lyricsBinary != null) {
                    iAttrCount += lyricsBinary.length;
                    iDescriptorCount++;
                }
                if (userPictureBinary != null) {
                    iAttrCount += userPictureBinary.length;
                    iDescriptorCount++;
                }

                ByteBuffer mDescriptionAttributesBuffer = ByteBuffer.allocate(iAttrCount);

                if (albumArtistBinary != null) {
                    mDescriptionAttributesBuffer.put(albumArtistBinary);
                }
                if (albumBinary != null) {
                    mDescriptionAttributesBuffer.put(albumBinary);
                }
                if (genreBinary != null) {
                    mDescriptionAttributesBuffer.put(genreBinary);
                }
                if (yearBinary != null) {
                    mDescriptionAttributesBuffer.put(yearBinary);
                }
                if (trackBinary != null) {
                    mDescriptionAttributesBuffer.put(trackBinary);
                }
                if (titleSortBinary != null) {
                    mDescriptionAttributesBuffer.put(titleSortBinary);
                }
                if (artistSortBinary != null) {
                    mDescriptionAttributesBuffer.put(artistSortBinary);
                }
                if (albumSortBinary != null) {
                    mDescriptionAttributesBuffer.put(albumSortBinary);
                }
                if (composerBinary != null) {
                    mDescriptionAttributesBuffer.put(composerBinary);
                }
                if (ratingBinary != null) {
                    mDescriptionAttributesBuffer.put(ratingBinary);
                }
                if (lyricsBinary != null) {
                    mDescriptionAttributesBuffer.put(lyricsBinary);
                }
                if (userPictureBinary != null) {
                    mDescriptionAttributesBuffer.put(userPictureBinary);
                }

                byte[] attributeBuf = mDescriptionAttributesBuffer.array();

                int iAttributeLength = 0;
                if (attributeBuf != null) {
                    iAttributeLength = attributeBuf.length;
                }

                iAttributeLength += 16;

                // Same layout as the rebuilt object: descriptors plus 16 GUID, 8 size and 2 count
                // bytes.
                int iTotalDescriptionSize = iAttributeLength + 8 + 2;

                double dSizeOf = iTotalDescriptionSize;

                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hh = (int) dSizeOf;

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hl = (int) dSizeOf;
                hl = hl - hh * 256 * 256 * 256 * 256 * 256 * 256 * 256;

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int lh = (int) dSizeOf;
                lh = lh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256);

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256 / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int ll = (int) dSizeOf;
                ll = ll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256);

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256 / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int ml = (int) dSizeOf;
                ml = ml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256);

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256 / 256;
                dSizeOf = Math.floor(dSizeOf);
                int mh = (int) dSizeOf;
                mh = mh - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256);

                dSizeOf = iTotalDescriptionSize;
                dSizeOf = dSizeOf / 256;
                dSizeOf = Math.floor(dSizeOf);
                int hml = (int) dSizeOf;
                hml = hml - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256) -
                    (mh * 256 * 256);

                int hll = iTotalDescriptionSize;
                hll = hll - (hh * 256 * 256 * 256 * 256 * 256 * 256 * 256) -
                    (hl * 256 * 256 * 256 * 256 * 256 * 256) -
                    (lh * 256 * 256 * 256 * 256 * 256) -
                    (ll * 256 * 256 * 256 * 256) -
                    (ml * 256 * 256 * 256) -
                    (mh * 256 * 256) -
                    (hml * 256);

                byte[] extendedContentDescriptionSize = {
                        (byte) hll, (byte) hml, (byte) mh, (byte) ml, (byte) ll, (byte) lh, (byte) hl, (byte) hh
                };

                double d = iDescriptorCount;
                d = d / 256;
                d = Math.floor(d);
                int highByte = (int) d;
                int lowByte = iDescriptorCount - (highByte * 256);
                byte[] attributeCountBinary = {(byte) lowByte, (byte) highByte};

                int iTotalFilesSizeCDL2 = 0;
                if(extendedContentDescriptionBuf != null) {
                    iTotalFilesSizeCDL2 = extendedContentDescriptionBuf.length;
                }

                ByteBuffer mByteBuffer2 = ByteBuffer.allocate(iTotalFilesSizeCDL2 + iTotalDescriptionSize);

                if(extendedContentDescriptionBuf != null) {
                    mByteBuffer2.put(extendedContentDescriptionBuf);
                }
                mByteBuffer2.put(extendedContentDescriptionGuid);
                mByteBuffer2.put(extendedContentDescriptionSize);
                mByteBuffer2.put(attributeCountBinary);
                mByteBuffer2.put(attributeBuf);

                extendedContentDescriptionBuf = mByteBuffer2.array();
                // Counts the appended object in the preamble.
                NUMBER_OF_OBJECTS++;
            }


            DebugLog.log(title);
            DebugLog.log(artist);

            // The header size in the preamble covers the 30 preamble bytes plus all collected
            // objects.
            int iHeaderLength = extendedContentDescriptionBuf != null? extendedContentDescriptionBuf.length : 0;
            iHeaderLength += 30;
            // This split names the digits in reverse: ll is the most significant and hml the
            // second least. For 286 bytes, hml is 1 and the lowest byte is 30, so the field
            // becomes {30, 1, 0, 0, 0, 0, 0, 0}.
            int ll = iHeaderLength / 256 / 256 / 256 / 256 / 256 / 256 / 256;
            int lh = (iHeaderLength / 256 / 256 / 256 / 256 / 256 / 256) - (ll * 256 * 256 * 256 * 256 * 256 * 256);
            int ml = (iHeaderLength / 256 / 256 / 256 / 256 / 256)
                    - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                    - (lh * 256 * 256 * 256 * 256 * 256 * 256);
            int mh = (iHeaderLength / 256 / 256 / 256 / 256)
                    - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                    - (lh * 256 * 256 * 256 * 256 * 256 * 256)
                    - (ml * 256 * 256 * 256 * 256 * 256);
            int hl = (iHeaderLength / 256 / 256 / 256)
                    - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                    - (lh * 256 * 256 * 256 * 256 * 256 * 256)
                    - (ml * 256 * 256 * 256 * 256 * 256)
                    - (mh * 256 * 256 * 256 * 256);
            int hh = (iHeaderLength / 256 / 256)
                    - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                    - (lh * 256 * 256 * 256 * 256 * 256 * 256)
                    - (ml * 256 * 256 * 256 * 256 * 256)
                    - (mh * 256 * 256 * 256 * 256)
                    - (hl * 256 * 256 * 256);
            int hml = (iHeaderLength / 256)
                    - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                    - (lh * 256 * 256 * 256 * 256 * 256 * 256)
                    - (ml * 256 * 256 * 256 * 256 * 256)
                    - (mh * 256 * 256 * 256 * 256)
                    - (hl * 256 * 256 * 256)
                    - (hh * 256 * 256);
            byte[] headerSizeStr = {
                    (byte) (iHeaderLength
                            - (ll * 256 * 256 * 256 * 256 * 256 * 256 * 256)
                            - (lh * 256 * 256 * 256 * 256 * 256 * 256)
                            - (ml * 256 * 256 * 256 * 256 * 256)
                            - (mh * 256 * 256 * 256 * 256)
                            - (hl * 256 * 256 * 256)
                            - (hh * 256 * 256)
                            - (hml * 256)),
                    (byte) hml, (byte) hh, (byte) hl, (byte) mh, (byte) ml,
                    (byte) lh, (byte) ll
            };
            // Splits the object count into four little-endian bytes; 5 objects give {5, 0, 0, 0}.
            int iNumberOfHeaderObjects2 = NUMBER_OF_OBJECTS;
            ll = iNumberOfHeaderObjects2 / 256 / 256 / 256;
            lh = (iNumberOfHeaderObjects2 / 256 / 256) - (ll * 256);
            ml = (iNumberOfHeaderObjects2 / 256) - (ll * 256 * 256) - (lh * 256);
            mh = iNumberOfHeaderObjects2 - (ll * 256 * 256 * 256) - (lh * 256 * 256) - (ml * 256);
            byte[] headerNumStr2 = {
                    (byte) mh,
                    (byte) ml, (byte) lh, (byte) ll
            };
            // Reassembles the header from the source GUID and reserved bytes, the new size and
            // count, and the collected objects.
            ByteBuffer mByteBuffer = ByteBuffer.allocate(iHeaderLength);

            mByteBuffer.put(HEADER_GUID);
            mByteBuffer.put(headerSizeStr);
            mByteBuffer.put(headerNumStr2);
            mByteBuffer.put(RESERVED);
            if(extendedContentDescriptionBuf != null) {
                mByteBuffer.put(extendedContentDescriptionBuf);
            }

            // The header goes out first; the source stream is positioned just past the old header,
            // so the copy below continues with the data that followed it.
            mWmaTaggedFileOutputStream.write(mByteBuffer.array());

            try {
                // Audio is copied in 1,024,000-byte chunks.
                byte[] chunk = new byte[1024000];

                DebugLog.log("");

                int bytesRead = 0;
                int totalByteReaded = 0;
                double fileProgress = 0;

                while ((bytesRead = mWmaFileInputStream.read(chunk)) != -1) {
                    DebugLog.log("");

                    // Both counters add the full chunk size, not the bytes actually read. Progress
                    // and the limit therefore step in whole chunks.
                    fileProgress += 1024000;
                    totalByteReaded += 1024000;

                    try {
                        DebugLog.log(String.valueOf(audioLimit));

                        // Trims the chunk that crosses the limit. With a limit of 1,500,000, the
                        // first chunk (total 1,024,000) is written whole. The second is cut to
                        // 1,500,000 - 1,024,000 = 476,000 bytes. Later chunks compute a negative
                        // count, so nothing more is written, though reading continues to the end.
                        if (audioLimit > 0 && totalByteReaded > audioLimit) {
                            bytesRead = audioLimit - (totalByteReaded - 1024000);
                        }

                        DebugLog.log(String.valueOf(bytesRead));

                        if (bytesRead > 0) {
                            mWmaTaggedFileOutputStream.write(chunk, 0, bytesRead);
                        }

                        // Works out to fileProgress * 50 / dFileSize, so this copy covers half of
                        // a 0 to 100 scale. After one chunk of a 4,096,000-byte file, 12.5 rounds
                        // to 13.
                        double dPercent = (fileProgress / 1000) * 100;
                        dPercent = dPercent / (dFileSize / 1000 * 2);
                        int finalPercent = (int) Math.round(dPercent);

                        // The copy never reports more than 49.
                        if (finalPercent > 49) {
                            finalPercent = 49;
                        }

                        DebugLog.log("");

                        if (progressDialog != null) {
                            progressDialog.setProgress(finalPercent);
                        }

                        DebugLog.log("");
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }

                    DebugLog.log("");
                }

                DebugLog.log("");

                // The data is flushed and synced to the device before closing, so the file is
                // complete on storage when this method returns.
                mWmaTaggedFileOutputStream.flush();
                mWmaTaggedFileOutputStream.getFD().sync();
                mWmaTaggedFileOutputStream.close();

                DebugLog.log("");

            } finally {
                // Clearing the field after closing stops the outer finally from closing the input
                // a second time.
                mWmaFileInputStream.close();
                mWmaFileInputStream = null;
            }
        } catch (Throwable e) {
            // Passes every Throwable on unchanged, checked exceptions included, without wrapping.
            // The throw keyword tells the compiler this path ends.
            throw sneakyThrow(e);
        } finally {
            // Closes the streams if the failure happened before the inner try took charge of them.
            if (mWmaFileInputStream != null) {
                mWmaFileInputStream.close();
            }
            if (mWmaTaggedFileOutputStream != null) {
                mWmaTaggedFileOutputStream.close();
            }
        }

        return true;
    }

    /**
     * Builds a complete WM/SharedUserRating descriptor for the extended content description.
     * Ratings 1 to 5 map to stored values 1, 25, 50, 75 and 99.
     */
    public byte[] buildRatingAttribute(int rating) throws UnsupportedEncodingException {
        byte[] sharedUserRatingKeyBinary = "WM/SharedUserRating".getBytes("UTF-16LE");
        ByteBuffer mByteBuffer = null;

        // 50 bytes = 2 name length + 38 name + 10 bytes of terminator, type, value length and
        // value.
        mByteBuffer = ByteBuffer.allocate(50);

        // 40 is the name's byte length: 19 UTF-16LE characters give 38 bytes, plus 2 for the
        // terminator.
        mByteBuffer.put(new byte[]{40, 0});

        mByteBuffer.put(sharedUserRatingKeyBinary);

        // name terminator, DWORD data type, value length 4, value
        byte[] oneBinary = {0, 0, 3, 0, 4, 0, 1, 0, 0, 0};
        byte[] twoBinary = {0, 0, 3, 0, 4, 0, 25, 0, 0, 0};
        byte[] threeBinary = {0, 0, 3, 0, 4, 0, 50, 0, 0, 0};
        byte[] fourBinary = {0, 0, 3, 0, 4, 0, 75, 0, 0, 0};
        byte[] fiveBinary = {0, 0, 3, 0, 4, 0, 99, 0, 0, 0};


        // Only 1 to 5 have a value; writeTaggedFile calls this only for ratings above zero.
        switch(rating)
        {
            case 1:
                mByteBuffer.put(oneBinary);
                break;
            case 2:
                mByteBuffer.put(twoBinary);
                break;
            case 3:
                mByteBuffer.put(threeBinary);
                break;
            case 4:
                mByteBuffer.put(fourBinary);
                break;
            case 5:
                mByteBuffer.put(fiveBinary);
                break;
            default:
                break;
        }
        return mByteBuffer.array();
    }


    /**
     * Encodes one string tag as an extended content description descriptor. The key must be one of
     * the ten names tested below, because attributeName is dereferenced right after them.
     */
    public byte[] buildTextAttribute(String key, String value) throws UnsupportedEncodingException {

        byte[] attributeKeyBinary = null;
        byte[] zeroValueBinary = {
                0, 0
        };

        // an unknown key leaves the attribute name null
        String attributeName = null;

        if(key.equals("album")) {
            attributeName = "WM/AlbumTitle";
        }

        if(key.equals("album_art")) {
            attributeName = "WM/AlbumArtist";
        }

        if(key.equals("genre")) {
            attributeName = "WM/Genre";
        }

        if(key.equals("year")) {
            attributeName = "WM/Year";
        }

        if(key.equals("track")) {
            attributeName = "WM/TrackNumber";
        }

        if(key.equals("title_r")) {
            attributeName = "WM/TitleSortOrder";
        }

        if(key.equals("artist_r")) {
            attributeName = "WM/ArtistSortOrder";
        }

        if(key.equals("album_r")) {
            attributeName = "WM/AlbumSortOrder";
        }

        if(key.equals("make")) {
            attributeName = "WM/Composer";
        }

        if(key.equals("lyric")) {
            attributeName = "WM/Lyrics";
        }

        // The name is stored in UTF-16LE; the two-byte terminator is written separately below.
        attributeKeyBinary = attributeName.getBytes("UTF-16LE");

        // The name length counts the terminator. "WM/AlbumTitle" has 13 characters, giving 26 + 2
        // = 28.
        int iAttributeKeyLength = attributeKeyBinary.length + 2;

        // Splits the length into a little-endian byte pair, low byte first.
        double d = iAttributeKeyLength;
        d = d/256;
        d = Math.floor(d);
        int highByte = (int) d;
        int lowByte = iAttributeKeyLength - (highByte*256);

        byte[] mAttributeLengthBinary = {(byte) lowByte, (byte) highByte};


        byte[] attributeValueBinary = value.getBytes("UTF-16LE");

        // The value length likewise counts its terminator, so "Abc" gives 6 + 2 = 8.
        int iAttributeValueLength = attributeValueBinary.length + 2;

        d = iAttributeValueLength;
        d = d/256;
        d = Math.floor(d);
        highByte = (int) d;
        lowByte = iAttributeValueLength - (highByte*256);

        byte[] mAttributeValueLengthBinary = {(byte) lowByte, (byte) highByte};

        DebugLog.log("");

        // For album "Abc" this is 28 + 2 + 2 + 2 + 8 = 42 bytes: name length, name, terminator,
        // data type, value length, value and terminator.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(iAttributeKeyLength+2+2+2+iAttributeValueLength);

        mByteBuffer.put(mAttributeLengthBinary);
        mByteBuffer.put(attributeKeyBinary);
        mByteBuffer.put(zeroValueBinary);
        // Data type 0 marks the value as a Unicode string.
        mByteBuffer.put(zeroValueBinary);
        mByteBuffer.put(mAttributeValueLengthBinary);
        mByteBuffer.put(attributeValueBinary);
        // Terminator of the value, counted in its length.
        mByteBuffer.put(zeroValueBinary);

        DebugLog.log("");

        return mByteBuffer.array();
    }

    /**
     * Encodes a JPEG as a WM/Picture descriptor. The value is a picture type byte, a four-byte
     * data length, the MIME type, an empty description and the image bytes.
     */
    public byte[] buildPictureAttribute(byte[] picture) throws UnsupportedEncodingException {
        DebugLog.log("");

        // Picture type 0 is the single byte at the start of the value.
        byte[] pictureTypeBinary = {
                0
        };

        byte[] attributeKeyBinary = "WM/Picture".getBytes("UTF-16LE");

        DebugLog.log("");

        // "WM/Picture" is 10 characters, so 20 bytes plus 2 for the terminator gives 22.
        int iAttributeKeyLength = attributeKeyBinary.length + 2;

        double d = iAttributeKeyLength;
        d = d/256;
        d = Math.floor(d);
        int highByte = (int) d;
        int lowByte = iAttributeKeyLength - (highByte*256);

        byte[] mAttributeLengthBinary = {(byte) lowByte, (byte) highByte};


        // Only the low two bytes of the picture length come from here; the upper two are the zeros
        // at the start of the literal below. The field is exact for pictures under 65536 bytes,
        // which the shrinking loop in writeTaggedFile aims for.
        int iAttributeValueLength = picture.length;

        d = iAttributeValueLength;
        d = d/256;
        d = Math.floor(d);
        int valueHighByte = (int) d;

        DebugLog.log("");

        // The 29 bytes besides the image are 1 type byte, 4 length bytes, 22 bytes of "image/jpeg"
        // with its terminator, and 2 for the empty description.
        iAttributeValueLength = picture.length + 29;

        d = iAttributeValueLength;
        d = d/256;
        d = Math.floor(d);
        highByte = (int) d;
        lowByte = iAttributeValueLength - (highByte*256);

        DebugLog.log("");

        byte[] mAttributeValueLengthBinary = {
                (byte) (picture.length - valueHighByte*256),
                (byte) (valueHighByte)
        };
        byte[] mAttributeValueLengthBinary2 = {(byte) lowByte, (byte) highByte};

        DebugLog.log("");

        // The total is 22 + 6 + picture.length + 29. The 22 covers the 2-byte name length and 20
        // name bytes; the 6 covers the name terminator, data type and value length.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(iAttributeKeyLength+2+2+2+picture.length+29);

        mByteBuffer.put(mAttributeLengthBinary);
        mByteBuffer.put(attributeKeyBinary);

        mByteBuffer.put(new byte[]{0, 0});
        // Data type 1 marks the value as a byte array.
        mByteBuffer.put(new byte[]{1, 0});
        // This two-byte value length must cover picture.length + 29, which again bounds the
        // picture size.
        mByteBuffer.put(mAttributeValueLengthBinary2);
        mByteBuffer.put(pictureTypeBinary);
        mByteBuffer.put(mAttributeValueLengthBinary);
        // high bytes of the picture length, MIME type "image/jpeg" and an empty description
        mByteBuffer.put(new byte[]{0, 0, 'i', 0, 'm', 0, 'a', 0, 'g', 0, 'e', 0, '/', 0,
                'j', 0, 'p', 0, 'e', 0, 'g', 0, 0, 0, 0, 0});
        mByteBuffer.put(picture);

        DebugLog.log("");

        return mByteBuffer.array();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable object is thrown as it
        // is. At the call site T becomes RuntimeException, so the compiler asks for no throws
        // clause.
        throw (T) thrown;
    }
}
