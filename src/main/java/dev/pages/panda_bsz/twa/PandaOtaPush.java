package dev.pages.panda_bsz.twa;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

// Handles an OTA push: validates the pushed manifest fields and, if the device
// may take this bundle, downloads it in the background (it is not applied here).
// A short wake lock keeps the device awake while the download runs; every
// failure is logged and swallowed.
final class PandaOtaPush {

  private static final String TAG = "PandaOta";
  /**
   * 60 MiB (62,914,560 bytes), checked only against the declared size; a push without "size" is
   * not capped here.
   */
  private static final long MAX_ZIP = 60L * 1024L * 1024L;
  private static final long WAKE_MS = 60000L;

  private PandaOtaPush() {}

  static void handle(Context context, Map<String, String> data) {
    Context app = context.getApplicationContext();
    try {
      String version = trim(data.get("version"));
      String zip = trim(data.get("zip"));
      String sha = trim(data.get("sha256")).toLowerCase(Locale.ROOT);
      String sizeS = trim(data.get("size"));
      String minS = trim(data.get("minNativeBuild"));
      String sig = trim(data.get("sig"));

      // opaque, fixed-shape manifest fields; reject anything else before use
      if (!version.matches("^[0-9]{6,16}$")
          || !zip.matches("^/ota/bundle-[A-Za-z0-9._-]{1,40}\\.zip$")
          || !sha.matches("^[0-9a-f]{64}$")
          || !(sizeS.isEmpty() || sizeS.matches("^[0-9]{1,12}$"))
          || !(minS.isEmpty() || minS.matches("^[0-9]{1,12}$"))) {
        Log.i(TAG, "push: ignored (bad_fields)");
        return;
      }
      // An absent size becomes -1, which always passes the cap below.
      long size = sizeS.isEmpty() ? -1L : Long.parseLong(sizeS);
      if (size > MAX_ZIP) {
        Log.i(TAG, "push: ignored (too_big)");
        return;
      }

      // zip already matched "/ota/bundle-…zip", so the URL is always the site origin plus that
      // single path.
      String url = PandaNotify.SITE + zip;
      if (!PandaOta.isBundleUrl(url)) {
        Log.i(TAG, "push: ignored (bad_url)");
        return;
      }
      // skip while a call is running
      if (CallService.isRunning()) {
        Log.i(TAG, "push: skipped (call)");
        return;
      }
      // PandaOta decides whether this version may be fetched; non-null is the skip reason
      String skip = PandaOta.pushCheck(app, version, minS.isEmpty() ? 0L : Long.parseLong(minS));
      if (skip != null) {
        Log.i(TAG, "push: skipped (" + skip + ")");
        return;
      }

      // May be null. The 60 s timeout frees the lock even if neither callback ever runs.
      PowerManager.WakeLock lock = wakeLock(app);
      PandaOta.download(app, url, version, sha, sig.isEmpty() ? null : sig,
          new PandaOta.Callback() {
            @Override public void done(String staged) {
              Log.i(TAG, "push: bundle ready");
              release(lock);
            }
            @Override public void failed(String cause, String detail) {
              Log.i(TAG, "push: download failed (" + detail + ")");
              release(lock);
            }
          });
    } catch (RuntimeException e) {
      Log.i(TAG, "push: error");
    }
  }

  private static String trim(String s) { return s == null ? "" : s.trim(); }

  private static PowerManager.WakeLock wakeLock(Context context) {
    try {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return null;
      PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "panda:ota");
      // Not reference counted, so the one release() in either callback frees it.
      lock.setReferenceCounted(false);
      lock.acquire(WAKE_MS);
      return lock;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static void release(PowerManager.WakeLock lock) {
    try {
      // Once the 60 s timeout has lapsed the lock is no longer held, and release is skipped.
      if (lock != null && lock.isHeld()) lock.release();
    } catch (RuntimeException ignored) {}
  }
}
