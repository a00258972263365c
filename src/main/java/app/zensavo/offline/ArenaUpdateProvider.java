/*
 * Serves the one downloaded update APK from the app's cache directory as a read-only content URI
 * that an outside installer can open. Every read entry point first resolves the URI through
 * file(), which accepts only one fixed path, and all write operations throw.
 */
package app.zensavo.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ArenaUpdateProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  /**
   * Only the exact path "/arena-update.apk" maps to a file. Any other path throws, and so does a
   * URI with no path, because getPath() then returns null and the equals check fails.
   */
  private File file(Uri uri) {
    if (!"/arena-update.apk".equals(uri.getPath()))
      throw new IllegalArgumentException("Unknown file");
    return new File(getContext().getCacheDir(), ArenaUpdates.APK_NAME);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Any mode other than exactly "r", such as "w" or "rw", is refused, so callers can only read.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(
        file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String select,
      String[] args, String sort) {
    File file = file(uri);
    // A null projection falls back to name and size. A requested column other than these two stays
    // null in the row.
    if (projection == null)
      projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    Object[] values = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = file.getName();
      if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    // If the APK is not present, the cursor has the columns but no rows, instead of one row
    // reporting size 0.
    if (file.isFile()) cursor.addRow(values);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    // Called only for its check, so an unknown path throws instead of reporting the APK type.
    file(uri);
    return ArenaUpdates.APK_MIME;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String where,
      String[] args) { throw new UnsupportedOperationException(); }
}
