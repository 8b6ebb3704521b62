/*
 * Connects the web page to Android as a Capacitor plugin. It turns launch and link intents into
 * WebView page loads, and it starts and stops the call and transfer services. It also controls
 * window flags, audio routing, screen orientation and Google Play in-app updates, reads contacts,
 * and saves media into MediaStore. Static fields (foreground, instance, pageUrl, pipCall,
 * launchPath) hold shared state that static helpers such as isForeground, isShowingConversation,
 * emitBuzz and wantsPip expose to code that has no plugin reference. load publishes the instance
 * and handleOnDestroy withdraws it. A streamed save runs as saveStreamOpen, then any number of
 * saveStreamWrite calls, then saveStreamClose or saveStreamCancel, all on one executor thread.
 */
package dev.pages.panda_bsz.twa;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Registers the plugin under the name the web side calls, and ties READ_CONTACTS to the CONTACTS
 * alias used by getPermissionState and requestPermissionForAlias below.
 */
@CapacitorPlugin(
  name = "PandaNative",
  permissions = {
    @Permission(strings = { Manifest.permission.READ_CONTACTS }, alias = PandaNativePlugin.CONTACTS),
  }
)
public class PandaNativePlugin extends Plugin {

  // Permission alias shared by the annotation, contactsPermission, onContactsPermission and
  // listContacts; it must match the alias in the annotation exactly.
  static final String CONTACTS = "contacts";

  // Set true by load and handleOnResume, false by handleOnPause, handleOnDestroy and
  // markBackground. It is volatile so that static readers on other threads see the latest write.
  private static volatile boolean foreground = false;
  // The live plugin, used by the static emitters to reach notifyListeners. It is null before load
  // and after this plugin's handleOnDestroy, and then the emitters do nothing.
  private static volatile PandaNativePlugin instance;
  // Last page URL reported by setPage. It is never null because setPage stores "" in place of
  // null, so readers can call contains on it directly.
  private static volatile String pageUrl = "";

  // Needs both the lifecycle flag and the process-importance check, because the flag alone stays
  // true until a pause arrives, and the importance check alone ignores this plugin's own pause.
  static boolean isForeground() { return foreground && processOnTop(); }

  // Asks ActivityManager how important this process is. Lower importance numbers mean more
  // visible, so a value at or below IMPORTANCE_FOREGROUND counts as on top. If the query throws,
  // the result falls back to the flag, so isForeground then depends on the flag alone.
  private static boolean processOnTop() {
    try {
      android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
      android.app.ActivityManager.getMyMemoryState(info);
      return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    } catch (RuntimeException e) {
      return foreground;
    }
  }

  // Lets code outside the lifecycle clear the foreground flag without destroying the plugin. The
  // next handleOnResume sets it true again.
  static void markBackground() { foreground = false; }

  // Forwards buzz data to the page as a "buzz" event. actor is passed only if PandaNotify.isUuid
  // accepts it and is otherwise "". note is clipped to 40 characters with "" as the fallback, and
  // a null url becomes "". A missing plugin or null map is ignored, and runtime errors are
  // swallowed so the caller keeps running.
  static void emitBuzz(Map<String, String> data) {
    PandaNativePlugin p = instance;
    if (p == null || data == null) return;
    try {
      JSObject payload = new JSObject();
      String actor = data.get("actor");
      payload.put("actor", PandaNotify.isUuid(actor) ? actor : "");
      payload.put("note", PandaNotify.clip(data.get("note"), 40, ""));
      payload.put("url", data.get("url") != null ? data.get("url") : "");
      p.notifyListeners("buzz", payload);
    } catch (RuntimeException ignored) {}
  }

  // Order matters: channels exist before anything can post, the flag and instance are published
  // before the launch intent is handled, and the Play listener is registered last, once the bridge
  // is usable.
  @Override
  public void load() {
    PandaNotify.ensureChannels(getContext());
    foreground = true;
    instance = this;
    try {
      // Lets page audio and video start without a tap. A failure to reach the WebView settings is
      // ignored and does not stop the rest of load.
      getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    } catch (RuntimeException ignored) {}
    Activity a = getActivity();
    // The intent that started the activity is only seen here; later intents arrive through
    // handleOnNewIntent.
    if (a != null) consumeIntent(a.getIntent());
    playRegister();
  }

  // On every return to the screen, stops any running buzz with the "opened" reason and checks
  // Google Play for a finished or resumable update.
  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    foreground = true;
    PandaNotify.buzzStop(getContext(), true, "opened");
    playResume();
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    foreground = false;
  }

  // Tears down everything the plugin set up: the orientation lock, the Play listener, the call
  // picture-in-picture flag, the proximity wake lock and the audio device callback, before
  // clearing the shared instance.
  @Override
  protected void handleOnDestroy() {
    restoreOrientation();
    playUnregister();
    // Clearing this makes wantsPip report false once the plugin is gone.
    pipCall = false;
    try {
      // The wake lock is not reference counted, so one release frees it however many times
      // setProximity acquired it.
      if (proximityLock != null && proximityLock.isHeld()) proximityLock.release();
    } catch (RuntimeException ignored) {}
    if (audioCb != null) {
      try {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.unregisterAudioDeviceCallback(audioCb);
      } catch (RuntimeException ignored) {}
      audioCb = null;
    }
    // Only clears the shared instance if it still points here, so a newer plugin that already
    // loaded keeps its registration.
    if (instance == this) instance = null;
    foreground = false;
    super.handleOnDestroy();
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    consumeIntent(intent);
  }

  // Reads one intent in fixed steps: it cancels a call alert, stops a buzz notification, reports
  // the open to PandaRichNotify, then works out a site URL from the URL extra, a custom-scheme
  // auth return or an https site link. Each extra or data it uses is removed from the intent, so
  // handling the same intent again does not repeat the action.
  private void consumeIntent(Intent intent) {
    if (intent == null) return;
    String callId = intent.getStringExtra(PandaNotify.EXTRA_CALL_ID);
    if (callId != null) {
      // Removing the extra before cancelling means a re-delivered intent will not cancel the call
      // alert a second time.
      intent.removeExtra(PandaNotify.EXTRA_CALL_ID);
      CallAlerts.cancel(getContext(), callId);
    }
    // A buzz notification tap carries the notification id. The buzz is stopped and that exact id
    // is cancelled; 0 is used only if the extra is not an int.
    if (intent.hasExtra(PandaNotify.EXTRA_BUZZ_NID)) {
      int nid = intent.getIntExtra(PandaNotify.EXTRA_BUZZ_NID, 0);
      intent.removeExtra(PandaNotify.EXTRA_BUZZ_NID);
      PandaNotify.buzzStop(getContext(), false, "opened");
      try {
        NotificationManager nm =
          (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(nid);
      } catch (RuntimeException ignored) {}
    }
    // Called before the URL extra is removed, so PandaRichNotify.opened sees the intent as it
    // arrived.
    PandaRichNotify.opened(getContext(), intent);
    String raw = intent.getStringExtra(PandaNotify.EXTRA_URL);
    if (raw != null) intent.removeExtra(PandaNotify.EXTRA_URL);
    Uri data = intent.getData();
    boolean externalAuthReturn = false;
    // An explicit URL extra takes priority. Only when there is none is the data URI checked, first
    // for the custom "auth" return, which PandaNotify.authReturnUrl turns into a site URL. Setting
    // the data to null consumes it, and the auth flag keeps this open out of the remembered launch
    // path.
    if (raw == null && data != null && "panda".equals(data.getScheme()) && "auth".equals(data.getHost())) {
      raw = PandaNotify.authReturnUrl(data);
      intent.setData(null);
      externalAuthReturn = true;
    } else if (raw == null && data != null && "https".equals(data.getScheme())
        && PandaNotify.isSiteHost(data.getHost())) {
      // For site links, an "accept=" query keeps only PandaNotify.SITE plus the encoded path, so
      // the query and fragment are dropped. Any other link is kept whole, fragment included,
      // unless the next check trims it.
      String q = data.getEncodedQuery();
      if (q != null && q.contains("accept=")) {
        raw = PandaNotify.SITE + data.getEncodedPath();
      } else {
        raw = data.toString();
      }
      // Drop the fragment when it carries a token.
      String frag = data.getEncodedFragment();
      // Only the first '#' matters. When the accept= branch already rebuilt raw from the path, it
      // has no '#', indexOf gives -1 and nothing is cut.
      if (frag != null && frag.toLowerCase(java.util.Locale.ROOT).contains("token")) {
        int t = raw.indexOf('#');
        if (t >= 0) raw = raw.substring(0, t);
      }
      intent.setData(null);
    }
    // Anything PandaNotify.isSiteUrl rejects stops here, after the extras have already been
    // consumed, so a rejected link is dropped rather than retried.
    if (!PandaNotify.isSiteUrl(raw)) return;
    String url = PandaNotify.canonical(raw);
    // Only ordinary opens are remembered for takeLaunchUrl: not auth returns, not call intents and
    // not accept links. The stored path is the canonical URL with the PandaNotify.SITE prefix
    // length cut off.
    if (!externalAuthReturn && callId == null && !url.contains("accept=")) {
      rememberLaunch(url.substring(PandaNotify.SITE.length()));
    }
    final String target = toAppUrl(url);
    final WebView wv = getBridge().getWebView();
    // The double post makes the load run two main-loop turns later, after work already queued on
    // the WebView's handler has run.
    wv.post(new Runnable() { @Override public void run() {
      wv.post(new Runnable() { @Override public void run() { wv.loadUrl(target); } });
    }});
  }

  // One pending launch path plus its time. Both are static, so they outlive a plugin instance, and
  // takeLaunchUrl reads and clears them.
  private static volatile String launchPath = null;
  private static volatile long launchAt = 0;
  private static final long LAUNCH_TTL_MS = 60_000;
  // Accepts only a path starting with a single '/', not "//", and at most 500 characters long.
  // Anything else leaves the previous value untouched.
  private static void rememberLaunch(String path) {
    if (path == null || !path.startsWith("/") || path.startsWith("//") || path.length() > 500) return;
    launchPath = path;
    launchAt = System.currentTimeMillis();
  }

  // One-shot read: the stored path is cleared on every call, even when it has expired. For
  // example, a path stored 61 s ago returns "" because the limit is 60,000 ms, and so would any
  // later call.
  @PluginMethod
  public void takeLaunchUrl(PluginCall call) {
    String p = launchPath;
    boolean fresh = p != null && (System.currentTimeMillis() - launchAt) < LAUNCH_TTL_MS;
    launchPath = null;
    JSObject ret = new JSObject();
    ret.put("url", fresh ? p : "");
    call.resolve(ret);
  }

  // When the bridge has no remote server URL, the site prefix is swapped for the bridge's local
  // URL with any trailing '/' removed. For example, local base "L/" and SITE + "/chat" give
  // "L/chat". In every other case, including errors, the site URL is returned unchanged.
  private String toAppUrl(String url) {
    try {
      if (getBridge().getServerUrl() == null) {
        String serverBase = getBridge().getLocalUrl();
        if (serverBase != null && !serverBase.isEmpty()) {
          if (serverBase.endsWith("/")) serverBase = serverBase.substring(0, serverBase.length() - 1);
          return serverBase + url.substring(PandaNotify.SITE.length());
        }
      }
    } catch (RuntimeException ignored) {}
    return url;
  }

  // Narrows kind to "room", "file" or "call"; a missing or unknown kind becomes "call". It then
  // starts CallService in the foreground, and a failure to start rejects the call instead of
  // throwing into the bridge.
  @PluginMethod
  public void startCallService(PluginCall call) {
    String kindArg = call.getString("kind");
    final String kind = "room".equals(kindArg) ? "room"
      : ("file".equals(kindArg) ? "file" : "call");
    Context ctx = getContext();
    try {
      ContextCompat.startForegroundService(
        ctx,
        CallService.startIntent(ctx, call.getString("title"), call.getString("body"), kind)
      );
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("Could not start the background call service", e);
    }
  }

  @PluginMethod
  public void stopCallService(PluginCall call) {
    Context ctx = getContext();
    // Resolves even if the service was not running, since stopService on an idle service just does
    // nothing.
    ctx.stopService(new Intent(ctx, CallService.class));
    call.resolve();
  }

  // Returns the id only if it is 1 to 64 characters long and uses only letters, digits, '.', '_',
  // ':' or '-'; otherwise it returns null. For example, "job:1" passes and "a/b" fails.
  private static String transferId(PluginCall call) {
    String id = call.getString("id", "");
    return (id == null || id.isEmpty()) || id.length() > 64
        || !id.matches("^[A-Za-z0-9._:-]+$") ? null : id;
  }

  // A bad id is rejected with BAD_ID before anything starts. The name is clipped to 60 characters
  // with "a file" as the fallback. Any direction other than "receive" counts as sending, and a
  // negative size is raised to 0.
  @PluginMethod
  public void transferStart(PluginCall call) {
    final String id = transferId(call);
    if (id == null) {
      call.reject("Bad transfer id", "BAD_ID");
      return;
    }
    String name = PandaNotify.clip(call.getString("name", ""), 60, "a file");
    boolean send = !"receive".equals(call.getString("direction", "send"));
    long size = Math.max(0L, call.getData().optLong("size", 0L));
    try {
      TransferService.start(getContext(), id, name, send, size);
      JSObject out = new JSObject();
      out.put("started", true);
      call.resolve(out);
    } catch (RuntimeException e) {
      call.reject("Could not start the background transfer service", "START_FAILED", e);
    }
  }

  // known is true only when the id is valid and TransferService.progress accepts the update. done
  // defaults to -1 and total to 0 when the page leaves them out.
  @PluginMethod
  public void transferProgress(PluginCall call) {
    String id = transferId(call);
    JSObject out = new JSObject();
    out.put("known", id != null && TransferService.progress(
        id, call.getData().optLong("done", -1L), call.getData().optLong("total", 0L)));
    call.resolve(out);
  }

  // A non-empty but malformed id is ignored and the call still succeeds. An empty id is passed to
  // TransferService.end unchanged, which decides what it means.
  @PluginMethod
  public void transferEnd(PluginCall call) {
    String raw = call.getString("id", "");
    if (raw != null && !raw.isEmpty() && transferId(call) == null) { call.resolve(); return; }
    TransferService.end(getContext(), raw);
    call.resolve();
  }

  // Static so TransferService-side code can tell the page to cancel a transfer. It does nothing
  // when no plugin is live or the id is null.
  static void emitTransferCancel(String id) {
    PandaNativePlugin p = instance;
    if (p == null || id == null) return;
    try {
      JSObject payload = new JSObject();
      payload.put("id", id);
      p.notifyListeners("transferCancel", payload);
    } catch (RuntimeException ignored) {}
  }

  // Adds or clears FLAG_SECURE on the UI thread, and the call settles there, after the flag has
  // changed. Without an activity it rejects with NO_WINDOW.
  @PluginMethod
  public void setSecure(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    final Activity a = getActivity();
    if (a == null) { call.reject("No app window", "NO_WINDOW"); return; }
    a.runOnUiThread(new Runnable() { @Override public void run() {
      try {
        if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        JSObject out = new JSObject();
        out.put("on", on);
        call.resolve(out);
      } catch (RuntimeException e) {
        call.reject("Could not change the window", "SECURE_FAILED");
      }
    }});
  }

  // Returns whatever PandaCrash.read produces as the result object; a runtime error while reading
  // rejects with READ_FAILED.
  @PluginMethod
  public void lastCrash(PluginCall call) {
    try {
      call.resolve(PandaCrash.read(getContext()));
    } catch (RuntimeException e) {
      call.reject("Could not read", "READ_FAILED");
    }
  }

  @PluginMethod
  public void clearCrash(PluginCall call) {
    PandaCrash.clear(getContext());
    call.resolve();
  }

  // Sends a plain on/off speaker choice to PandaAudio.route; a missing "on" means off.
  @PluginMethod
  public void setSpeakerphone(PluginCall call) {
    PandaAudio.route(getContext(), Boolean.TRUE.equals(call.getBoolean("on", false)));
    call.resolve();
  }

  // Registered at most once by watchAudioDevices and unregistered in handleOnDestroy. A non-null
  // value means a callback is live.
  private AudioDeviceCallback audioCb;

  // Copies PandaAudio.devices into a JSArray by serialising and parsing it again; a parse failure
  // gives an empty list. The first call also starts the device watcher, so "audioDevices" events
  // only flow after the page has asked once.
  @PluginMethod
  public void audioRoutes(PluginCall call) {
    JSObject out = new JSObject();
    try {
      out.put("devices", new JSArray(
        PandaAudio.devices(getContext()).toString()));
    } catch (org.json.JSONException e) {
      out.put("devices", new JSArray());
    }
    watchAudioDevices();
    call.resolve(out);
  }

  // Only "speaker", "bluetooth" and "wired" are passed through; any other value, or none, routes
  // to the earpiece.
  @PluginMethod
  public void setAudioRoute(PluginCall call) {
    String want = call.getString("to", "earpiece");
    if (!("speaker".equals(want) || "bluetooth".equals(want) || "wired".equals(want))) {
      want = "earpiece";
    }
    PandaAudio.routeTo(getContext(), want);
    call.resolve();
  }

  // Does nothing if a callback already exists. Events carry an empty object, so the page has to
  // call audioRoutes again to learn the new list. Callbacks run on the main looper. If
  // registration fails the field is reset, so a later audioRoutes call tries again.
  private void watchAudioDevices() {
    if (audioCb != null) return;
    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    audioCb = new AudioDeviceCallback() {
      @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { notifyListeners("audioDevices", new JSObject()); }
      @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { notifyListeners("audioDevices", new JSObject()); }
    };
    try {
      am.registerAudioDeviceCallback(audioCb, new android.os.Handler(android.os.Looper.getMainLooper()));
    } catch (RuntimeException ignored) { audioCb = null; }
  }

  // Created lazily by setProximity only on devices that support the proximity level, and released
  // in handleOnDestroy.
  private PowerManager.WakeLock proximityLock;

  // Resolves right away; the keep-screen-on flag is applied later on the UI thread. With no
  // activity it resolves without doing anything.
  @PluginMethod
  public void keepScreenAwake(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    final Activity a = getActivity();
    if (a == null) { call.resolve(); return; }
    a.runOnUiThread(new Runnable() { @Override public void run() {
      if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }});
    call.resolve();
  }

  // Static so code without a plugin reference can ask, through wantsPip, whether a call wants
  // picture-in-picture.
  private static volatile boolean pipCall = false;
  static boolean wantsPip() { return pipCall; }

  // Stores the wish first so wantsPip reflects it even on old Android. Auto-enter is only set on
  // Android 12 (S) and later. supported reports Android 8 or newer with the picture-in-picture
  // feature, so on Android 8 to 11 it can be true while auto-enter is left unset.
  @PluginMethod
  public void setCallPip(PluginCall call) {
    pipCall = Boolean.TRUE.equals(call.getBoolean("on", false));
    final Activity a = getActivity();
    if (a != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      final boolean on = pipCall;
      a.runOnUiThread(new Runnable() { @Override public void run() {
        try {
          // A 9:16 ratio describes a tall portrait window; auto-enter follows the requested on/off
          // value.
          a.setPictureInPictureParams(new android.app.PictureInPictureParams.Builder()
            .setAspectRatio(new android.util.Rational(9, 16))
            .setAutoEnterEnabled(on)
            .build());
        } catch (RuntimeException ignored) {}
      }});
    }
    JSObject out = new JSObject();
    out.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && getContext().getPackageManager().hasSystemFeature(
           PackageManager.FEATURE_PICTURE_IN_PICTURE));
    call.resolve(out);
  }

  // Turns the screen off while something is near the sensor. Unsupported devices get no lock, and
  // the call still resolves.
  @PluginMethod
  public void setProximity(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    try {
      if (on) {
        if (proximityLock == null) {
          PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
          if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // Created once and kept; not reference counted, so repeated on calls never stack
            // acquisitions.
            proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "panda:ear");
            proximityLock.setReferenceCounted(false);
          }
        }
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, so the lock times out by itself after four hours
        // even if the page never turns it off.
        if (proximityLock != null && !proximityLock.isHeld())
          proximityLock.acquire(4 * 60 * 60 * 1000L);
      } else if (proximityLock != null && proximityLock.isHeld()) {
        // Waiting for no proximity keeps the screen off until the object moves away, instead of
        // lighting it up while still close.
        proximityLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
      }
    } catch (RuntimeException ignored) {}
    call.resolve();
  }

  // Remembers the page and unlocks any forced orientation once the user leaves pages whose URL
  // contains "/voice" or "/arena". The page is also reported to PandaRichNotify, and errors from
  // that call are ignored.
  @PluginMethod
  public void setPage(PluginCall call) {
    String u = call.getString("url", "");
    pageUrl = u != null ? u : "";
    if (savedOrientation != Integer.MIN_VALUE
        && !pageUrl.contains("/voice") && !pageUrl.contains("/arena")) {
      restoreOrientation();
    }
    try {
      PandaRichNotify.pageShown(getContext(), pageUrl);
    } catch (RuntimeException ignored) {}
    call.resolve();
  }

  @PluginMethod
  public void notifInfo(PluginCall call) {
    JSObject out = new JSObject();
    out.put("v", PandaRichNotify.VERSION);
    call.resolve(out);
  }

  // True only when the app is on screen, the current page URL contains "/chat", and it carries the
  // id as a c= or g= parameter, either first or after '&'. For example, ".../chat?x=1&c=abc" with
  // id "abc" matches through "&c=abc".
  static boolean isShowingConversation(String convId) {
    if (!isForeground() || convId == null || convId.isEmpty()) return false;
    String u = pageUrl;
    if (u == null || !u.contains("/chat")) return false;
    return u.contains("?c=" + convId) || u.contains("&c=" + convId)
        || u.contains("?g=" + convId) || u.contains("&g=" + convId);
  }

  // Integer.MIN_VALUE means no orientation has been saved. Any other value is the activity's
  // requested orientation from before the first lock.
  private volatile int savedOrientation = Integer.MIN_VALUE;

  // "landscape" uses the sensor landscape mode and "portrait" locks portrait; any other mode
  // restores the saved orientation. The original is saved only on the first lock, so switching
  // from landscape to portrait still restores the pre-lock value. The call resolves before the UI
  // thread applies the change.
  @PluginMethod
  public void setOrientation(PluginCall call) {
    final String mode = call.getString("mode", "auto");
    final Activity a = getActivity();
    if (a == null) { call.resolve(); return; }
    a.runOnUiThread(new Runnable() { @Override public void run() {
      if ("landscape".equals(mode) || "portrait".equals(mode)) {
        if (savedOrientation == Integer.MIN_VALUE)
          savedOrientation = a.getRequestedOrientation();
        a.setRequestedOrientation("landscape".equals(mode)
          ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        restoreOrientation();
      }
    }});
    call.resolve();
  }

  // The sentinel is reset before the UI post, so a second call made before the post runs finds
  // nothing saved and does nothing.
  private void restoreOrientation() {
    final Activity a = getActivity();
    if (a == null || savedOrientation == Integer.MIN_VALUE) return;
    final int prev = savedOrientation;
    savedOrientation = Integer.MIN_VALUE;
    a.runOnUiThread(new Runnable() { @Override public void run() {
      a.setRequestedOrientation(prev);
    }});
  }

  // The colour must be exactly '#' plus six hex digits; the default applies only when the page
  // omits it, and any invalid value resolves quietly without changing anything. The WebView's
  // parent is painted with the colour, and light decides whether the status and navigation bar
  // icons use the light-background style.
  @PluginMethod
  public void setSystemBars(PluginCall call) {
    final String color = call.getString("color", "#14833f");
    final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
    final Activity a = getActivity();
    if (a == null || color == null || !color.matches("^#[0-9a-fA-F]{6}$")) {
      call.resolve();
      return;
    }
    a.runOnUiThread(new Runnable() { @Override public void run() {
      View wv = getBridge().getWebView();
      if (wv.getParent() instanceof View) {
        ((View) wv.getParent()).setBackgroundColor(Color.parseColor(color));
      }
      android.view.Window win = a.getWindow();
      WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(win, win.getDecorView());
      wic.setAppearanceLightStatusBars(light);
      wic.setAppearanceLightNavigationBars(light);
    }});
    call.resolve();
  }

  // Reports full-screen notification permission and general notification permission as two
  // separate flags, both from PandaNotify.
  @PluginMethod
  public void fullScreenIntentStatus(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", PandaNotify.canFullScreen(getContext()));
    out.put("notifications", PandaNotify.canNotify(getContext()));
    call.resolve(out);
  }

  // Picks the settings screen by API level: the full-screen-intent screen on 34 and later, the app
  // notification screen on 26 to 33, app details before that. If the chosen screen cannot start,
  // it falls back to app details once; the call always resolves.
  @PluginMethod
  public void openFullScreenIntentSettings(PluginCall call) {
    Context ctx = getContext();
    Intent intent;
    if (Build.VERSION.SDK_INT >= 34) {
      intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        Uri.parse("package:" + ctx.getPackageName()));
    } else if (Build.VERSION.SDK_INT >= 26) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName()));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException e) {
      Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ctx.startActivity(fallback); } catch (RuntimeException ignored) {}
    }
    call.resolve();
  }

  // Channels are set up again only when Do Not Disturb access is granted; either way the page gets
  // both the access flag and the notification flag.
  @PluginMethod
  public void dndAccess(PluginCall call) {
    Context ctx = getContext();
    boolean ok = PandaNotify.hasDndAccess(ctx);
    if (ok) PandaNotify.ensureChannels(ctx);
    JSObject out = new JSObject();
    out.put("granted", ok);
    out.put("notifications", PandaNotify.canNotify(ctx));
    call.resolve(out);
  }

  // Opens the Do Not Disturb access list; if that screen cannot start, it falls back to
  // notification or app-details settings depending on the API level.
  @PluginMethod
  public void openDndSettings(PluginCall call) {
    Context ctx = getContext();
    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException e) {
      Intent fallback = Build.VERSION.SDK_INT >= 26
        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + ctx.getPackageName()));
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ctx.startActivity(fallback); } catch (RuntimeException ignored) {}
    }
    call.resolve();
  }

  @PluginMethod
  public void buzzVibrate(PluginCall call) {
    PandaNotify.buzzVibrate(getContext());
    call.resolve();
  }

  // Uses the two-argument PandaNotify.buzzStop, unlike the lifecycle paths, which also pass an
  // "opened" reason.
  @PluginMethod
  public void buzzStop(PluginCall call) {
    PandaNotify.buzzStop(getContext(), false);
    call.resolve();
  }

  // Channels are ensured first so the reported channel id and silent flags describe channels that
  // exist.
  @PluginMethod
  public void buzzInfo(PluginCall call) {
    Context ctx = getContext();
    PandaNotify.ensureChannels(ctx);
    JSObject out = new JSObject();
    out.put("v", PandaNotify.BUZZ_VERSION);
    out.put("channel", PandaNotify.CH_BUZZ);
    out.put("silent", PandaNotify.buzzSilentAllowed(ctx));
    out.put("silentChosen", PandaNotify.buzzSilentChosen(ctx));
    call.resolve(out);
  }

  // A null "on" counts as false, both for the stored setting and for the value echoed back.
  @PluginMethod
  public void setBuzzSilent(PluginCall call) {
    Boolean want = call.getBoolean("on", false);
    PandaNotify.setBuzzSilent(getContext(), want != null && want);
    JSObject out = new JSObject();
    out.put("silent", want != null && want);
    call.resolve(out);
  }

  // Both keys carry the same value: true when the app is not exempt from battery optimisation. A
  // missing PowerManager counts as exempt.
  @PluginMethod
  public void batteryStatus(PluginCall call) {
    boolean ok = true;
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    if (pm != null) ok = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    JSObject out = new JSObject();
    out.put("restricted", !ok);
    out.put("optimized", !ok);
    call.resolve(out);
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    Context ctx = getContext();
    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException e) {
      Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ctx.startActivity(fallback); } catch (RuntimeException ignored) {}
    }
    call.resolve();
  }

  // A missing PowerManager counts as exempt, so requestBackgroundRun will not show the dialog in
  // that case.
  private boolean ignoringBatteryOptimizations() {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    return pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  // Builds that PandaChannel.isPlay marks as Play builds never ask for the battery exemption.
  private boolean canRequestBackgroundRunNow() {
    return !PandaChannel.isPlay(getContext());
  }

  @PluginMethod
  public void canRequestBackgroundRun(PluginCall call) {
    JSObject out = new JSObject();
    out.put("can", canRequestBackgroundRunNow());
    call.resolve(out);
  }

  // Returns without a dialog when asking is not allowed, the exemption is already held, or there
  // is no activity. Otherwise it opens the system exemption prompt; the answer arrives in
  // onBackgroundRunResult. If the prompt cannot start, the current state is reported with shown
  // false.
  @PluginMethod
  public void requestBackgroundRun(PluginCall call) {
    boolean granted = ignoringBatteryOptimizations();
    if (!canRequestBackgroundRunNow() || granted || getActivity() == null) {
      JSObject out = new JSObject();
      out.put("shown", false);
      out.put("granted", granted);
      call.resolve(out);
      return;
    }
    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:" + getContext().getPackageName()));
    try {
      startActivityForResult(call, i, "onBackgroundRunResult");
    } catch (ActivityNotFoundException | SecurityException e) {
      JSObject out = new JSObject();
      out.put("shown", false);
      out.put("granted", ignoringBatteryOptimizations());
      call.resolve(out);
    }
  }

  // Ignores the activity result code and checks the exemption again, so the page gets the real
  // state whatever the user tapped.
  @ActivityCallback
  private void onBackgroundRunResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    out.put("shown", true);
    out.put("granted", ignoringBatteryOptimizations());
    call.resolve(out);
  }

  // The channels whose blocked state notificationsStatus reports, and the only ids
  // openNotificationSettings will open a per-channel screen for.
  private static final String[] KEY_CHANNELS =
    { PandaNotify.CH_CALLS, PandaNotify.CH_MESSAGES, PandaNotify.CH_BUZZ };

  // Channels are created first so getNotificationChannel can find them. Before Android 13 the
  // permission flag is always true, because no runtime notification permission exists there. A
  // channel counts as blocked only when its importance is NONE.
  @PluginMethod
  public void notificationsStatus(PluginCall call) {
    Context ctx = getContext();
    PandaNotify.ensureChannels(ctx);
    JSObject out = new JSObject();
    out.put("granted", PandaNotify.canNotify(ctx));
    boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
    out.put("permission", permissionGranted);
    JSArray blocked = new JSArray();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) for (String id : KEY_CHANNELS) {
        NotificationChannel ch = nm.getNotificationChannel(id);
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) blocked.put(id);
      }
    }
    out.put("channelsBlocked", blocked);
    call.resolve(out);
  }

  // A channel-specific screen is used only for one of the three known ids on Android 8 or later.
  // Unknown ids get the app's notification screen, and if the start fails it falls back to app
  // details.
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Context ctx = getContext();
    String channel = call.getString("channel", "");
    boolean known = false;
    for (String id : KEY_CHANNELS) if (id.equals(channel)) known = true;
    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && known) {
      intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, channel);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName()));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException e) {
      openDetails(ctx);
    }
    call.resolve();
  }

  @PluginMethod
  public void micStatus(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
      == PackageManager.PERMISSION_GRANTED);
    call.resolve(out);
  }

  @PluginMethod
  public void cameraStatus(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED);
    call.resolve(out);
  }

  // Each row holds comma-separated maker keywords, a settings package and an activity class.
  // Several rows can match one device; openAutostart tries them in table order until one starts.
  private static final String[][] AUTOSTART = {
    { "xiaomi,redmi,poco", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
    { "oppo,realme,oneplus", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
    { "oppo,realme,oneplus", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity" },
    { "oppo,realme,oneplus", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity" },
    { "oneplus", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity" },
    { "vivo,iqoo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
    { "vivo,iqoo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity" },
    { "vivo,iqoo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager" },
    { "huawei,honor", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
    { "huawei,honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" },
    { "huawei,honor", "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity" },
    { "samsung", "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity" },
    { "samsung", "com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity" },
    { "asus", "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity" },
    { "asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity" },
    { "letv,leeco", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity" },
  };

  // Lower-cased and trimmed manufacturer, or "" if the platform reports none.
  private static String maker() {
    return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).trim();
  }

  // True when any keyword in the comma list appears inside either the manufacturer or the brand;
  // empty keywords are skipped. For example, group "x,y" matches a brand containing "y".
  private static boolean makerIs(String group) {
    String m = maker();
    String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(java.util.Locale.ROOT).trim();
    for (String w : group.split(",")) {
      if (!w.isEmpty() && (m.contains(w) || b.contains(w))) return true;
    }
    return false;
  }

  // True if any table row matches this device, whether or not its activity is actually installed.
  private static boolean hasAutostart() {
    for (String[] e : AUTOSTART) if (makerIs(e[0])) return true;
    return false;
  }

  @PluginMethod
  public void oemInfo(PluginCall call) {
    JSObject out = new JSObject();
    out.put("maker", maker());
    out.put("brand", Build.BRAND == null ? "" : Build.BRAND.toLowerCase(java.util.Locale.ROOT).trim());
    out.put("hasAutostart", hasAutostart());
    call.resolve(out);
  }

  // Tries each matching row and stops at the first activity that starts, which reports
  // "autostart". If none starts, including when no row matches, it opens app details and reports
  // "details". It launches from the activity when there is one, otherwise from the context with
  // NEW_TASK.
  @PluginMethod
  public void openAutostart(PluginCall call) {
    Context ctx = getContext();
    Activity act = getActivity();
    String opened = "details";
    for (String[] e : AUTOSTART) {
      if (!makerIs(e[0])) continue;
      Intent intent = new Intent().setComponent(new ComponentName(e[1], e[2]));
      try {
        if (act != null) {
          act.startActivity(intent);
        } else {
          ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        opened = "autostart";
        break;
      } catch (RuntimeException ignored) {}
    }
    if (!"autostart".equals(opened)) openDetails(ctx);
    JSObject out = new JSObject();
    out.put("opened", opened);
    call.resolve(out);
  }

  // Last-resort screen for several settings paths; a failure to start is ignored, so callers still
  // resolve.
  private static void openDetails(Context ctx) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + ctx.getPackageName()))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException ignored) {}
  }

  @PluginMethod
  public void channel(PluginCall call) {
    JSObject out = new JSObject();
    out.put("store", PandaChannel.isPlay(getContext()) ? "play" : "site");
    out.put("apkUpdates", PandaChannel.apkUpdates(getContext()));
    out.put("ota", PandaChannel.otaEnabled(getContext()));
    call.resolve(out);
  }

  // Only allowed when PandaChannel.apkUpdates is true. The call stays pending until PandaUpdater
  // reports done or failed through the listener, while progress goes out as "updateProgress"
  // events.
  @PluginMethod
  public void installUpdate(PluginCall call) {
    if (!PandaChannel.apkUpdates(getContext())) {
      call.reject("Panda updates through Google Play.", "store");
      return;
    }
    String url = call.getString("url", "");
    int versionCode = call.getInt("versionCode", 0);
    PandaUpdater.start(getContext(), url, versionCode, new PandaUpdater.Listener() {
      public void progress(JSObject p) { notifyListeners("updateProgress", p); }
      // The installer is only shown while the plugin's own foreground flag is set and an activity
      // exists; the process-importance check in isForeground is not used here.
      public boolean canLaunchInstaller() {
        return foreground && getActivity() != null;
      }
      public void launchInstaller(Intent installer) {
        Activity current = getActivity();
        if (current != null) current.startActivity(installer);
        else getContext().startActivity(installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      public void done(JSObject r) { call.resolve(r); }
      public void failed(String msg, String code) { call.reject(msg, code); }
    });
  }

  @PluginMethod
  public void getUpdateProgress(PluginCall call) {
    call.resolve(PandaUpdater.state());
  }

  @PluginMethod
  public void canInstallUpdates(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", PandaChannel.apkUpdates(getContext()) && PandaUpdater.canInstall(getContext()));
    call.resolve(out);
  }

  // Does nothing for builds without APK updates. Otherwise it opens the per-app unknown-sources
  // screen on Android 8 and later, or the general security screen before that, falling back to app
  // details.
  @PluginMethod
  public void openInstallPermission(PluginCall call) {
    Context ctx = getContext();
    if (!PandaChannel.apkUpdates(ctx)) { call.resolve(); return; }
    Intent intent = Build.VERSION.SDK_INT >= 26
      ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + ctx.getPackageName()))
      : new Intent(Settings.ACTION_SECURITY_SETTINGS);
    try {
      Activity act = getActivity();
      if (act != null) {
        act.startActivity(intent);
      } else {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (RuntimeException e) {
      Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { ctx.startActivity(fallback); } catch (RuntimeException ignored) {}
    }
    call.resolve();
  }

  // Created lazily by playManager and reused. playListener is non-null only while registered.
  private AppUpdateManager playUpdates = null;
  private com.google.android.play.core.install.InstallStateUpdatedListener playListener = null;

  // Returns null for non-Play builds and when the factory throws. The field stays null after a
  // failure, so the next call tries again.
  private AppUpdateManager playManager() {
    if (!PandaChannel.isPlay(getContext())) return null;
    if (playUpdates == null) {
      try {
        playUpdates = AppUpdateManagerFactory.create(getContext());
      } catch (RuntimeException e) {
        return null;
      }
    }
    return playUpdates;
  }

  // Registers at most one install-state listener and forwards each state to the page as a
  // "playUpdate" event. If registration throws, the field is reset so a later load can try again.
  private void playRegister() {
    AppUpdateManager m = playManager();
    if (m == null || playListener != null) return;
    playListener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
      public void onStateUpdate(com.google.android.play.core.install.InstallState s) {
        emitPlay(s.installStatus(), s.bytesDownloaded(), s.totalBytesToDownload(), s.installErrorCode());
      }
    };
    try {
      m.registerListener(playListener);
    } catch (RuntimeException e) {
      playListener = null;
    }
  }

  private void playUnregister() {
    if (playUpdates != null && playListener != null) {
      try { playUpdates.unregisterListener(playListener); } catch (RuntimeException ignored) {}
    }
    playListener = null;
  }

  // Stores a flag meaning an immediate update is under way. playResume reads it to re-enter the
  // immediate flow; a failed or cancelled start clears it, and so does a resume that finds no
  // update available.
  private void setPlayImmediate(boolean on) {
    try {
      getContext().getSharedPreferences("panda_play_update", Context.MODE_PRIVATE)
        .edit().putBoolean("immediate", on).apply();
    } catch (RuntimeException ignored) {}
  }

  private boolean playImmediate() {
    try {
      return getContext().getSharedPreferences("panda_play_update", Context.MODE_PRIVATE)
        .getBoolean("immediate", false);
    } catch (RuntimeException e) {
      return false;
    }
  }

  // Maps Play install status codes to the words the page uses; any other code becomes "unknown".
  private static String playStatus(int s) {
    if (s == com.google.android.play.core.install.model.InstallStatus.DOWNLOADING) return "downloading";
    if (s == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) return "downloaded";
    if (s == com.google.android.play.core.install.model.InstallStatus.INSTALLING) return "installing";
    if (s == com.google.android.play.core.install.model.InstallStatus.INSTALLED) return "installed";
    if (s == com.google.android.play.core.install.model.InstallStatus.FAILED) return "failed";
    if (s == com.google.android.play.core.install.model.InstallStatus.CANCELED) return "canceled";
    if (s == com.google.android.play.core.install.model.InstallStatus.PENDING) return "pending";
    return "unknown";
  }

  // The error code is included only when it is non-zero, so its presence alone signals a failure.
  private void emitPlay(int status, long done, long total, int error) {
    JSObject p = new JSObject();
    p.put("status", playStatus(status));
    p.put("bytes", done);
    p.put("total", total);
    if (error != 0) p.put("error", error);
    notifyListeners("playUpdate", p);
  }

  // available is also true when an update is already downloaded, even if Play no longer reports it
  // as available. A null staleness becomes -1, so the page always gets a number.
  private static JSObject playInfoJson(AppUpdateInfo info) {
    JSObject out = new JSObject();
    int avail = info.updateAvailability();
    int status = info.installStatus();
    out.put("supported", true);
    out.put("available",
      avail == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
      || status == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED);
    out.put("inProgress",
      avail == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
    out.put("versionCode", info.availableVersionCode());
    out.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
    out.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
    Integer stale = info.clientVersionStalenessDays();
    out.put("staleDays", stale == null ? -1 : stale);
    out.put("priority", info.updatePriority());
    out.put("status", playStatus(status));
    out.put("bytes", info.bytesDownloaded());
    out.put("total", info.totalBytesToDownload());
    return out;
  }

  // Uses the exception message when it has text, otherwise the given fallback, so rejections
  // always carry a readable message.
  private static String errText(Exception e, String fallback) {
    String msg = e == null ? null : e.getMessage();
    return msg != null && !msg.isEmpty() ? msg : fallback;
  }

  // Checks the cases in order. A downloaded update is announced first. An in-progress update
  // started by the app is resumed in immediate mode only if the immediate flag was stored and Play
  // still allows it. Ongoing or pending downloads report progress. When nothing is available, the
  // stored immediate flag is cleared.
  private void playResume() {
    AppUpdateManager m = playManager();
    if (m == null) return;
    try {
      m.getAppUpdateInfo().addOnSuccessListener(info -> {
      int status = info.installStatus();
      int avail = info.updateAvailability();
      if (status == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
        emitPlay(status, info.bytesDownloaded(), info.totalBytesToDownload(), 0);
      } else if (avail == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
          && playImmediate() && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
        AppCompatActivity hostActivity = getActivity();
        if (hostActivity != null) {
          try {
            m.startUpdateFlow(info, hostActivity,
              AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
          } catch (RuntimeException ignored) {}
        }
      } else if (status == com.google.android.play.core.install.model.InstallStatus.DOWNLOADING
          || status == com.google.android.play.core.install.model.InstallStatus.PENDING) {
        emitPlay(status, info.bytesDownloaded(), info.totalBytesToDownload(), 0);
      } else if (avail == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_NOT_AVAILABLE) {
        setPlayImmediate(false);
      }
    });
    } catch (RuntimeException ignored) {}
  }

  // Non-Play builds resolve with supported false. A failed Play lookup also resolves, with
  // supported true and the error text, so the page does not need to catch it; only a synchronous
  // throw rejects.
  @PluginMethod
  public void playUpdateInfo(PluginCall call) {
    AppUpdateManager m = playManager();
    if (m == null) {
      JSObject out = new JSObject();
      out.put("supported", false);
      out.put("available", false);
      out.put("status", "none");
      call.resolve(out);
      return;
    }
    try {
      m.getAppUpdateInfo()
        .addOnSuccessListener(info -> call.resolve(playInfoJson(info)))
        .addOnFailureListener(e -> {
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("available", false);
        out.put("status", "none");
        out.put("error", errText(e, "Google Play is not available"));
        call.resolve(out);
      });
    } catch (RuntimeException e) {
      call.reject(errText(e, "Google Play is not available"), "PLAY");
    }
  }

  // Any mode other than "immediate" means flexible. An already downloaded update is reported
  // without starting a flow. A flexible request during a download reports it as started. Otherwise
  // an update must be available, or already in progress when the mode is immediate, and the type
  // must be allowed before the Play flow starts on the current activity.
  @PluginMethod
  public void playUpdateStart(PluginCall call) {
    AppUpdateManager m = playManager();
    if (m == null) {
      call.reject("Updates come from the Panda website in this app.", "store");
      return;
    }
    final boolean immediate = "immediate".equals(call.getString("mode", "flexible"));
    final int type = immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
    try {
      m.getAppUpdateInfo().addOnSuccessListener(info -> {
      int status = info.installStatus();
      int avail = info.updateAvailability();
      JSObject out = new JSObject();
      out.put("mode", immediate ? "immediate" : "flexible");
      if (status == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
        emitPlay(status, info.bytesDownloaded(), info.totalBytesToDownload(), 0);
        out.put("started", false);
        out.put("status", "downloaded");
        call.resolve(out);
        return;
      }
      if (!immediate && (status == com.google.android.play.core.install.model.InstallStatus.DOWNLOADING
          || status == com.google.android.play.core.install.model.InstallStatus.PENDING)) {
        out.put("started", true);
        out.put("result", "ok");
        out.put("status", playStatus(status));
        call.resolve(out);
        return;
      }
      if (avail != com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
          && !(immediate && avail == com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
        out.put("started", false);
        out.put("status", "none");
        call.resolve(out);
        return;
      }
      if (!info.isUpdateTypeAllowed(type)) {
        call.reject("Google Play does not allow this update type now.", "NOT_ALLOWED");
        return;
      }
      AppCompatActivity hostActivity = getActivity();
      if (hostActivity == null) {
        call.reject("Panda is not on screen.", "NO_ACTIVITY");
        return;
      }
      // Stored before the flow starts so that a resume during the immediate update screen can
      // re-enter it through playResume.
      if (immediate) setPlayImmediate(true);
      try {
        m.startUpdateFlow(info, hostActivity, AppUpdateOptions.newBuilder(type).build())
          .addOnSuccessListener(rc -> {
          // A null result code counts as cancelled. Only RESULT_OK counts as started, and it is
          // reported with status "pending"; cancelled and failed codes are echoed as the status.
          int code = rc == null ? Activity.RESULT_CANCELED : rc;
          String result = code == Activity.RESULT_OK ? "ok"
            : (code == Activity.RESULT_CANCELED ? "canceled" : "failed");
          if (immediate && code != Activity.RESULT_OK) setPlayImmediate(false);
          JSObject out2 = new JSObject();
          out2.put("mode", immediate ? "immediate" : "flexible");
          out2.put("started", code == Activity.RESULT_OK);
          out2.put("result", result);
          out2.put("status", "ok".equals(result) ? "pending" : result);
          call.resolve(out2);
        }).addOnFailureListener(e -> {
          if (immediate) setPlayImmediate(false);
          call.reject(errText(e, "The update could not start."), "PLAY");
        });
      } catch (RuntimeException e) {
        if (immediate) setPlayImmediate(false);
        call.reject(errText(e, "The update could not start."), "PLAY");
      }
    }).addOnFailureListener(e -> call.reject(errText(e, "Google Play is not available"), "PLAY"));
    } catch (RuntimeException e) {
      call.reject(errText(e, "Google Play is not available"), "PLAY");
    }
  }

  // Asks Play to install an already downloaded flexible update; non-Play builds reject with
  // "store".
  @PluginMethod
  public void playUpdateComplete(PluginCall call) {
    AppUpdateManager m = playManager();
    if (m == null) {
      call.reject("Updates come from the Panda website in this app.", "store");
      return;
    }
    try {
      m.completeUpdate()
        .addOnSuccessListener(v -> call.resolve())
        .addOnFailureListener(e -> call.reject(errText(e, "The update could not be installed."), "PLAY"));
    } catch (RuntimeException e) {
      call.reject(errText(e, "The update could not be installed."), "PLAY");
    }
  }

  // Opens the system picker over phone entries; the chosen row is read in onContactPicked. A
  // device with no picker rejects with NO_PICKER.
  @PluginMethod
  public void pickContactPhone(PluginCall call) {
    Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    try {
      startActivityForResult(call, pick, "onContactPicked");
    } catch (ActivityNotFoundException e) {
      call.reject("No contacts app found on this phone", "NO_PICKER");
    }
  }

  // A cancelled or empty pick resolves with cancelled true rather than rejecting. Otherwise it
  // reads the first row's number and display name; missing columns read as null, and a blank
  // number rejects with NO_NUMBER. The cursor is closed in every path.
  @ActivityCallback
  private void onContactPicked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result == null ? null : result.getData();
    Uri uri = data == null ? null : data.getData();
    if (result == null || result.getResultCode() != Activity.RESULT_OK || uri == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }
    Cursor cur = null;
    try {
      String[] proj = new String[] {
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
      };
      cur = getContext().getContentResolver().query(uri, proj, null, null, null);
      if (cur == null || !cur.moveToFirst()) {
        call.reject("Could not read that contact", "NO_CONTACT");
        return;
      }
      int numberIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
      int nameIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
      String number = numberIdx >= 0 ? cur.getString(numberIdx) : null;
      String name = nameIdx >= 0 ? cur.getString(nameIdx) : null;
      if (number == null || number.trim().isEmpty()) {
        call.reject("That contact has no phone number", "NO_NUMBER");
        return;
      }
      JSObject out = new JSObject();
      out.put("name", name == null ? "" : name);
      out.put("phone", number);
      call.resolve(out);
    } catch (RuntimeException e) {
      call.reject("Could not read that contact", "NO_CONTACT");
    } finally {
      if (cur != null) cur.close();
    }
  }

  // Tried in this order; the first package that accepts the intent wins.
  private static final String[] WHATSAPP_PACKAGES = { "com.whatsapp", "com.whatsapp.w4b" };

  // A phone made of 8 to 15 digits and nothing else, with no '+', opens a direct chat link with
  // the URL-encoded text. Any other phone sends plain text instead. Each try is pinned to one
  // package, and only if both fail does the call reject with NO_WHATSAPP.
  @PluginMethod
  public void shareToWhatsApp(PluginCall call) {
    String text = call.getString("text", "");
    if (text == null) text = "";
    String phone = call.getString("phone", "");
    boolean hasPhone = phone != null && phone.matches("^[0-9]{8,15}$");
    Context ctx = getContext();
    Activity act = getActivity();
    Context launchCtx = act != null ? act : ctx;
    for (String pkg : WHATSAPP_PACKAGES) {
      Intent intent;
      if (hasPhone) {
        intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://api.whatsapp.com/send?phone=" + phone
            + "&text=" + Uri.encode(text)));
      } else {
        intent = new Intent(Intent.ACTION_SEND)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text);
      }
      intent.setPackage(pkg);
      if (act == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        launchCtx.startActivity(intent);
        JSObject out = new JSObject();
        out.put("package", pkg);
        call.resolve(out);
        return;
      } catch (RuntimeException ignored) {}
    }
    call.reject("WhatsApp is not installed", "NO_WHATSAPP");
  }

  // Replaces every character outside letters, digits, '.', '_' and '-' with '_', and keeps the
  // last 80 characters so the extension survives. An empty or dot-leading result becomes
  // "panda.mp4" for video and "panda.png" otherwise. For example, "my photo.jpg" becomes
  // "my_photo.jpg".
  private static String safeFileName(String raw, String mime) {
    String name = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() > 80) name = name.substring(name.length() - 80);
    if (name.isEmpty() || name.startsWith(".")) {
      name = "panda" + (mime != null && mime.startsWith("video/") ? ".mp4" : ".png");
    }
    return name;
  }

  // Lower-cases, drops parameters after ';', and accepts only image or video types; anything else
  // gives "". For example, "Image/PNG; q=1" becomes "image/png".
  private static String cleanMime(String raw) {
    String mime = raw == null ? "" : raw.toLowerCase(java.util.Locale.ROOT);
    int semi = mime.indexOf(';');
    if (semi >= 0) mime = mime.substring(0, semi).trim();
    return mime.matches("^(image|video)/[a-z0-9.+-]+$") ? mime : "";
  }

  // 30 × 1024 × 1024 = 31,457,280 bytes, the most saveMedia and shareFile accept in one piece.
  private static final int MEDIA_MAX_BYTES = 30 * 1024 * 1024;

  private static byte[] decodeMedia(PluginCall call) {
    String data = call.getString("data", "");
    // Base64 grows data by 4/3, so the text limit is 31,457,280 × 4 / 3 + 8 = 41,943,048
    // characters; longer or empty input is refused before decoding.
    if (data == null || data.isEmpty() || data.length() > (MEDIA_MAX_BYTES * 4 / 3) + 8) return null;
    try {
      // Malformed Base64 makes decode throw IllegalArgumentException, which becomes null and then
      // a BAD_DATA rejection in the callers.
      return Base64.decode(data, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  // Checks the type and name on the calling thread, then decodes and writes on a new thread. Files
  // go into a "share" folder in the cache; any file there older than an hour is deleted first, and
  // a new file with the same name overwrites the old one. The file is offered through this app's
  // FileProvider in a chooser.
  @PluginMethod
  public void shareFile(PluginCall call) {
    final String mime = cleanMime(call.getString("mime", ""));
    if (mime.isEmpty()) { call.reject("Only images and videos can be shared", "BAD_TYPE"); return; }
    final String name = safeFileName(call.getString("name", ""), mime);
    final String text = call.getString("text", "");
    final String title = call.getString("title", "Share");
    new Thread(new Runnable() { public void run() {
      byte[] bytes = decodeMedia(call);
      if (bytes == null) { call.reject("The file is empty or too big", "BAD_DATA"); return; }
      Context ctx = getContext();
      File dir = new File(ctx.getCacheDir(), "share");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        call.reject("Could not prepare the file", "SHARE_FAILED");
        return;
      }
      File[] old = dir.listFiles();
      // 3,600,000 ms is one hour; the clean-up runs only when something new is shared.
      long hourAgo = System.currentTimeMillis() - 3600000L;
      if (old != null) for (File f : old) {
        if (f.lastModified() < hourAgo) f.delete();
      }
      File out = new File(dir, name);
      try (FileOutputStream stream = new FileOutputStream(out)) {
        stream.write(bytes);
      } catch (IOException e) {
        call.reject("Could not prepare the file", "SHARE_FAILED");
        return;
      }
      Uri uri;
      try {
        // The authority is the package name plus ".fileprovider"; a file outside the provider's
        // configured paths makes this throw and reject with SHARE_FAILED.
        uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", out);
      } catch (RuntimeException e) {
        call.reject("Could not prepare the file", "SHARE_FAILED");
        return;
      }
      final Activity act = getActivity();
      Runnable launch = new Runnable() { public void run() {
        Intent share = new Intent(Intent.ACTION_SEND)
          .setType(mime)
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (text != null && !text.isEmpty()) share.putExtra(Intent.EXTRA_TEXT, text);
        // Setting the URI as clip data lets the read grant on the share intent reach the app
        // picked in the chooser.
        share.setClipData(ClipData.newRawUri("", uri));
        Intent chooser = Intent.createChooser(share, title == null || title.isEmpty() ? "Share" : title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (act == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          (act != null ? act : ctx).startActivity(chooser);
          call.resolve();
        } catch (RuntimeException e) {
          call.reject("No app can share this", "NO_TARGET");
        }
      }};
      // The chooser starts on the UI thread when there is an activity; without one it runs on this
      // background thread using NEW_TASK.
      if (act != null) act.runOnUiThread(launch);
      else launch.run();
    }}).start();
  }

  // Only on Android 10 and later, because it relies on relative paths and pending items. It writes
  // a single decoded piece into Pictures/Panda or Movies/Panda, then notifies and reports the
  // folder.
  @PluginMethod
  public void saveMedia(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Saving needs Android 10 or newer", "OLD_ANDROID");
      return;
    }
    String mime = cleanMime(call.getString("mime", ""));
    if (mime.isEmpty()) { call.reject("Only images and videos can be saved", "BAD_TYPE"); return; }
    final String name = safeFileName(call.getString("name", ""), mime);
    new Thread(new Runnable() { public void run() {
      byte[] bytes = decodeMedia(call);
      if (bytes == null) {
        call.reject("The file is empty or too big", "BAD_DATA");
        return;
      }
      boolean video = mime.startsWith("video/");
      ContentResolver resolver = getContext().getContentResolver();
      android.content.ContentValues values = new android.content.ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH,
        (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Panda");
      // A pending item stays hidden from other apps until IS_PENDING is set back to 0 after the
      // bytes are written.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri collection = video
        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      Uri item = null;
      try {
        item = resolver.insert(collection, values);
        if (item == null) throw new IOException("insert");
        try (OutputStream stream = resolver.openOutputStream(item)) {
          if (stream == null) throw new IOException("open");
          stream.write(bytes);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(item, values, null, null);
        JSObject out = new JSObject();
        out.put("saved", true);
        out.put("folder", video ? "Movies/Panda" : "Pictures/Panda");
        out.put("notified", notifySaved(getContext(), item, mime, video));
        call.resolve(out);
      } catch (Exception e) {
        // Deleting the half-written row keeps a broken entry out of the gallery when the insert
        // succeeded but writing failed.
        if (item != null) {
          try { resolver.delete(item, null, null); } catch (RuntimeException ignored) {}
        }
        call.reject("Could not save to the gallery", "SAVE_FAILED");
      }
    }}).start();
  }

  // Accepts any lower-case type/subtype up to 100 characters after parameters are removed;
  // anything else becomes application/octet-stream.
  private static String anyMime(String raw) {
    String mime = raw == null ? "" : raw.toLowerCase(java.util.Locale.ROOT);
    int semi = mime.indexOf(';');
    if (semi >= 0) mime = mime.substring(0, semi).trim();
    return mime.matches("^[a-z0-9.+-]+/[a-z0-9.+-]+$") && mime.length() <= 100
      ? mime : "application/octet-stream";
  }

  // Also keeps spaces and parentheses, trims, and keeps the last 100 characters. An empty or
  // dot-leading name becomes "panda-" plus the current milliseconds, with the extension
  // MimeTypeMap knows for the type, if any.
  private static String anyFileName(String raw, String mime) {
    String name = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9 ._()-]", "_").trim();
    if (name.length() > 100) name = name.substring(name.length() - 100);
    if (name.isEmpty() || name.startsWith(".")) {
      String ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      name = "panda-" + System.currentTimeMillis()
        + (ext != null && !ext.isEmpty() ? "." + ext : "");
    }
    return name;
  }

  // 8 × 1024 × 1024 + 16 = 8,388,624 Base64 characters per write, which decode to about 6 MiB.
  private static final int SAVE_PART_MAX_B64 = 8 * 1024 * 1024 + 16;

  // 2 GiB plus 1 MiB = 2,148,532,224 bytes. It needs a long because it is larger than an int can
  // hold.
  private static final long SAVE_MAX_BYTES = 2048L * 1024 * 1024 + 1024 * 1024;

  // A stream with no open, write or close for 10 minutes is aborted by sweepStreams.
  private static final long SAVE_IDLE_MS = 10 * 60 * 1000L;

  // One streamed save. kind is 0 for a picture, 1 for a video and 2 for a file in Downloads.
  // expected 0 means the size was not announced. A null out or item means the stream has been
  // aborted or finished.
  private static final class SaveStream {
    Uri item;
    OutputStream out;
    int kind;
    String mime;
    long expected;
    long written;
    volatile long touched;
    String folder;
  }

  // The map is synchronized for single calls, but iterating it still needs the explicit lock that
  // sweepStreams takes.
  private static final Map<String, SaveStream> saveStreams =
    java.util.Collections.synchronizedMap(new java.util.HashMap<String, SaveStream>());

  // One thread runs every open, write, close, cancel and sweep, so the parts of one stream are
  // written in the order they were queued and never at the same time.
  private static final ScheduledExecutorService saveExec =
    Executors.newSingleThreadScheduledExecutor();
  // Cycles through 1 to 49 and then 0, so up to 50 save notifications can be shown; the 51st
  // replaces the one with the same id.
  private static int saveNid = 0;

  // Closes the stream and deletes the pending row, then nulls both fields, so later calls see the
  // save as stopped. Errors on either step are ignored.
  private static void abortStream(Context ctx, SaveStream s) {
    if (s == null) return;
    try { if (s.out != null) s.out.close(); } catch (IOException | RuntimeException ignored) {}
    s.out = null;
    if (s.item != null && ctx != null) {
      try { ctx.getContentResolver().delete(s.item, null, null); } catch (RuntimeException ignored) {}
    }
    s.item = null;
  }

  // Collects idle streams under the map lock and aborts them after releasing it, so slow resolver
  // deletes do not hold the map.
  private static void sweepStreams(Context ctx) {
    long now = System.currentTimeMillis(), gone = now - SAVE_IDLE_MS;
    List<SaveStream> stale = new ArrayList<>();
    synchronized (saveStreams) {
      Iterator<Map.Entry<String, SaveStream>> it = saveStreams.entrySet().iterator();
      while (it.hasNext()) {
        SaveStream s = it.next().getValue();
        if (s.touched < gone) { stale.add(s); it.remove(); }
      }
    }
    for (SaveStream s : stale) abortStream(ctx, s);
  }

  // The type, name and size are checked on the calling thread; a size over the limit rejects with
  // TOO_BIG before any row is created. A negative size becomes 0, meaning unknown. The rest runs
  // on the save executor.
  @PluginMethod
  public void saveStreamOpen(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Saving needs Android 10 or newer", "OLD_ANDROID");
      return;
    }
    final String mime = anyMime(call.getString("mime", ""));
    final String name = anyFileName(call.getString("name", ""), mime);
    long expected = call.getData() == null ? 0 : call.getData().optLong("size", 0);
    if (expected < 0) expected = 0;
    if (expected > SAVE_MAX_BYTES) { call.reject("The file is too big", "TOO_BIG"); return; }
    final long expectedFinal = expected;
    final Context ctx = getContext().getApplicationContext();
    saveExec.execute(new Runnable() { public void run() {
      sweepStreams(ctx);
      // Video types give 1, image types 0, and every other type 2, which goes to Downloads.
      int kind = mime.startsWith("video/") ? 1 : mime.startsWith("image/") ? 0 : 2;
      SaveStream s = new SaveStream();
      s.mime = mime;
      s.expected = expectedFinal;
      // Pictures and videos fall back to Downloads when the gallery refuses them.
      if (kind != 2) {
        // If inserting into the pictures or videos collection fails, the partial row is removed
        // and the save retries as a file in Downloads.
        try {
          open(ctx, s, kind, name);
        } catch (Exception e) {
          abortStream(ctx, s);
          kind = 2;
        }
      }
      if (kind == 2) {
        try {
          open(ctx, s, 2, name);
        } catch (Exception e2) {
          abortStream(ctx, s);
          call.reject("Could not save it on this phone", "SAVE_FAILED");
          return;
        }
      }
      // A random UUID becomes the handle the page must pass to saveStreamWrite, saveStreamClose
      // and saveStreamCancel.
      String id = UUID.randomUUID().toString();
      s.touched = System.currentTimeMillis();
      saveStreams.put(id, s);
      // Runs one extra sweep 30 seconds after the idle window, so an abandoned stream is removed
      // even if no other save opens later.
      try {
        saveExec.schedule(new Runnable() { public void run() { sweepStreams(ctx); } },
          SAVE_IDLE_MS + 30_000, java.util.concurrent.TimeUnit.MILLISECONDS);
      } catch (RuntimeException ignored) {}
      JSObject out = new JSObject();
      out.put("id", id);
      out.put("folder", s.folder);
      call.resolve(out);
    }});
  }

  // Inserts a pending MediaStore row under the folder for the kind plus "/Panda" and opens its
  // output stream. The item is stored before the stream is opened, so abortStream can delete the
  // row if opening fails.
  private static void open(Context ctx, SaveStream s, int kind, String name) throws IOException {
    ContentResolver resolver = ctx.getContentResolver();
    android.content.ContentValues values = new android.content.ContentValues();
    String relative = kind == 1
      ? Environment.DIRECTORY_MOVIES
      : (kind == 0 ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);
    Uri collection = kind == 1
      ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      : (kind == 0
        ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, s.mime);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative + "/Panda");
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri item = resolver.insert(collection, values);
    if (item == null) throw new IOException("insert");
    s.item = item;
    s.kind = kind;
    s.folder = relative + "/Panda";
    OutputStream stream = resolver.openOutputStream(item);
    if (stream == null) throw new IOException("open");
    s.out = stream;
  }

  // Checks the id and part size on the calling thread. On the executor it marks the stream active,
  // then decodes and appends the part. A bad part, growth past the limit or a failed write each
  // remove and delete the whole save. The page gets the running byte count back.
  @PluginMethod
  public void saveStreamWrite(PluginCall call) {
    final String id = call.getString("id", "");
    final String b64 = call.getString("data", "");
    if (id == null || id.isEmpty()) { call.reject("No such save", "NO_STREAM"); return; }
    if (b64 == null || b64.isEmpty() || b64.length() > SAVE_PART_MAX_B64) {
      call.reject("This part is empty or too big", "BAD_DATA");
      return;
    }
    final Context ctx = getContext().getApplicationContext();
    saveExec.execute(new Runnable() { public void run() {
      SaveStream s = saveStreams.get(id);
      // A missing entry and an entry already aborted by a sweep both reject with NO_STREAM.
      if (s == null || s.out == null) { call.reject("No such save (it stopped)", "NO_STREAM"); return; }
      s.touched = System.currentTimeMillis();
      byte[] bytes;
      try {
        bytes = Base64.decode(b64, Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        saveStreams.remove(id);
        abortStream(ctx, s);
        call.reject("This part is broken", "BAD_DATA");
        return;
      }
      // Stops at the hard limit and also at the announced size. For example, with 10,000,000
      // expected and 9,000,000 written, a 2,000,000-byte part would reach 11,000,000 and rejects
      // with TOO_BIG.
      if (s.written + bytes.length > SAVE_MAX_BYTES
          || (s.expected > 0 && s.written + bytes.length > s.expected)) {
        saveStreams.remove(id);
        abortStream(ctx, s);
        call.reject("The file is bigger than announced", "TOO_BIG");
        return;
      }
      try {
        s.out.write(bytes);
        s.written += bytes.length;
      } catch (Exception e) {
        saveStreams.remove(id);
        abortStream(ctx, s);
        call.reject("Could not write (is the phone full?)", "WRITE_FAILED");
        return;
      }
      JSObject out = new JSObject();
      out.put("written", s.written);
      call.resolve(out);
    }});
  }

  // Removes the entry first so no other queued call can reach the stream, then publishes the row
  // by clearing IS_PENDING, and finally notifies.
  @PluginMethod
  public void saveStreamClose(PluginCall call) {
    final String id = call.getString("id", "");
    final Context ctx = getContext().getApplicationContext();
    saveExec.execute(new Runnable() { public void run() {
      SaveStream s = id == null ? null : saveStreams.remove(id);
      if (s == null || s.out == null || s.item == null) {
        call.reject("No such save (it stopped)", "NO_STREAM");
        return;
      }
      // An empty save, or one that does not match an announced size exactly, is deleted instead of
      // published.
      if (s.written <= 0 || (s.expected > 0 && s.written != s.expected)) {
        abortStream(ctx, s);
        call.reject("The file arrived incomplete", "INCOMPLETE");
        return;
      }
      try {
        s.out.flush();
        s.out.close();
        s.out = null;
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        ctx.getContentResolver().update(s.item, values, null, null);
      } catch (Exception e) {
        abortStream(ctx, s);
        call.reject("Could not finish saving it", "SAVE_FAILED");
        return;
      }
      JSObject out = new JSObject();
      out.put("saved", true);
      out.put("folder", s.folder);
      out.put("kind", s.kind == 1 ? "video" : (s.kind == 0 ? "picture" : "file"));
      out.put("notified", notifySaved(ctx, s.item, s.mime, s.kind));
      call.resolve(out);
    }});
  }

  // An unknown or already finished id still resolves, because abortStream ignores null.
  @PluginMethod
  public void saveStreamCancel(PluginCall call) {
    final String id = call.getString("id", "");
    final Context ctx = getContext().getApplicationContext();
    saveExec.execute(new Runnable() { public void run() {
      abortStream(ctx, id == null ? null : saveStreams.remove(id));
      call.resolve();
    }});
  }

  // Lets saveMedia, which only tracks a video flag, share the kind-based version: video maps to 1
  // and anything else to 0.
  private static boolean notifySaved(Context ctx, Uri item, String mime, boolean video) {
    return notifySaved(ctx, item, mime, video ? 1 : 0);
  }

  // Returns false when notifications cannot be posted: on Android 13 and later without the
  // permission, or with no notification service. The low-importance, silent "panda_saves" channel
  // is created the first time it is missing. Tapping the notification opens the item with a read
  // grant, and the notification clears itself after 600,000 ms, which is 10 minutes.
  private static boolean notifySaved(Context ctx, Uri item, String mime, int kind) {
    final boolean video = kind == 1, file = kind == 2;
    try {
      if (ctx == null || item == null) return false;
      if (Build.VERSION.SDK_INT >= 33
          && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
      NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return false;
      final String id = "panda_saves";
      if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(id) == null) {
        NotificationChannel ch = new NotificationChannel(id, "Saved pictures & videos",
          NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("A note when a card or video is saved to your gallery");
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
      Intent open = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(item, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
      // Masking with 0x7FFFFFFF clears the sign bit, so the request code is never negative and
      // changes from one save to the next.
      PendingIntent pi = PendingIntent.getActivity(ctx,
        (int) (System.currentTimeMillis() & 0x7FFFFFFF), open, flags);
      Notification n = new NotificationCompat.Builder(ctx, id)
        .setSmallIcon(R.drawable.ic_stat_panda)
        .setColor(PandaNotify.GREEN)
        .setContentTitle(file ? "File saved to Downloads" : (video ? "Video saved to Gallery" : "Picture saved to Gallery"))
        .setContentText(file ? "Saved to Downloads/Panda · tap to open"
          : "Saved to Gallery · tap to view (" + (video ? "Movies/Panda" : "Pictures/Panda") + ")")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setTimeoutAfter(600_000)
        .setContentIntent(pi)
        .build();
      int nid;
      // Locked on the class because saveMedia threads and the save executor can both post at the
      // same time.
      synchronized (PandaNativePlugin.class) { nid = (saveNid = (saveNid + 1) % 50); }
      nm.notify("panda_save", nid, n);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  // A null state is reported as "prompt".
  private static String stateName(PermissionState state) {
    return state == null ? "prompt" : state.toString();
  }

  // Play builds always report "denied" and never ask. Otherwise it asks only when the permission
  // is not yet granted and the page passed request true; every other case just reports the current
  // state.
  @PluginMethod
  public void contactsPermission(PluginCall call) {
    if (PandaChannel.isPlay(getContext())) {
      JSObject out = new JSObject();
      out.put("state", "denied");
      call.resolve(out);
      return;
    }
    PermissionState state = getPermissionState(CONTACTS);
    if (state != PermissionState.GRANTED &&
        Boolean.TRUE.equals(call.getBoolean("request", false))) {
      requestPermissionForAlias(CONTACTS, call, "onContactsPermission");
    } else {
      JSObject out = new JSObject();
      out.put("state", stateName(state));
      call.resolve(out);
    }
  }

  // Reports the state after the system dialog closes, whatever the user chose.
  @com.getcapacitor.annotation.PermissionCallback
  private void onContactsPermission(PluginCall call) {
    if (call == null) return;
    JSObject out = new JSObject();
    out.put("state", stateName(getPermissionState(CONTACTS)));
    call.resolve(out);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Context ctx = getContext();
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + ctx.getPackageName()))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException ignored) {}
    call.resolve();
  }

  // offset is raised to at least 0, and limit is clamped between 1 and 500 with 200 as the
  // default. Reading runs on a named background thread; a SecurityException becomes
  // PERMISSION_DENIED and any other runtime error READ_FAILED.
  @PluginMethod
  public void listContacts(PluginCall call) {
    if (getPermissionState(CONTACTS) != PermissionState.GRANTED) {
      call.reject("Contacts permission is not granted", "PERMISSION_DENIED");
      return;
    }
    String rawQuery = call.getString("query", "");
    final String query = rawQuery != null ? rawQuery.trim().toLowerCase(java.util.Locale.ROOT) : "";
    int offset = Math.max(0, call.getInt("offset", 0));
    int limit = Math.max(1, Math.min(CONTACTS_MAX_PAGE, call.getInt("limit", 200)));
    new Thread(new Runnable() { public void run() {
      try {
        call.resolve(readContacts(query, offset, limit));
      } catch (SecurityException denied) {
        call.reject("Contacts permission is not granted", "PERMISSION_DENIED");
      } catch (RuntimeException failure) {
        call.reject("Could not read your contacts", "READ_FAILED");
      }
    }}, "panda-contacts").start();
  }

  private static final int CONTACTS_MAX_PAGE = 500;

  // Reads every phone row sorted by display name and groups the rows by contact in first-seen
  // order. Numbers with fewer than six digits are skipped. The query is then applied, and one page
  // of the matches is returned with the total and the next offset.
  private JSObject readContacts(String query, int offset, int limit) {
    String[] proj = new String[] {
      ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    LinkedHashMap<Long, Person> byContact = new LinkedHashMap<>();
    Cursor cur = null;
    try {
      cur = getContext().getContentResolver().query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        proj, null, null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
      if (cur != null) {
        int idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int nameIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int numIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (cur.moveToNext()) {
          String raw = numIdx >= 0 ? cur.getString(numIdx) : null;
          if (raw == null) continue;
          raw = raw.trim();
          String digits = raw.replaceAll("[^0-9]", "");
          if (digits.length() < 6) continue;
          // Without an id column every row reads -1 and all numbers gather under a single person.
          long id = idIdx >= 0 ? cur.getLong(idIdx) : -1L;
          Person p = byContact.get(id);
          if (p == null) {
            String n = nameIdx >= 0 ? cur.getString(nameIdx) : null;
            if (n == null) n = "";
            p = new Person(id, n.trim());
            byContact.put(id, p);
          }
          // Skip numbers that match an already kept one on their last ten digits.
          boolean duplicate = false;
          // For example, a kept key "491701234567" and a new number "01701234567" give the tail
          // "1701234567"; the kept key ends with it, so the new number is skipped.
          String tail = digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
          for (String seen : p.keys) {
            if (seen.endsWith(tail) || tail.endsWith(seen)) { duplicate = true; break; }
          }
          if (!duplicate) { p.keys.add(digits); p.phones.add(raw); }
        }
      }
    } finally {
      if (cur != null) cur.close();
    }
    // An empty query keeps everyone. Otherwise a case-insensitive name match counts, and a query
    // with at least three digits also matches any stored digit key containing those digits; "ann
    // 555", for example, searches the digits "555".
    List<Person> matched = new ArrayList<>();
    String qDigits = query.replaceAll("[^0-9]", "");
    for (Person p : byContact.values()) {
      if (query.isEmpty()) { matched.add(p); continue; }
      boolean hit = p.name.toLowerCase(java.util.Locale.ROOT).contains(query);
      if (!hit && qDigits.length() >= 3) {
        for (String k : p.keys) { if (k.contains(qDigits)) { hit = true; break; } }
      }
      if (hit) matched.add(p);
    }
    JSArray arr = new JSArray();
    // For example, with 450 matches, offset 400 and limit 200, end is 450 and next is -1. An
    // offset past the end returns no contacts and next -1.
    int end = Math.min(matched.size(), offset + limit);
    for (int i = offset; i < end; i++) {
      Person p = matched.get(i);
      JSObject one = new JSObject();
      one.put("id", String.valueOf(p.id));
      one.put("name", p.name);
      JSArray nums = new JSArray();
      for (String num : p.phones) nums.put(num);
      one.put("phones", nums);
      arr.put(one);
    }
    JSObject out = new JSObject();
    out.put("contacts", arr);
    out.put("total", matched.size());
    out.put("offset", offset);
    out.put("next", end < matched.size() ? end : -1);
    return out;
  }

  // phones keeps the trimmed numbers as written for display. keys holds the matching digit-only
  // strings, used to find duplicates and to search by digits.
  private static final class Person {
    final long id;
    final String name;
    final List<String> phones = new ArrayList<>();
    final List<String> keys = new ArrayList<>();

    Person(long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

}
