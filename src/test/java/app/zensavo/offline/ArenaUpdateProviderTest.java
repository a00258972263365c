/*
 * Checks, under Robolectric, the content provider whose authority is the package name plus
 * ".updates": it serves the APK_NAME file from the app's cache directory as a one-row query and a
 * readable stream, and it rejects other file names, writes and inserts.
 */
package app.zensavo.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArenaUpdateProviderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();
  /**
   * This is the only URI the tests expect the provider to answer. Its path is APK_NAME.
   */
  private final Uri apk =
      Uri.parse("content://" + context.getPackageName() + ".updates/" + ArenaUpdates.APK_NAME);

  @Test public void servesTheDownloadedApkReadOnly() throws Exception {
    // Before the file exists, the query still returns a cursor, but with no rows, so moveToFirst
    // gives false rather than the cursor being null.
    try (Cursor absent = resolver.query(apk, null, null, null, null)) {
      assertFalse(absent.moveToFirst());
    }
    byte[] bytes = { 1, 2, 3 };
    // Writing the bytes straight into the cache directory plays the part of a finished download,
    // since the provider reads that file.
    Files.write(new File(context.getCacheDir(), ArenaUpdates.APK_NAME).toPath(), bytes);
    try (Cursor row = resolver.query(apk, null, null, null, null)) {
      row.moveToFirst();
      // Column 0 holds the file name and column 1 its length in bytes, here 3 for the three bytes
      // written.
      assertEquals(ArenaUpdates.APK_NAME, row.getString(0));
      assertEquals(3L, row.getLong(1));
    }
    try (InputStream in = resolver.openInputStream(apk)) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    assertEquals(ArenaUpdates.APK_MIME, resolver.getType(apk));
    // Opening the URI for writing fails with FileNotFoundException, so readers can only read it.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(apk));
  }

  @Test public void refusesOtherPathsAndChanges() {
    Uri other = Uri.parse("content://" + context.getPackageName() + ".updates/other.apk");
    // Another file name under the same authority fails with IllegalArgumentException, and insert
    // fails with UnsupportedOperationException.
    assertThrows(IllegalArgumentException.class,
        () -> resolver.query(other, null, null, null, null));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(apk, new ContentValues()));
  }
}
