/*
 * The start command (README): launches ArenaActivity under Robolectric against the stand-in
 * update channel and plays only the user's and the system's part, printing what each step shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import app.zensavo.offline.ArenaActivity;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sets the channel's signer before setup, settles, taps the positive button twice, allows installs
 * and returns the settings result, then prints the install URI's first two query columns and its
 * bytes' SHA-256; shown keeps each dialog printed once, and finally stops the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class StartArena {
  private int shown;

  @Test public void start() throws Exception {
    Process channel = Host.channel();
    try {
      ActivityController<ArenaActivity> launch = Robolectric.buildActivity(ArenaActivity.class);
      Activity activity = launch.get();
      Host.installedSigner(activity, Host.channelSigner());
      launch.setup();
      Host.settle(activity);
      printDialogs();
      System.out.println("User taps Обновить");
      Host.tap(activity, DialogInterface.BUTTON_POSITIVE);
      printDialogs();
      System.out.println("User taps Открыть настройки");
      Host.tap(activity, DialogInterface.BUTTON_POSITIVE);
      Intent settings = shadowOf(activity).getNextStartedActivity();
      System.out.println("Settings: " + settings.toUri(0) + "\nUser allows installs from this app");
      shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
      Intent install = shadowOf(activity).getNextStartedActivity();
      System.out.println("Installer: " + install.getAction() + " " + install.toUri(0) + "\nClip: "
          + install.getClipData().getItemAt(0).getUri());
      ContentResolver installer = activity.getContentResolver();
      try (Cursor row = installer.query(install.getData(), null, null, null, null);
           InputStream apk = installer.openInputStream(install.getData())) {
        row.moveToFirst();
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readAllBytes());
        System.out.println("Installer reads " + row.getString(0) + ", size " + row.getLong(1)
            + ", sha256 " + HexFormat.of().formatHex(sha256));
      }
      launch.destroy();
    } finally {
      channel.destroy();
    }
  }

  private void printDialogs() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (; shown < dialogs.size(); shown++) {
      ShadowAlertDialog dialog = shadowOf((AlertDialog) dialogs.get(shown));
      System.out.println("Dialog: " + dialog.getTitle() + " | " + dialog.getMessage());
    }
  }
}
