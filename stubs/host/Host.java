/*
 * The host's part around the launcher activity under Robolectric, for the start command and the
 * tests: starts the stand-in update channel (stubs/channel), gives the installed app the signer
 * that the system would know, and lets the updater's worker and the main looper run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
  private Host() {}

  /** Starts the channel and returns once it accepts connections on localhost:8443. */
  public static Process channel() throws Exception {
    Process process = new ProcessBuilder("bash", "stubs/channel").redirectErrorStream(true)
        .redirectOutput(new File("target/channel.log")).start();
    for (int tries = 0; tries < 600 && process.isAlive(); tries++) {
      try (Socket probe = new Socket("localhost", 8443)) {
        return process;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    process.destroy();
    throw new IOException("The update channel did not start: see target/channel.log");
  }

  /** The certificate of the channel's key, which signs the channel's APK. */
  public static Signature channelSigner() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/channel/key.p12")) {
      store.load(in, "channel".toCharArray());
    }
    return new Signature(store.getCertificate("channel").getEncoded());
  }

  /** Gives the installed app the signer that the system recorded when it was installed. */
  public static void installedSigner(Context context, Signature signer) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] { signer });
    shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).signingInfo = info;
  }

  /** Taps a button of the current dialog, as the user does, then lets the app settle. */
  public static void tap(Activity activity, int button) throws Exception {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    settle(activity);
  }

  /**
   * Runs the main looper, waits for the updater's worker to finish what it was given, then runs
   * the main looper past the updater's 300 ms delay.
   */
  public static void settle(Activity activity) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    ExecutorService worker =
        ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "updates"), "executor");
    worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }
}
