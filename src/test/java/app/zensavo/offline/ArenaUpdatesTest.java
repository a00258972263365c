package app.zensavo.offline;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the update jobs from the launcher activity against the stand-in channel (stubs/channel). */
@RunWith(RobolectricTestRunner.class)
public class ArenaUpdatesTest {
  /**
   * This is the directory the channel serves. serve() rewrites its manifest.json, which all tests
   * share, so restoreManifest must put the original text back.
   */
  private static final File WWW = new File("target/channel/www");
  private static Process channel;
  /**
   * Holds the original manifest text, read once after the channel starts, so that tests can derive
   * variants from it.
   */
  private static String manifest;
  private ActivityController<ArenaActivity> launched;

  @BeforeClass public static void startChannel() throws Exception {
    channel = Host.channel();
    manifest = Files.readString(new File(WWW, "manifest.json").toPath());
  }

  @AfterClass public static void stopChannel() { channel.destroy(); }

  @Before public void installed() throws Exception {
    // Records the app as signed by the channel's key, which also signs the served APK, so the
    // signer check passes unless a test replaces it.
    Host.installedSigner(RuntimeEnvironment.getApplication(), Host.channelSigner());
    // Installs from this app start out refused, so the install step first goes through the Android
    // permission dialog.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setCanRequestPackageInstalls(false);
  }

  @After public void restoreManifest() throws Exception { serve(manifest); }

  @Test public void checkOffersTheNewerVersion() throws Exception {
    launch();
    assertEquals("Доступно обновление 2.0", title());
  }

  @Test public void checkIsSilentForOldMalformedForeignOrOversizedManifests() throws Exception {
    // Each variant breaks one thing: an old version code of 1, a sha256 that is not a digest, an
    // APK URL on another host, and a body grown by 16 * 1024 = 16384 padding characters.
    JSONObject[] variants = {
        new JSONObject(manifest).put("versionCode", 1),
        new JSONObject(manifest).put("sha256", "not a digest"),
        new JSONObject(manifest).put("apk", "https://updates.invalid/arena-2.apk"),
        new JSONObject(manifest).put("padding", "x".repeat(16 * 1024)) };
    for (int i = 0; i < variants.length; i++) {
      serve(variants[i].toString());
      launch();
      // No variant may show any dialog, so the latest dialog stays null through the whole loop. A
      // dialog shown for one variant would also fail every later one.
      assertNull("variant " + i, ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test public void downloadKeepsOnlyTheVerifiedApk() throws Exception {
    Host.tap(launch(), BUTTON_POSITIVE);
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    // After the download, the cache must hold exactly one file, APK_NAME, with nothing else left
    // beside it, and its bytes must equal the channel's arena-2.apk.
    assertArrayEquals(new String[] { ArenaUpdates.APK_NAME }, cache.list());
    assertArrayEquals(Files.readAllBytes(new File(WWW, "arena-2.apk").toPath()),
        Files.readAllBytes(new File(cache, ArenaUpdates.APK_NAME).toPath()));
  }

  @Test public void downloadRejectsAWrongHashOrAnotherSigner() throws Exception {
    // The value is 64 hex characters, the right shape for a SHA-256 digest, so the manifest is
    // accepted and the rejection has to come after the download.
    serve(new JSONObject(manifest).put("sha256", "0".repeat(64)).toString());
    assertDownloadFails();
    serve(manifest);
    // A one-byte signature differs from the channel key's certificate, so the downloaded APK's
    // signer no longer matches the installed app.
    Host.installedSigner(RuntimeEnvironment.getApplication(), new Signature(new byte[] { 1 }));
    assertDownloadFails();
  }

  @Test public void installOpensTheContentUriOnceAllowed() throws Exception {
    ArenaActivity activity = launch();
    Host.tap(activity, BUTTON_POSITIVE);
    assertEquals("Разрешение Android", title());
    Host.tap(activity, BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:app.zensavo.offline", settings.getDataString());
    // Permission is granted before the result is delivered. ArenaActivity passes every
    // PERMISSION_REQUEST result to permissionResult whatever its result code, so the updater must
    // check the permission itself.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer gets the provider's content URI rather than a file path. It carries only the
    // read-grant flag, and the same URI is repeated as the clip data item.
    assertEquals("content://app.zensavo.offline.updates/arena-update.apk",
        install.getDataString());
    assertEquals(ArenaUpdates.APK_MIME, install.getType());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
  }

  @Test public void noInstallerWhenDeniedOrCancelled() throws Exception {
    ArenaActivity denied = launch();
    Host.tap(denied, BUTTON_POSITIVE);
    Host.tap(denied, BUTTON_POSITIVE);
    // The denied case returns RESULT_CANCELED from settings while permission is still refused. The
    // cancelled case below taps the negative button on the permission dialog instead.
    shadowOf(denied).receiveResult(
        shadowOf(denied).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertNoInstallerOnceAllowed(denied);
    ArenaActivity cancelled = launch();
    Host.tap(cancelled, BUTTON_POSITIVE);
    Host.tap(cancelled, BUTTON_NEGATIVE);
    assertNoInstallerOnceAllowed(cancelled);
  }

  /**
   * Destroying the activity calls the updater's close, which must dismiss the offer dialog that is
   * still showing.
   */
  @Test public void destroyDismissesTheDialog() throws Exception {
    launch();
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    launched.destroy();
    assertFalse(offer.isShowing());
  }

  private ArenaActivity launch() throws Exception {
    // setup runs the activity through create, start and resume, so check has already been started.
    // The controller is kept in a field so that destroyDismissesTheDialog can destroy it.
    launched = Robolectric.buildActivity(ArenaActivity.class).setup();
    Host.settle(launched.get());
    return launched.get();
  }

  private static void serve(String json) throws Exception {
    Files.writeString(new File(WWW, "manifest.json").toPath(), json);
  }

  private static String title() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
  }

  private void assertDownloadFails() throws Exception {
    Host.tap(launch(), BUTTON_POSITIVE);
    assertEquals("Не удалось скачать или проверить обновление.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    // The failure must leave the cache empty, so neither a partial nor a rejected APK is kept.
    assertArrayEquals(new String[0], cache.list());
  }

  /** Permission granted after it was dropped starts no installer for the dropped version. */
  private void assertNoInstallerOnceAllowed(ArenaActivity activity) {
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // The result is delivered directly, since no settings intent is pending. Even with permission
    // now allowed, no install intent may follow for the dropped version.
    activity.onActivityResult(ArenaUpdates.PERMISSION_REQUEST, Activity.RESULT_OK, null);
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Permission is reset to refused so that the next launch in the same test starts from the same
    // state.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
  }
}
