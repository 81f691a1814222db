package tk2013.mp3_tag_convert;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's part, not the app's: Robolectric's MediaMetadataRetriever finds no embedded picture in
 * any file. This shadow returns the file's first picture, read with jaudiotagger, as the device's
 * retriever would. robolectric.properties registers it for the start and every test.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowPictureRetriever extends ShadowMediaMetadataRetriever {
    /** Held here, since a logger that is collected loses its level: jaudiotagger's INFO lines stay out of the output. */
    private static final Logger JAUDIOTAGGER = Logger.getLogger("org.jaudiotagger");

    static {
        JAUDIOTAGGER.setLevel(Level.WARNING);
    }

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // Kept so getEmbeddedPicture can open the file itself. super still records the source for
        // the calls it shadows.
        this.path = path;
        super.setDataSource(path);
    }

    /** The first picture of the file's tag; null with no tag, no picture, or a file that can't be read. */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        try {
            // The file is read again on every call, not cached, so a tag written after
            // setDataSource is still seen.
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }
}
