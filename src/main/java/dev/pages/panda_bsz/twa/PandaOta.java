package dev.pages.panda_bsz.twa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Over-the-air web bundle updates — APK-side storage, verification and wiring.
 *
 * <p>A bundle downloaded from the site is unpacked into
 * <code>files/ota/&lt;version&gt;/</code>. At startup Capacitor's
 * {@code serverBasePath} is pointed at the version to serve, or removed so the
 * packaged assets are served.</p>
 *
 * <p>The APK-bundled assets are <em>never</em> replaced. A new bundle first
 * runs as a trial and only becomes the good version once confirmed; if
 * anything is off, the app starts from the last good version or the built-in
 * assets.</p>
 */
final class PandaOta {
  private static final String PREFS = "panda_ota";
  private static final String CAP_PREFS = "CapWebViewSettings";
  private static final String CAP_PATH = "serverBasePath";

  // prefs keys
  private static final String K_APK = "apk";            // APK versionCode this store belongs to
  private static final String K_GOOD = "good";          // last confirmed version
  private static final String K_TRIAL = "trial";        // version on its first launch right now
  private static final String K_PENDING = "pending";    // downloaded, waiting for activation
  private static final String K_FAILED = "failed";      // last version that failed to launch
  private static final String K_FAILED_N = "failed_n";

  // Bounds — a malicious/corrupt bundle must not be able to fill the disk.
  private static final long MAX_ZIP = 60L * 1024 * 1024;
  private static final long MAX_UNPACKED = 200L * 1024 * 1024;
  private static final int MAX_ENTRIES = 5000;

  private static final Object LOCK = new Object();
  private static boolean downloading = false;
  // Version served at the current cold start ("" = packaged assets).
  static volatile String serving = "";
  // True while the served version is on its trial launch.
  static volatile boolean trialActive = false;

  private PandaOta() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static File root(Context c) { return new File(c.getFilesDir(), "ota"); }
  static File dir(Context c, String version) { return new File(root(c), version); }

  private static boolean valid(String v) {
    // Only 6 to 16 ASCII digits pass, so a valid version is always a single path segment with no
    // separator or dot, and Long.parseLong on it cannot overflow (16 digits stay below 2^63).
    return v != null && v.matches("^[0-9]{6,16}$");
  }

  /** True if this version's bundle exists on disk with an index.html. */
  private static boolean usable(Context c, String version) {
    return valid(version) && new File(dir(c, version), "index.html").isFile();
  }

  /** versionCode of the installed APK. 0 on failure. */
  static long apkVersionCode(Context c) {
    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  /** Point Capacitor at {@code version}'s bundle, or back at packaged assets if null. */
  private static void setCapacitorPath(Context c, String version) {
    SharedPreferences.Editor e = c.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit();
    if (version == null) e.remove(CAP_PATH);
    else e.putString(CAP_PATH, dir(c, version).getAbsolutePath());
    e.commit();
  }

  private static void markFailed(SharedPreferences p, SharedPreferences.Editor e, String version) {
    // Counts consecutive failures of the same version: "100001" failing twice gives failed_n = 2;
    // any other version failing resets the count to 1.
    e.putString(K_FAILED, version).putInt(K_FAILED_N,
      version.equals(p.getString(K_FAILED, "")) ? p.getInt(K_FAILED_N, 0) + 1 : 1);
  }

  // ── Startup decision ──────────────────────────────────────────────────────────

  /**
   * Runs once per cold start and decides which bundle to serve.
   *
   * <ul>
   *   <li>New APK (versionCode changed / first run) → wipe the store. The APK's
   *       own assets are now authoritative.</li>
   *   <li>A trial from the last launch was never confirmed → record the failure
   *       and fall back to the previous good version (or packaged assets).</li>
   *   <li>Pending update → promote it to the trial slot and serve it, unless
   *       this is a call launch or a call is running.</li>
   * </ul>
   */
  static void beforeBridge(Context c, Intent launch) {
    Context app = c.getApplicationContext();
    try {
      SharedPreferences p = prefs(app);
      long apkVc = apkVersionCode(app);
      // The -1 default never equals a real versionCode, so the first run always takes this branch.
      // A failed lookup yields 0, which is stored and compared like any other code.
      if (p.getLong(K_APK, -1) != apkVc) {
        // Fresh install or a different APK: the bundled assets win, everything
        // downloaded before is dead weight.
        deleteTree(root(app));
        // SharedPreferences applies clear() before the puts of the same editor, whatever the call
        // order, so K_APK survives.
        p.edit().clear().putLong(K_APK, apkVc).commit();
        setCapacitorPath(app, null);
        serving = "";
        trialActive = false;
        return;
      }

      SharedPreferences.Editor e = p.edit();
      String trial = p.getString(K_TRIAL, null);
      if (trial != null) {
        // A trial still set here was never confirmed: count it as failed.
        markFailed(p, e, trial);
        e.remove(K_TRIAL);
      }

      String good = p.getString(K_GOOD, null);
      if (good != null && !usable(app, good)) { e.remove(K_GOOD); good = null; }

      String pending = p.getString(K_PENDING, null);
      String wanted = good;
      trialActive = false;
      if (pending != null) {
        if (!usable(app, pending)) {
          e.remove(K_PENDING);
        } else if (isCallLaunch(launch) || CallService.isRunning()) {
          // Never start trialing a new bundle while a call can ride on it, but
          // keep the download: it stays pending for a later launch.
          wanted = good;
        } else {
          // Promote to trial; confirm() makes it the good version.
          e.remove(K_PENDING).putString(K_TRIAL, pending);
          wanted = pending;
          trialActive = true;
        }
      }
      // Committed synchronously before the bundle is served. If the trial then crashes the
      // process, the next cold start still finds K_TRIAL and counts the failure.
      e.commit();

      // Capacitor reads serverBasePath from its prefs when the bridge starts, so this has to
      // happen before that.
      setCapacitorPath(app, wanted);
      serving = wanted == null ? "" : wanted;
      // Runs after serving is set, so the directory about to be served is kept.
      cleanup(app);
    } catch (RuntimeException ignored) {
      // Never let OTA bookkeeping keep the app from booting — fall back to assets.
      setCapacitorPath(app, null);
      serving = "";
      trialActive = false;
    }
  }

  private static boolean isCallLaunch(Intent launch) {
    if (launch == null) return false;
    if (launch.getStringExtra(PandaNotify.EXTRA_CALL_ID) != null) return true;
    String url = launch.getStringExtra(PandaNotify.EXTRA_URL);
    return url != null && url.contains("call=");
  }

  /**
   * Ends the trial period of the serving bundle: the trial version becomes the
   * good version, and a failure record for it is cleared.
   */
  static void confirm(Context c) {
    Context app = c.getApplicationContext();
    SharedPreferences p = prefs(app);
    String trial = p.getString(K_TRIAL, null);
    trialActive = false;
    if (trial == null) return;
    SharedPreferences.Editor e = p.edit().remove(K_TRIAL).putString(K_GOOD, trial);
    // A version that eventually reported healthy is not "failed" from now on.
    if (trial.equals(p.getString(K_FAILED, ""))) {
      e.remove(K_FAILED).remove(K_FAILED_N);
    }
    e.commit();
    cleanup(app);
  }

  /**
   * Ends a failed trial: marks it failed (so pushCheck refuses the same version
   * again), stops serving it and falls back to the last good version or the
   * packaged assets. Returns the bundle version to serve next (null for assets)
   * and updates {@link #serving}.
   */
  static String rollback(Context c) {
    Context app = c.getApplicationContext();
    SharedPreferences p = prefs(app);
    String trial = p.getString(K_TRIAL, null);
    trialActive = false;
    SharedPreferences.Editor e = p.edit();
    if (trial != null) { markFailed(p, e, trial); e.remove(K_TRIAL); }

    String good = p.getString(K_GOOD, null);
    if (good != null && !usable(app, good)) { e.remove(K_GOOD); good = null; }
    e.commit();

    setCapacitorPath(app, good);
    serving = good == null ? "" : good;
    return good;
  }

  /**
   * Activates a downloaded (pending) version as the new trial and serves it.
   * Refused while a trial is running or a call is active, so the bundle is
   * never swapped out from under a live call. Returns the activated version,
   * or null if nothing was activated.
   */
  static String activatePending(Context c) {
    Context app = c.getApplicationContext();
    // trialActive is only in memory. After a restart it is rebuilt by beforeBridge().
    if (CallService.isRunning() || trialActive) return null;
    SharedPreferences p = prefs(app);
    String pending = p.getString(K_PENDING, null);
    if (pending == null) return null;
    if (!usable(app, pending)) {
      p.edit().remove(K_PENDING).commit();
      return null;
    }
    // A single commit moves the version from the pending slot to the trial slot, so it is never in
    // both or neither.
    p.edit().remove(K_PENDING).putString(K_TRIAL, pending).commit();
    setCapacitorPath(app, pending);
    serving = pending;
    trialActive = true;
    return pending;
  }

  /**
   * Results may arrive on the caller's thread (early refusals) or on the "panda-ota" worker
   * thread.
   */
  interface Callback {
    void done(String servedVersion);
    void failed(String message, String code);
  }

  /** Version baked into the APK assets ("" if unreadable). */
  static String builtinVersion(Context c) {
    try (InputStream in = c.getAssets().open("public/bundle-version.json")) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads stop once 64 KiB is reached. The last chunk may overshoot by up to 4095 bytes: 16
      // reads of 4096 give exactly 65536.
      for (int r; (r = in.read(buf)) != -1 && bo.size() < 65536; ) bo.write(buf, 0, r);
      String v = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8)).optString("version", "");
      return valid(v) ? v : "";
    } catch (Exception e) { return ""; }
  }

  // ── Version inspection ────────────────────────────────────────────────────────

  /** Version served to the last cold start, or the built-in version. */
  static String runningVersion(Context c) {
    String m = serving;
    if (m != null && !m.isEmpty()) return m;
    return builtinVersion(c);
  }

  static String pending(Context c) { return prefs(c).getString(K_PENDING, null); }

  static String failedVersion(Context c) { return prefs(c).getString(K_FAILED, ""); }

  static int failedCount(Context c) { return prefs(c).getInt(K_FAILED_N, 0); }

  private static long num(String v) throws NumberFormatException {
    // Null, empty or malformed values count as 0, so an empty slot never raises the bar. After
    // valid(), the parse cannot throw.
    return valid(v) ? Long.parseLong(v) : 0;
  }

  /**
   * null when a fetch for {@code version} may proceed, otherwise a reason code
   * for the refusal. The version must be newer than everything served, built
   * in, good, on trial or already pending.
   */
  static String pushCheck(Context c, String version, long bundleMinApk) {
    Context app = c.getApplicationContext();
    if (!PandaChannel.otaEnabled(app)) return "disabled";
    if (!valid(version)) return "bad_version";
    // A bundle that needs a newer APK must never be downloaded.
    long apkVc = apkVersionCode(app);
    if (bundleMinApk > apkVc) return "needs_new_apk";

    SharedPreferences p = prefs(app);
    // The store has not been opened with this APK yet; beforeBridge() at the
    // next cold start resets the prefs.
    if (p.getLong(K_APK, -1) != apkVc) return "not_started";
    // A single failure still allows a retry. Only the second consecutive failure of the same
    // version blocks it.
    if (version.equals(p.getString(K_FAILED, "")) && p.getInt(K_FAILED_N, 0) >= 2) {
      return "failed_before";
    }
    // version passed valid() above, so this parse is in range.
    long v = Long.parseLong(version);
    long current = Math.max(
      Math.max(num(runningVersion(app)), num(builtinVersion(app))),
      Math.max(
        num(p.getString(K_GOOD, null)),
        // A version that is right now in trial must never be re-downloaded.
        num(p.getString(K_TRIAL, null))));
    // A usable pending version counts too: a push must not step back from it.
    String pv = p.getString(K_PENDING, null);
    // usable(null) is false through valid(), so a missing pending slot adds nothing.
    current = Math.max(current, usable(app, pv) ? num(pv) : 0);
    // Equal counts as up to date, so the same version is never fetched twice.
    if (v <= current) return "up_to_date";
    return null;
  }

  /** True for bundle URLs this app accepts: ours, https, under /ota/. */
  static boolean isBundleUrl(String url) {
    if (url == null || !PandaNotify.isSiteUrlUnder(url, "/ota/")) return false;
    // Reject path-shaped tricks before building a URI: backslashes and dot
    // segments must never appear anywhere in the string.
    if (url.indexOf('\\') >= 0 || url.contains("..")) return false;
    Uri u = Uri.parse(url);
    String path = u.getPath();
    if (!"https".equals(u.getScheme()) || u.getUserInfo() != null || u.getPort() != -1
      || !PandaNotify.isSiteHost(u.getHost()) || path == null) return false;
    // The file name is 1 to 40 characters without a slash, so the path is exactly one segment
    // below /ota/.
    return path.matches("^/ota/bundle-[A-Za-z0-9._-]{1,40}\\.zip$");
  }

  // ── End-to-end authenticity ────────────────────────────────────────────────
  //
  // The APK carries the ECDSA P-256 public key; the publisher signs
  // "panda-ota-v1\n<version>\n<sha256>" with the private half. Both sides MUST
  // build this exact string.
  private static final String OTA_PUBLIC_KEY =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE55OtEN/cNwt2eVyvNC7CpSa47tj/"
      + "SNWuv2YLpNPdOr0qE/F59YASZm3sH2adyb6RwGufyhoEb7O2NtpWzyfDuw==";

  /** Verifies an ECDSA-SHA256 signature over {@code version} + {@code sha256}. */
  static boolean sigOk(String version, String sha256, String sigB64) {
    // A DER-encoded P-256 signature is at most 72 bytes, which is 96 Base64 characters, so 200 is
    // a loose cap applied before any decoding. The regex makes sha256 lowercase hex.
    if (sigB64 == null || sigB64.isEmpty() || sigB64.length() > 200
      || !valid(version) || sha256 == null || !sha256.matches("^[0-9a-f]{64}$")) return false;
    try {
      java.security.PublicKey pub = java.security.KeyFactory.getInstance("EC")
          .generatePublic(new java.security.spec.X509EncodedKeySpec(
              android.util.Base64.decode(OTA_PUBLIC_KEY, android.util.Base64.NO_WRAP)));
      java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(pub);
      // The signed bytes look like "panda-ota-v1\n100001\n" followed by 64 lowercase hex digits.
      // Any difference in case, separators or prefix makes verification fail.
      verifier.update(("panda-ota-v1\n" + version + "\n" + sha256)
          .getBytes(StandardCharsets.UTF_8));
      return verifier.verify(
          android.util.Base64.decode(sigB64.trim(), android.util.Base64.DEFAULT));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Fallback for pushes that carry no valid "sig": re-read the public manifest
   * and take the signature from there, provided its version and sha256 match
   * what the push carried. The signature is still verified against the
   * built-in public key.
   */
  private static String manifestSig(String version, String sha256) {
    HttpURLConnection conn = null;
    try {
      // The timestamp query makes every request distinct, so no cached copy of the manifest is
      // returned.
      conn = (HttpURLConnection)
          new URL("https://bundles.example/app-bundle.json?t=" + System.currentTimeMillis())
          .openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      // Redirects are not followed. Any 3xx fails the 200 check, so only this host's answer is
      // used.
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      if (conn.getResponseCode() != 200) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
        byte[] buf = new byte[16384];
        for (int r; (r = in.read(buf)) != -1; ) {
          // Checked before writing, so the buffer never grows past 4 MiB.
          if (out.size() + r > 4 * 1024 * 1024) return null;
          out.write(buf, 0, r);
        }
      }
      JSONObject m = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      // String.valueOf lets a numeric JSON version (100001) match the string "100001". The
      // manifest's sha256 is lowercased because the pushed one is always lowercase.
      if (!version.equals(String.valueOf(m.opt("version")))
        || !sha256.equals(m.optString("sha256", "").toLowerCase(java.util.Locale.ROOT)))
        return null;
      String sig = m.optString("sig", "");
      return sig.isEmpty() ? null : sig;
    } catch (Exception e) { return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  // ── Download + install ────────────────────────────────────────────────────────

  /**
   * Downloads, verifies and unpacks a bundle. On success the bundle sits as a
   * PENDING version. The work runs on a background thread and reports from it.
   */
  static void download(Context c, String url, String version, String sha256, Callback cb) {
    download(c, url, version, sha256, null, cb);
  }

  static void download(Context c, String url, String version, String sha256, String sig, Callback cb) {
    Context app = c.getApplicationContext();
    if (!PandaChannel.otaEnabled(app)) {
      cb.failed("Updates come with the app store version.", "disabled");
      return;
    }
    if (!isBundleUrl(url) || !valid(version) || sha256 == null || !sha256.matches("^[0-9a-f]{64}$")) {
      cb.failed("Invalid update.", "bad_args");
      return;
    }
    // Already serving this or a newer version (an older version must not
    // downgrade the bundle), or already downloaded.
    String cur = runningVersion(app);
    // A non-empty cur is always a valid version, so both parses are in range. The callback reports
    // the version actually served, not the one requested.
    if (!cur.isEmpty() && Long.parseLong(version) <= Long.parseLong(cur)) { cb.done(cur); return; }
    String pendingNow = pending(app);
    if (pendingNow != null && pendingNow.equals(version) && usable(app, pendingNow)) {
      cb.done(version);
      return;
    }
    // Only one download runs at a time. A second caller is refused at once with "busy" instead of
    // waiting.
    synchronized (LOCK) {
      if (downloading) { cb.failed("An update is already downloading.", "busy"); return; }
      downloading = true;
    }
    // Low-priority background thread; the download lock is always released.
    Thread t = new Thread(() -> {
      try {
        String err = work(app, url, version, sha256, sig);
        if (err == null) cb.done(version);
        else cb.failed("The update could not be installed (" + err + ").", err);
      } catch (Throwable th) {
        cb.failed("The update could not be installed.", "failed");
      } finally {
        synchronized (LOCK) { downloading = false; }
      }
    }, "panda-ota");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /** Returns null on success, otherwise a reason code. */
  private static String work(Context c, String url, String version, String sha256, String sig)
      throws IOException {
    // Authenticity first, bytes second. A pushed signature that does not
    // verify is replaced by the one from the public manifest, which must
    // verify as well.
    if (!sigOk(version, sha256, sig)) {
      String manifestSig = manifestSig(version, sha256);
      if (manifestSig == null) return "unsigned";
      if (!sigOk(version, sha256, manifestSig)) return "bad_signature";
    }

    File root = root(c);
    if (!root.isDirectory() && !root.mkdirs()) return "storage";
    File zip = new File(root, "download.zip");
    File tmp = new File(root, "tmp-" + version);
    // A previous interrupted run must not leave half-trusted leftovers behind.
    deleteTree(zip);
    deleteTree(tmp);

    try {
      String err = fetch(url, zip, sha256);
      if (err != null) return err;
      err = unzip(zip, tmp);
      if (err != null) return err;

      // The bundle must be self-consistent: it brings its own index.html and
      // its own version number, which must match what was announced.
      if (!new File(tmp, "index.html").isFile()) return "no_index";
      String internal = readVersion(new File(tmp, "bundle-version.json"));
      // readVersion() returns "" on any problem, which never equals a valid version, so this check
      // fails closed.
      if (!version.equals(internal)) return "version_mismatch";

      File target = dir(c, version);
      deleteTree(target);
      // Moved into place and marked pending under the same lock cleanup()
      // holds while deleting, so no cleanup sees the one without the other.
      synchronized (LOCK) {
        // tmp and target both live under root, so this is a rename within one directory, not a copy.
        if (!tmp.renameTo(target)) return "storage";
        prefs(c).edit().putString(K_PENDING, version).commit();
      }
      cleanup(c);
      return null;
    } finally {
      deleteTree(zip);
      deleteTree(tmp);
    }
  }

  /** Streams the zip to {@code out}, enforcing a size cap and sha256. */
  private static String fetch(String url, File out, String sha256) {
    HttpURLConnection conn = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setInstanceFollowRedirects(false);
      conn.setUseCaches(false);
      // Without transfer compression, the bytes hashed and counted are exactly the bytes sent, so
      // Content-Length and sha256 both refer to the file itself.
      conn.setRequestProperty("Accept-Encoding", "identity");
      if (conn.getResponseCode() != 200) return "http_" + conn.getResponseCode();

      // Fail on the advertised size before reading a single byte.
      long advertised = conn.getContentLengthLong();
      if (advertised > MAX_ZIP) return "too_big";

      long total = 0;
      try (InputStream in = new BufferedInputStream(conn.getInputStream());
           OutputStream os = new FileOutputStream(out)) {
        byte[] buf = new byte[65536];
        for (int r; (r = in.read(buf)) != -1; ) {
          total += r;
          // Checked before the chunk is written, so at most 62,914,560 bytes (60 MiB) ever reach
          // disk.
          if (total > MAX_ZIP) return "too_big";
          md.update(buf, 0, r);
          os.write(buf, 0, r);
        }
      }
      // An advertised length, when present, must be reached exactly.
      if (total == 0 || advertised > 0 && total != advertised) return "incomplete";
      StringBuilder hex = new StringBuilder();
      // Two lowercase hex digits per byte: 32 bytes give 64 characters in the same form the regex
      // enforced.
      for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
      if (!hex.toString().equals(sha256)) return "checksum";
      return null;
    } catch (Exception e) {
      return "network";
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /** Unzips with zip-slip protection, entry-count cap and a total size cap. */
  private static String unzip(File zip, File dest) throws IOException {
    // mkdirs() is false when dest already exists. A tmp directory that deleteTree() could not
    // remove ends the run with "storage".
    if (!dest.mkdirs()) return "storage";
    // The trailing separator keeps ".../tmp-1" from prefix-matching ".../tmp-10/...".
    String destCanon = dest.getCanonicalPath() + File.separator;
    int count = 0;
    long written = 0;
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      byte[] buf = new byte[65536];
      for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
        // Directory entries count toward MAX_ENTRIES too.
        if (++count > MAX_ENTRIES) return "too_many";
        String name = ze.getName().replace('\\', '/');
        // Directory entries are skipped; parent directories are created on demand below.
        if (ze.isDirectory() || name.endsWith("/")) continue;
        // Reject anything that could leave the tree, even before canonicalizing.
        if (name.startsWith("/") || name.contains("../") || name.contains("/..") || name.equals("..")) {
          return "bad_entry";
        }
        File f = new File(dest, name);
        if (!f.getCanonicalPath().startsWith(destCanon)) return "bad_entry";
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return "storage";
        // A repeated entry name truncates and overwrites the earlier file. Its bytes still count
        // toward the written total.
        try (OutputStream os = new FileOutputStream(f)) {
          for (int r; (r = zin.read(buf)) != -1; ) {
            written += r;
            // The cap is on all files together: 209,715,200 bytes (200 MiB) in total.
            if (written > MAX_UNPACKED) return "too_big";
            os.write(buf, 0, r);
          }
        }
      }
    }
    // Directory entries count here, so a directories-only zip passes this check and then fails
    // with "no_index".
    if (count == 0) return "empty";
    return null;
  }

  private static String readVersion(File f) {
    // Capping at 64 KiB keeps the int cast below exact.
    if (!f.isFile() || f.length() > 65536) return "";
    try (InputStream in = new FileInputStream(f)) {
      // Loop until the stream ends: a single read() can return fewer bytes
      // than asked.
      int n = (int) f.length();
      byte[] b = new byte[n];
      int off = 0;
      while (off < n) { int r = in.read(b, off, n - off); if (r == -1) break; off += r; }
      return new JSONObject(new String(b, 0, off, StandardCharsets.UTF_8)).optString("version", "");
    } catch (Exception e) { return ""; }
  }

  // ── Housekeeping ──────────────────────────────────────────────────────────────

  /** Recursively deletes {@code file}; whatever can't be deleted now is
   *  deleted on exit. */
  static void deleteTree(File file) {
    if (file == null || !file.exists()) return;
    File[] kids = file.isDirectory() ? file.listFiles() : null;
    if (kids != null) for (File k : kids) deleteTree(k);
    // Whatever cannot be removed now is retried on exit. Callers must not assume the path is gone.
    if (!file.delete()) file.deleteOnExit();
  }

  /** Deletes every entry except the good / trial / pending / serving versions.
   *  tmp- dirs and download.zip are kept while a download is running. */
  static void cleanup(Context c) {
    File rootDir = root(c);
    // Null when root does not exist yet, which means there is nothing to clean.
    File[] kids = rootDir.listFiles();
    if (kids == null) return;
    SharedPreferences p = prefs(c);
    String good = p.getString(K_GOOD, "");
    String trial = p.getString(K_TRIAL, "");
    String pending = p.getString(K_PENDING, "");
    // Empty slots read as "", which no directory entry name equals, so they protect nothing.
    String current = serving == null ? "" : serving;
    synchronized (LOCK) {
      for (File k : kids) {
        String n = k.getName();
        // downloading is read under LOCK, so a running download's temporary files are not deleted
        // mid-write.
        if (downloading && (n.startsWith("tmp-") || n.equals("download.zip"))) continue;
        if (n.equals(good) || n.equals(trial) || n.equals(pending) || n.equals(current)) continue;
        deleteTree(k);
      }
    }
  }
}
