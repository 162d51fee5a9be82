// Replacement for androidx.core.content.FileProvider, which no registry here serves: a file in the
// app's files or cache folder, the roots that res/xml/filepaths.xml names, is shared as
// content://authority/files/... or content://authority/cache/..., and opened for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        for (String name : new String[]{"files", "cache"}) {
            String root = canonical(root(context, name));
            if (path.startsWith(root + "/")) {
                Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(name);
                for (String segment : path.substring(root.length() + 1).split("/")) {
                    uri.appendPath(segment);
                }
                return uri.build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : root(getContext(), segments.get(0));
        File file = root == null ? null : new File(root, String.join("/", segments.subList(1, segments.size())));
        if (file == null || !canonical(file).startsWith(canonical(root) + "/")) {
            throw new FileNotFoundException("No shared file for " + uri);
        }
        // Mode is ignored and the file always opens read-only; the library honours the mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static File root(Context context, String name) {
        switch (name) {
            case "files":
                return context.getFilesDir();
            case "cache":
                return context.getCacheDir();
            default:
                return null;
        }
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here; the library answers with the file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null; the library gives the MIME type for the file's extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing; the library deletes the file and returns 1 if it did.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
