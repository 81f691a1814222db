package tk2013.mp3_tag_convert;

/** Where Back and an empty edit list lead: the same song list. */
public class SelectedActivity extends MainActivity {
}
