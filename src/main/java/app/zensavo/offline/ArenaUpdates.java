/*
 * Looks for a newer build of this app on an update channel, downloads the APK and hands it to the
 * system installer. check() reads a manifest URL from an asset, fetches a small JSON manifest and,
 * if the manifest is newer and well-formed, offers a dialog. download() streams the APK on the
 * same single-thread executor and verifies it before renaming it to the name ArenaUpdateProvider
 * serves. Network work runs on the executor, view changes are posted to the UI thread, and the
 * shared dialog field always holds the latest dialog so it can be dismissed.
 */
package app.zensavo.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ArenaUpdates {
  static final int PERMISSION_REQUEST = 4702;
  static final String APK_NAME = "arena-update.apk";
  static final String APK_MIME = "application/vnd.android.package-archive";

  /**
   * Upper bound of 200 MiB (209,715,200 bytes) on the size a manifest may declare.
   */
  private static final long MAX_APK = 200L * 1024L * 1024L;

  private final Activity activity;
  /**
   * One worker thread, so a check and a download never overlap. close() interrupts it through
   * shutdownNow.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private AlertDialog dialog;
  /**
   * Version code waiting for install permission, where zero means nothing is pending. It is
   * cleared on cancel, on denied permission, or when the installer is launched.
   */
  private int pendingVersion;

  ArenaUpdates(Activity activity) { this.activity = activity; }

  /**
   * Works in the background and stays silent on failure. A dialog appears only for a valid
   * manifest that is newer than the installed build.
   */
  void check() {
    executor.execute(() -> {
      try {
        Properties props = new Properties();
        try (InputStream in = activity.getAssets().open("update-channel.properties")) {
          props.load(in);
        }
        String manifestUrlText = props.getProperty("manifestUrl", "").trim();
        // A missing or blank manifestUrl turns off the check before any network access.
        if (manifestUrlText.isEmpty()) return;

        URL manifestUrl = new URL(manifestUrlText);
        HttpsURLConnection connection = connect(manifestUrl);
        JSONObject manifest;
        try (InputStream in = connection.getInputStream()) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          byte[] buffer = new byte[2048];
          int read;
          while ((read = in.read(buffer)) != -1) {
            // The check runs before each write, so no more than 16 KiB is ever kept. For example,
            // 15,000 bytes already stored plus a 2,048-byte read gives 17,048 and aborts.
            if (bytes.size() + read > 16 * 1024) throw new IOException("Manifest too large");
            bytes.write(buffer, 0, read);
          }
          manifest = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally {
          connection.disconnect();
        }

        int version = manifest.getInt("versionCode");
        // A manifest with the installed versionCode or an older one shows nothing.
        if (version <= versionCode(installed())) return;
        String versionName = manifest.getString("versionName");
        String sha256 = manifest.getString("sha256");
        long size = manifest.getLong("size");
        // The apk field resolves against the manifest URL, so "app.apk" lands beside the manifest.
        // Absolute URLs are then held to the same origin by sameOrigin.
        URL apkUrl = new URL(manifestUrl, manifest.getString("apk"));
        // Validates the fields before prompting: a short plain version name, a lowercase 64-digit
        // digest in the same form hex() produces, and a positive size within MAX_APK.
        if (!versionName.matches("[0-9A-Za-z.-]{1,32}") || !sha256.matches("[0-9a-f]{64}")
            || size <= 0L || size > MAX_APK || !sameOrigin(manifestUrl, apkUrl)) return;

        activity.runOnUiThread(() -> {
          // The activity may have finished while the manifest loaded, and a dialog cannot be shown
          // on it then.
          if (!available()) return;
          dialog = new AlertDialog.Builder(activity)
              .setTitle("Доступно обновление " + versionName)
              .setMessage("Скачать и установить новую версию Board Arena 3D?")
              .setNegativeButton("Позже", null)
              .setPositiveButton("Обновить",
                  (ignored, button) -> download(apkUrl, version, sha256, size))
              .show();
        });
      } catch (Exception ignored) {
        // The update check is silent when anything fails.
      }
    });
  }

  /**
   * Shows a non-cancelable progress dialog, then downloads on the executor. Bytes go to a
   * temporary name and are renamed to APK_NAME only after every check passes, so the provider
   * never serves a partial or unverified file.
   */
  private void download(URL url, int version, String sha256, long size) {
    int paddingPx = (int) (20 * activity.getResources().getDisplayMetrics().density);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(paddingPx, paddingPx, paddingPx, paddingPx / 2);
    ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    TextView label = new TextView(activity);
    label.setText("0%");
    content.addView(progress);
    content.addView(label);
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Загрузка обновления")
        .setView(content)
        .setCancelable(false)
        .show();

    executor.execute(() -> {
      File temporary = new File(activity.getCacheDir(), "arena-update.pending.apk");
      File target = new File(activity.getCacheDir(), APK_NAME);
      try {
        HttpsURLConnection connection = connect(url);
        try {
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          long total = 0L;
          int lastPercent = 0;
          try (InputStream in = connection.getInputStream();
               FileOutputStream out = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
              // shutdownNow from close() interrupts the worker, and this check stops the transfer
              // between reads.
              if (Thread.currentThread().isInterrupted()) throw new IOException("Stopped");
              total += read;
              // The download aborts as soon as the bytes received pass the declared size, instead
              // of filling the cache.
              if (total > size) throw new IOException("APK exceeds stated size");
              digest.update(buffer, 0, read);
              out.write(buffer, 0, read);
              // Progress is capped at 99 until verification finishes. With size 1,000, a total of
              // 500 shows 50, and the full 1,000 still shows 99. The UI is updated only when the
              // whole percent changes.
              int percent = (int) Math.min(99L, 100L * total / size);
              if (percent != lastPercent) {
                lastPercent = percent;
                activity.runOnUiThread(() -> {
                  progress.setProgress(percent);
                  label.setText(percent + "%");
                });
              }
            }
          }
          // A short stream fails here as well, because the total must equal the declared size
          // exactly.
          if (total != size || !sha256.equals(hex(digest.digest())))
            throw new IOException("Invalid APK hash");
          // Compares the parsed archive with the installed package, not only with the manifest.
          if (!validUpgrade(temporary, version)) throw new IOException("Invalid package or signing certificate");
          // The temporary file becomes the served file only at this point. After a successful
          // rename, the delete in finally has nothing left to remove.
          if (!temporary.renameTo(target)) throw new IOException("Cannot save APK");
          activity.runOnUiThread(() -> {
            if (!available()) return;
            progress.setProgress(100);
            label.setText("100%");
            // Leaves 100% on screen briefly, and checks the activity again because it may close
            // during the delay.
            progress.postDelayed(() -> {
              if (!available()) return;
              dialog.dismiss();
              pendingVersion = version;
              installOrRequestPermission();
            }, 300L);
          });
        } finally {
          connection.disconnect();
        }
      } catch (Exception error) {
        // Every failure, from network errors to a hash or signer mismatch, gets the same generic
        // message.
        activity.runOnUiThread(() -> showError(
            "Не удалось скачать или проверить обновление."));
      } finally {
        // Runs after success and failure alike, so a rejected or interrupted download leaves no
        // pending file behind.
        temporary.delete();
      }
    });
  }

  /**
   * Without permission to install packages, offers the system setting and keeps pendingVersion so
   * permissionResult can resume the install. With permission, opens the installer on the
   * provider's content URI.
   */
  private void installOrRequestPermission() {
    // Zero means the user cancelled or the install was already launched, so calling again does
    // nothing.
    if (!available() || pendingVersion == 0) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      dialog = new AlertDialog.Builder(activity)
          .setTitle("Разрешение Android")
          .setMessage("Чтобы установить скачанное обновление, разрешите Board Arena 3D "
              + "устанавливать приложения в системных настройках.")
          .setNegativeButton("Отмена", (ignored, button) -> pendingVersion = 0)
          .setCancelable(false)
          .setPositiveButton("Открыть настройки", (ignored, button) -> {
            try {
              Intent settings = new Intent(
                  Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.fromParts("package", activity.getPackageName(), null));
              activity.startActivityForResult(settings, PERMISSION_REQUEST);
            } catch (RuntimeException error) {
              showError("Не удалось открыть настройки Android.");
            }
          })
          .show();
      return;
    }
    // The path is the one name ArenaUpdateProvider.file accepts. The read-grant flag together with
    // ClipData lets the installer open it.
    Uri apk = Uri.parse("content://" + activity.getPackageName() + ".updates/" + APK_NAME);
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(apk, APK_MIME);
    install.setClipData(ClipData.newRawUri("Board Arena 3D", apk));
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Cleared before launching, so a later permissionResult cannot start a second install.
    pendingVersion = 0;
    try {
      activity.startActivity(install);
    } catch (RuntimeException error) {
      showError("Не удалось открыть установщик Android.");
    }
  }

  /**
   * Resumes the pending install if permission is now granted. Otherwise it drops the pending
   * version.
   */
  void permissionResult() {
    if (activity.getPackageManager().canRequestPackageInstalls()) {
      installOrRequestPermission();
    } else {
      pendingVersion = 0;
    }
  }

  /**
   * Interrupts any running check or download and dismisses the current dialog. After this, the
   * executor rejects new tasks.
   */
  void close() {
    executor.shutdownNow();
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Results from the background can arrive after the activity has finished, so every UI callback
   * checks this first.
   */
  private boolean available() {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * Replaces the current dialog, for example the progress dialog, with a single-button message.
   */
  private void showError(String message) {
    if (!available()) return;
    if (dialog != null) dialog.dismiss();
    dialog = new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton("ОК", null)
        .show();
  }

  /**
   * Accepts the archive only if it names this package, has exactly the expected version code, is
   * newer than the installed build, and carries the installed app's signer set.
   */
  private boolean validUpgrade(File apk, int expectedCode) throws PackageManager.NameNotFoundException {
    PackageInfo current = installed();
    PackageInfo candidate = activity.getPackageManager()
        .getPackageArchiveInfo(apk.getPath(), signingFlags());
    if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
        || versionCode(candidate) != expectedCode || expectedCode <= versionCode(current)) return false;
    Signature[] before = signers(current);
    Signature[] after = signers(candidate);
    // Comparing as sets ignores order and duplicates. An empty or missing signer list for the
    // installed app rejects the upgrade.
    return before != null && before.length > 0 && after != null
        && new HashSet<>(Arrays.asList(before)).equals(new HashSet<>(Arrays.asList(after)));
  }

  private PackageInfo installed() throws PackageManager.NameNotFoundException {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signingFlags());
  }

  /**
   * API 28 and up request signingInfo, and older releases request the signatures array, matching
   * what signers() reads.
   */
  private static int signingFlags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  @SuppressWarnings("deprecation")
  private static Signature[] signers(PackageInfo info) {
    // A null signingInfo yields null, which validUpgrade rejects.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return info.signatures;
    return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
  }

  @SuppressWarnings("deprecation")
  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
  }

  private static boolean sameOrigin(URL base, URL candidate) {
    return "https".equals(candidate.getProtocol()) && base.getHost().equalsIgnoreCase(candidate.getHost())
        && port(base) == port(candidate) && candidate.getUserInfo() == null;
  }

  private static int port(URL url) {
    // A URL with no explicit port reports -1, which is counted as 443, the HTTPS default.
    return url.getPort() < 0 ? 443 : url.getPort();
  }

  /**
   * Returns the connection only after a 200 response. On any other status or an error, it
   * disconnects before rethrowing, so callers only need to disconnect after success.
   */
  private static HttpsURLConnection connect(URL url) throws IOException {
    if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null)
      throw new IOException("HTTPS required");
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx response fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(12000);
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("Update server error");
      return connection;
    } catch (IOException error) {
      connection.disconnect();
      throw error;
    }
  }

  /**
   * Two lowercase digits per byte: 0x0A gives "0a" and -1 gives "ff". This matches the digest
   * format checked in the manifest.
   */
  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      text.append(Character.forDigit((value >>> 4) & 0x0F, 16));
      text.append(Character.forDigit(value & 0x0F, 16));
    }
    return text.toString();
  }
}
