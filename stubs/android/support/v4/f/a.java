// Stand-in for the support library's document file, over file: URIs only (a tree granted as a
// plain folder).
package android.support.v4.f;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class a {
    private final File file;

    private a(File file) {
        this.file = file;
    }

    /** The document tree at the given file: URI. */
    public static a a(Context context, Uri treeUri) {
        return new a(new File(treeUri.getPath()));
    }

    /** The child with the given name, or null. */
    public a a(String name) {
        File child = new File(file, name);
        return child.exists() ? new a(child) : null;
    }

    /** The name. */
    public String b() {
        return file.getName();
    }

    /** Whether this is a file. */
    public boolean c() {
        return file.isFile();
    }

    /** Whether it exists. */
    public boolean e() {
        return file.exists();
    }

    /** Deletes it. */
    public boolean f() {
        return file.delete();
    }

    /** The children. */
    public a[] g() {
        File[] files = file.listFiles();
        a[] children = new a[files == null ? 0 : files.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new a(files[i]);
        }
        return children;
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }
}
