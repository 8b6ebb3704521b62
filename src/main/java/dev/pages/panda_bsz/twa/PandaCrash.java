/*
 * Keeps the last Java crash and the last lost WebView renderer in private shared preferences, so
 * they outlive the process and can be read after the next launch. install chains a default
 * uncaught exception handler that records a trimmed stack before passing the exception on, and
 * recordRenderer stores a timestamp, flags and a running count. read turns whatever is stored into
 * a JS object, with null for each missing section, and clear wipes the file, count included.
 */
package dev.pages.panda_bsz.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

// Crash breadcrumbs. The Java default exception handler and the renderer-gone
// record below persist a breadcrumb that read() returns and clear() removes.
final class PandaCrash {
  private static final String PREFS = "panda_crash";
  /**
   * Per-process guard; volatile so that a flag set on one thread is seen on others.
   */
  private static volatile boolean installed = false;

  private PandaCrash() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void install(Context context) {
    // Install once per process only.
    if (installed || context == null) return;
    // Set before installing so a second call never wraps the new handler around itself.
    installed = true;
    // The application context is kept so the handler holds no activity.
    final Context app = context.getApplicationContext();
    // The earlier handler is called afterwards so its normal crash handling still happens.
    final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        // Recording errors are swallowed so the exception still reaches the earlier handler.
        try {
          recordJava(app, t, e);
        } catch (Throwable ignored) {}
        if (prev != null) {
          prev.uncaughtException(t, e);
        } else {
          // With no earlier handler, the process is ended directly.
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(10);
        }
      }
    });
  }

  private static void recordJava(Context context, Thread thread, Throwable e) {
    if (e == null) return;
    StringBuilder stack = new StringBuilder();
    StackTraceElement[] top = e.getStackTrace();
    // Keeps at most the top 15 frames of the exception and 5 of its cause; a cause that is the
    // exception itself is skipped.
    int limit = top == null ? 0 : Math.min(15, top.length);
    for (int i = 0; i < limit; i++) stack.append(top[i].toString()).append('\n');
    if (e.getCause() != null && e.getCause() != e) {
      Throwable cause = e.getCause();
      stack.append("Caused by: ").append(cause.getClass().getName());
      if (cause.getMessage() != null) stack.append(": ").append(clip(cause.getMessage(), 300));
      stack.append('\n');
      StackTraceElement[] causeStack = cause.getStackTrace();
      int causeLimit = causeStack == null ? 0 : Math.min(5, causeStack.length);
      for (int i = 0; i < causeLimit; i++) stack.append(causeStack[i].toString()).append('\n');
    }
    // commit (synchronous) since the process is about to die.
    prefs(context)
        .edit()
        .putLong("java_at", System.currentTimeMillis())
        .putString("java_type", e.getClass().getName())
        .putString("java_msg", clip(e.getMessage(), 500))
        .putString("java_stack", clip(stack.toString(), 3500))
        .putString("java_thread", clip(thread == null ? "" : thread.getName(), 80))
        .commit();
  }

  // Records a lost renderer process: whether it crashed, its priority, and how often.
  static void recordRenderer(Context context, boolean didCrash, int priority) {
    try {
      SharedPreferences sp = prefs(context);
      // The count is read and incremented in the same write, so three losses give renderer_count
      // 3; it resets only when clear runs.
      sp.edit()
          .putLong("renderer_at", System.currentTimeMillis())
          .putBoolean("renderer_crash", didCrash)
          .putInt("renderer_priority", priority)
          .putInt("renderer_count", sp.getInt("renderer_count", 0) + 1)
          .commit();
    } catch (RuntimeException ignored) {
      // Never crash on diagnostics.
    }
  }

  // JS reads the breadcrumb after relaunch, then clears it.
  static JSObject read(Context context) {
    JSObject out = new JSObject();
    SharedPreferences sp = prefs(context);
    long rendererAt = sp.getLong("renderer_at", 0L);
    // A zero timestamp means nothing was recorded, and the section is sent as JSON null.
    if (rendererAt > 0) {
      JSObject r = new JSObject();
      r.put("at", rendererAt);
      r.put("didCrash", sp.getBoolean("renderer_crash", false));
      // -1 unknown, 0 waived, 1 bound, 2 important.
      int priority = sp.getInt("renderer_priority", -1);
      r.put("priority", priority);
      r.put(
          "priorityName",
          priority == WebView.RENDERER_PRIORITY_IMPORTANT ? "important"
              : priority == WebView.RENDERER_PRIORITY_BOUND ? "bound"
              : priority == WebView.RENDERER_PRIORITY_WAIVED ? "waived" : "unknown");
      // Defaults to 1 because a recorded renderer implies at least one loss.
      r.put("count", sp.getInt("renderer_count", 1));
      out.put("renderer", r);
    } else {
      out.put("renderer", JSONObject.NULL);
    }
    long javaAt = sp.getLong("java_at", 0L);
    if (javaAt > 0) {
      JSObject j = new JSObject();
      j.put("at", javaAt);
      j.put("type", sp.getString("java_type", ""));
      j.put("message", sp.getString("java_msg", ""));
      j.put("stack", sp.getString("java_stack", ""));
      j.put("thread", sp.getString("java_thread", ""));
      out.put("java", j);
    } else {
      out.put("java", JSONObject.NULL);
    }
    return out;
  }

  static void clear(Context context) {
    try {
      // apply writes asynchronously and also resets renderer_count.
      prefs(context).edit().clear().apply();
    } catch (RuntimeException ignored) {}
  }

  /**
   * Example: a 600-character message clipped to 500 keeps its first 500 characters, and null
   * becomes the empty string.
   */
  private static String clip(String value, int max) {
    if (value == null) return "";
    return value.length() > max ? value.substring(0, max) : value;
  }
}
