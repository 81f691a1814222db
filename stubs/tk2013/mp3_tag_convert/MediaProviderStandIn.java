// Stand-in for the device's media provider (authority "media"), over an in-memory SQLite database.
// Tests and the start register it with
// Robolectric.setupContentProvider(MediaProviderStandIn.class, "media"). Every volume name shares
// one audio table; artists, albums and genres are views over its rows, their ids kept stable per
// name in the names table. Playlists, their members and album art rows are tables of their own.
package tk2013.mp3_tag_convert;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

public class MediaProviderStandIn extends ContentProvider {
    // Path, table or view, and the column that the path's number selects.
    private static final String[][] PATHS = {
        {"*/audio/media", "audio", null},
        {"*/audio/media/#", "audio", "_id"},
        {"*/audio/artists", "artists", null},
        {"*/audio/albums", "albums", null},
        {"*/audio/genres", "genres", null},
        {"*/audio/genres/#/members", "audio", "genre_id"},
        {"*/audio/playlists", "playlists", null},
        {"*/audio/playlists/#", "playlists", "_id"},
        {"*/audio/playlists/#/members", "members", "playlist_id"},
        {"*/audio/music_playlists/#/members", "members", "playlist_id"},
        {"*/audio/albumart/#", "albumart", "album_id"},
    };
    // Fills in the names' ids of the row that was just inserted or updated.
    private static final String SET_IDS = " ON audio BEGIN"
        + " INSERT OR IGNORE INTO names (kind, name) VALUES"
        + " ('artist', NEW.artist), ('album', NEW.album), ('genre', NEW.genre);"
        + " UPDATE audio SET artist_id = (SELECT _id FROM names WHERE kind = 'artist' AND name = NEW.artist),"
        + " album_id = (SELECT _id FROM names WHERE kind = 'album' AND name = NEW.album),"
        + " genre_id = (SELECT _id FROM names WHERE kind = 'genre' AND name = NEW.genre)"
        + " WHERE _id = NEW._id; END";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < PATHS.length; i++) {
            matcher.addURI("media", PATHS[i][0], i);
        }
        // An in-memory database, so every row is lost when the provider is created again, while
        // the device's media store keeps its rows.
        db = SQLiteDatabase.create(null);
        for (String sql : new String[] {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, album TEXT, genre TEXT, year INTEGER, track INTEGER,"
                + " artist_id INTEGER, album_id INTEGER, genre_id INTEGER)",
            "CREATE TABLE names (_id INTEGER PRIMARY KEY, kind TEXT, name TEXT NOT NULL,"
                + " UNIQUE (kind, name))",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE albumart (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, _data TEXT)",
            "CREATE TRIGGER audio_inserted AFTER INSERT" + SET_IDS,
            "CREATE TRIGGER audio_updated AFTER UPDATE OF artist, album, genre" + SET_IDS,
            "CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
                + " DELETE FROM members WHERE audio_id = OLD._id; END",
            "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
                + " DELETE FROM members WHERE playlist_id = OLD._id; END",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio WHERE artist IS NOT NULL GROUP BY artist_id",
            "CREATE VIEW albums AS SELECT album_id AS _id, album,"
                + " (SELECT MAX(_data) FROM albumart WHERE albumart.album_id = audio.album_id) AS album_art,"
                + " lower(album) AS album_key, CASE COUNT(DISTINCT artist) WHEN 1 THEN MAX(artist) END AS artist,"
                + " COUNT(*) AS numsongs FROM audio WHERE album IS NOT NULL GROUP BY album_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name"
                + " FROM audio WHERE genre IS NOT NULL GROUP BY genre_id",
        }) {
            db.execSQL(sql);
        }
        return true;
    }

    // The row of PATHS that the URI matches.
    private String[] path(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return PATHS[code];
    }

    // The selection narrowed to the number in the URI.
    private String where(Uri uri, String[] path, String selection) {
        return path[2] == null ? selection
            : DatabaseUtils.concatenateWhere(path[2] + " = " + number(uri, path), selection);
    }

    private long number(Uri uri, String[] path) {
        return Long.parseLong(uri.getPathSegments().get(Arrays.asList(path[0].split("/")).indexOf("#")));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] path = path(uri);
        // Only the columns created in onCreate exist. A projection or selection naming another
        // MediaStore column, such as duration, makes SQLite throw here, where the device's
        // provider would answer it.
        return db.query(path[1], projection, where(uri, path, selection), selectionArgs, null, null,
            sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] path = path(uri);
        values = new ContentValues(values);
        if (path[2] != null && !path[2].equals("_id")) {
            values.put(path[2], number(uri, path));
        }
        long id = db.insertOrThrow(path[1], null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] path = path(uri);
        return db.update(path[1], values, where(uri, path, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] path = path(uri);
        return db.delete(path[1], where(uri, path, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, while the device's media provider answers
        // audio URIs with types such as vnd.android.cursor.dir/audio.
        return null;
    }
}
