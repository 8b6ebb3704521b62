package dev.pages.panda_bsz.twa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * In-app self-updater: downloads the signed APK of a release in the background with progress
 * reporting and hands it to the system package installer for the user to confirm.
 *
 * <p>The URL must be an https {@code /download/*.apk} on this app's site. The download streams to a
 * partial file that is renamed into place only when it is complete, and the package is checked
 * before it is offered to the installer: it must be this app, strictly newer than the installed
 * version, at least the expected version, and (API 28+) signed with a certificate of the running
 * install. Only one download can run at a time.
 *
 * <p>This class touches no UI: it reports through a {@link Listener}.
 */
final class PandaUpdater {

  /** Free space kept spare beyond the size of the download. */
  private static final long SPACE_MARGIN = 8 * 1024 * 1024;

  interface Listener {
    /** Progress changed; {@code state} is the snapshot to show and query. */
    void progress(JSObject state);
    /** The APK is verified and should be launched in the package installer. */
    void launchInstaller(Intent intent);
    /** Whether the application may start an installer Activity now. */
    boolean canLaunchInstaller();
    /** Terminal failure with a stable code and a human message. */
    void failed(String message, String code);
    /**
     * Terminal success: {@code upToDate}, {@code needsPermission}, {@code deferred} or
     * {@code started} flags for the call that started it.
     */
    void done(JSObject result);
  }

  // The one in-flight download and its observable state.
  private static final Object LOCK = new Object();
  /**
   * Read and written only under LOCK.
   */
  private static boolean running;
  /**
   * The fields are written by the worker and the main thread, and state() reads them one by one. A
   * snapshot may mix moments.
   */
  private static volatile String status = "idle"; // idle | downloading | verifying | ready | installing | error
  private static volatile int pct;
  private static volatile long received;
  private static volatile long total;
  private static volatile String error = "";
  private static final String DIR = "updates";
  private static final String FILE = "panda-update.apk";

  private PandaUpdater() {}

  /** The observable state, for {@code getUpdateState}. */
  static JSObject state() {
    JSObject js = new JSObject();
    js.put("state", status);
    js.put("pct", pct);
    js.put("received", received);
    js.put("total", total);
    js.put("error", error);
    return js;
  }

  /**
   * Whether the installed policy lets this application start the system installer. Pre-O, manual
   * installation is governed by the user's broader package-installation control.
   */
  static boolean canInstall(Context context) {
    // Before API 26 there is no per-app install permission to query.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    try {
      return context.getPackageManager().canRequestPackageInstalls();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** The running app's versionCode, or 0 when it cannot be read. */
  static long installedVersionCode(Context context) {
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return versionOf(pi);
    } catch (Exception e) {
      // A failed read gives 0, which disables the up-to-date shortcut in start and lets check
      // accept any positive version.
      return 0;
    }
  }

  @SuppressWarnings("deprecation")
  private static long versionOf(PackageInfo pi) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
  }

  /** An https {@code /download/*.apk} on the site built into this app, and nothing else. */
  static boolean isUpdateUrl(String url) {
    // Any backslash rejects the URL before it is parsed.
    if (url == null || !PandaNotify.isSiteUrlUnder(url, "/download/") || url.indexOf('\\') >= 0) return false;
    Uri u = Uri.parse(url);
    String path = u.getPath();
    // Require https, no userinfo and the default port, so a lookalike host cannot pass on a trick.
    if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1 || !PandaNotify.isSiteHost(u.getHost())) return false;
    // This also rejects names that merely contain two dots, such as "a..b.apk".
    if (path == null || !path.endsWith(".apk") || path.contains("..")) return false;
    return true;
  }

  /**
   * Starts the download if the URL qualifies and no other download is running, and reports back.
   * An archive older than {@code expectedVersionCode} is never installed.
   */
  static void start(Context context, final String url, final int expectedVersionCode, final Listener listener) {
    final Context ctx = context.getApplicationContext();
    if (!isUpdateUrl(url)) {
      listener.failed("Invalid update link.", "bad_url");
      return;
    }
    final long installed = installedVersionCode(ctx);
    // An expected version of 0 or less skips this shortcut. The installed-version floor in check
    // still applies.
    if (expectedVersionCode > 0 && expectedVersionCode <= installed) {
      JSObject js = new JSObject();
      js.put("upToDate", true);
      js.put("installed", installed);
      listener.done(js);
      return;
    }
    if (!canInstall(ctx)) {
      JSObject js = new JSObject();
      js.put("needsPermission", true);
      listener.done(js);
      return;
    }
    synchronized (LOCK) {
      if (running) {
        listener.failed("The update is already downloading.", "busy");
        return;
      }
      running = true;
    }
    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // The running flag covers only this worker. Work can return after posting the
                  // installer step to the main thread, so that step may run after the flag is
                  // cleared.
                  work(ctx, url, expectedVersionCode, installed, listener);
                } catch (Throwable t) {
                  // The WebView must always get a terminal reply, never a stuck "downloading" record.
                  setError(listener, "The update could not be prepared. Please try again.");
                  listener.failed(error, "failed");
                } finally {
                  synchronized (LOCK) {
                    running = false;
                  }
                }
              }
            },
            "panda-update");
    // Set below normal priority so the download yields to the UI thread.
    t.setPriority(Thread.NORM_PRIORITY - 1);
    t.start();
  }

  private static void work(Context ctx, String url, int expected, long installed, Listener listener) {
    File dir = new File(ctx.getCacheDir(), DIR);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      setError(listener, "Could not save the update on this phone.");
      listener.failed(error, "storage");
      return;
    }
    File target = new File(dir, FILE);

    // An APK left over from an earlier attempt is re-verified from its bytes rather than trusted:
    // a good one is used as-is, anything else is deleted and re-downloaded.
    String existing = target.isFile() ? check(ctx, target, expected, installed) : "missing";
    // A reused file skips the download, so the received and total figures are not reset on this
    // path.
    if (existing != null) {
      delete(target);
      String problem = download(url, dir, target, listener);
      if (problem != null) {
        listener.failed(error, problem);
        return;
      }
      // The bytes are complete and committed; only now is the package itself examined.
      status = "verifying";
      listener.progress(state());
      String rejected = check(ctx, target, expected, installed);
      if (rejected != null) {
        delete(target);
        String message;
        // The "stale" and "damaged" results both fall through to the damaged-download message.
        if ("not_newer".equals(rejected)) message = "You already have the latest Panda.";
        else if ("signature".equals(rejected) || "package".equals(rejected))
          message = "This file is not a Panda update, so it was not installed.";
        else message = "The download was damaged. Please try again.";
        setError(listener, message);
        listener.failed(error, rejected);
        return;
      }
    }

    // This is the only place pct reaches 100.
    status = "ready";
    pct = 100;
    listener.progress(state());

    // Launch the installer; the user confirms.
    final Intent install;
    try {
      // The authority and the cache subdirectory must match the FileProvider configuration for
      // this app. Otherwise getUriForFile throws and the result is "provider".
      Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", target);
      install =
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, MIME_APK)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (RuntimeException e) {
      setError(listener, "Could not open the installer (file provider).");
      listener.failed(error, "provider");
      return;
    }
    // The target stays in place, so the next start re-verifies it and skips the download.
    if (!listener.canLaunchInstaller()) {
      // The installer cannot be launched now. The verified package remains in app-private storage.
      JSObject js = new JSObject();
      js.put("deferred", true);
      js.put("ready", true);
      listener.done(js);
      return;
    }
    // The installer Activity is started from the main thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          // If the launch throws, setError replaces this status with "error".
          status = "installing";
          listener.launchInstaller(install);
          listener.progress(state());
          JSObject js = new JSObject();
          js.put("started", true);
          listener.done(js);
        } catch (ActivityNotFoundException e) {
          setError(listener, "This phone has no app installer available.");
          listener.failed(error, "no_installer");
        } catch (RuntimeException e) {
          setError(listener, "Could not open the installer. Please try again.");
          listener.failed(error, "install");
        }
      }
    });
  }

  static final String MIME_APK = "application/vnd.android.package-archive";

  /** Streams {@code url} to {@code target}; returns a failure code, or {@code null} on success. */
  private static String download(String url, File dir, File target, Listener listener) {
    File part = new File(dir, FILE + ".part");
    delete(part);
    HttpURLConnection conn = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      status = "downloading";
      pct = 0;
      received = 0;
      total = 0;
      error = "";
      listener.progress(state());
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      // HttpURLConnection does not follow a redirect that changes protocol, so a download that
      // starts on https cannot end on http.
      conn.setInstanceFollowRedirects(true);
      conn.setUseCaches(false);
      // Always the live file: a cached copy of a since-replaced APK must never be installed.
      conn.setRequestProperty("Cache-Control", "no-cache");
      // Identity keeps the advertised length equal to the bytes on the wire.
      conn.setRequestProperty("Accept-Encoding", "identity");
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        setError(listener, "The update is not available right now (" + code + "). Please try later.");
        return "http";
      }
      long len = conn.getContentLengthLong();
      // An unknown length (-1) is shown as total 0 and turns off the size checks below.
      total = Math.max(len, 0);
      long space = dir.getUsableSpace();
      // Zero usable space is read as unknown and skips this check. A 40 MB file needs 48 MB free,
      // and the message rounds down to whole MB.
      if (len > 0 && space > 0 && space < len + SPACE_MARGIN) {
        setError(listener, "Not enough free space. Free up about " + ((len + SPACE_MARGIN) / (1024 * 1024)) + " MB and try again.");
        return "no_space";
      }
      in = conn.getInputStream();
      out = new FileOutputStream(part);
      byte[] buf = new byte[64 * 1024];
      long got = 0;
      long last = 0;
      int lastPct = -1;
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
        got += n;
        received = got;
        // The percentage is capped at 99 so that 100 appears only after verification. With 512 KiB
        // of a 1 MiB file it is 50; with an unknown length it stays 0.
        int p = len > 0 ? (int) Math.min(99, got * 100 / len) : 0;
        long now = System.currentTimeMillis();
        // Throttle progress reports to the listener.
        if (p != lastPct && now - last > 200) {
          pct = p;
          listener.progress(state());
          lastPct = p;
          last = now;
        }
      }
      out.flush();
      out.close();
      out = null;
      // An empty body is always rejected. With an unknown length any non-empty size passes here
      // and is left to the package check.
      if (got == 0 || (len > 0 && got != len)) {
        setError(listener, "The download stopped before it finished. Please try again.");
        return "incomplete";
      }
      // Only the complete file may ever carry the advertised name.
      if (!part.renameTo(target)) {
        setError(listener, "Could not save the update on this phone.");
        return "storage";
      }
      return null;
    } catch (UnknownHostException | SocketTimeoutException e) {
      setError(listener, "No internet connection. Check your connection and try again.");
      return "network";
    } catch (IOException e) {
      // String.valueOf turns a null message into "null", so this test never throws.
      if (String.valueOf(e.getMessage()).contains("ENOSPC") || String.valueOf(e.getMessage()).toLowerCase().contains("no space")) {
        setError(listener, "Not enough free space on this phone. Free up some space and try again.");
        return "no_space";
      }
      setError(listener, "The download failed. Check your internet connection and try again.");
      return "network";
    } finally {
      if (out != null) try { out.close(); } catch (Exception ignored) {}
      if (in != null) try { in.close(); } catch (Exception ignored) {}
      if (conn != null) conn.disconnect();
      // A partial file is never left behind when the installable one was not put in place.
      if (part.exists() && !target.exists()) delete(part);
    }
  }

  /**
   * Verifies an archive against this installation, or a short code saying why it must not be
   * installed. {@code expectedVersionCode} <= 0 means no version is expected; the
   * {@code installedVersion} floor always applies.
   */
  private static String check(Context ctx, File apk, int expectedVersionCode, long installedVersion) {
    PackageManager pm = ctx.getPackageManager();
    int flags = 0;
    // Without this flag signingInfo is not filled in, and sameSigner would reject every archive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) flags = PackageManager.GET_SIGNING_CERTIFICATES;
    PackageInfo info = null;
    try {
      info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    } catch (RuntimeException ignored) {
      // A damaged archive must become an error result, never the launching of the installer.
    }
    // The package and version are checked before the signature, so a wrong file is rejected
    // without a signer lookup.
    if (info == null) return "damaged";
    if (!ctx.getPackageName().equals(info.packageName)) return "package";
    long candidate = versionOf(info);
    // An archive at the installed version is rejected too, even when it equals the expected
    // version.
    if (candidate <= installedVersion) return "not_newer";
    if (expectedVersionCode > 0 && candidate < expectedVersionCode) return "stale";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !sameSigner(pm, ctx.getPackageName(), info)) return "signature";
    return null;
  }

  @SuppressWarnings("deprecation")
  private static boolean sameSigner(PackageManager pm, String ourPackage, PackageInfo archive) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;
      // With several signers the current content signers are compared; with one, its whole
      // certificate history is, so an archive signed with a rotated key still matches. One shared
      // certificate on both sides is enough.
      Signature[] theirs = archive.signingInfo == null ? null
          : archive.signingInfo.hasMultipleSigners() ? archive.signingInfo.getApkContentsSigners()
              : archive.signingInfo.getSigningCertificateHistory();
      PackageInfo ours = pm.getPackageInfo(ourPackage, PackageManager.GET_SIGNING_CERTIFICATES);
      Signature[] installed = ours.signingInfo == null ? null
          : ours.signingInfo.hasMultipleSigners() ? ours.signingInfo.getApkContentsSigners()
              : ours.signingInfo.getSigningCertificateHistory();
      // A missing or empty signer list on either side counts as a mismatch.
      if (theirs == null || installed == null || theirs.length == 0 || installed.length == 0) return false;
      for (Signature a : theirs)
        for (Signature b : installed) if (Arrays.equals(a.toByteArray(), b.toByteArray())) return true;
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * This also pushes the error state to the listener, so callers only add the failure code.
   */
  private static void setError(Listener listener, String msg) {
    status = "error";
    error = msg;
    listener.progress(state());
  }

  private static void delete(File f) {
    // If deletion fails, the file is left for deleteOnExit.
    if (f != null && f.exists() && !f.delete()) f.deleteOnExit();
  }
}
