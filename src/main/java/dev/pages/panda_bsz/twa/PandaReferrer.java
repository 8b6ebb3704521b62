/*
 * Answers the web layer's install-referrer request from preferences once a definitive answer is
 * stored; otherwise it queries the Play referrer service on the main looper with a 10-second
 * timeout. Whichever comes first (setup callback, timeout or a startConnection failure) resolves
 * the call. OK and FEATURE_NOT_SUPPORTED answers are stored, while other codes and read errors
 * resolve ok:false and leave the next call to ask again. result() splits the referrer into ref and
 * utm fields through pick(), which yields an empty string for any value outside its fixed pattern.
 */
package dev.pages.panda_bsz.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URLDecoder;
import java.util.regex.Pattern;

// Exposes the Play Install Referrer to the web layer, together with the ref and
// utm fields parsed out of it. A definitive answer is cached in preferences.
@CapacitorPlugin(name = "PandaReferrer")
public class PandaReferrer extends Plugin {

  private static final String PREFS = "panda_install_referrer";
  // the referrer is untrusted input: accept fixed shapes only
  private static final Pattern REF = Pattern.compile("^[A-Za-z0-9]{6,12}$");
  private static final Pattern WORD = Pattern.compile("^[A-Za-z0-9_.-]{1,40}$");

  private final Handler main = new Handler(Looper.getMainLooper());

  @PluginMethod
  public void installReferrer(final PluginCall call) {
    final Context ctx = getContext();
    final SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The stored referrer was cut to 1000 chars when saved, and its fields are parsed again on
    // every call.
    if (sp.getBoolean("done", false)) {
      call.resolve(result(sp.getString("referrer", "")));
      return;
    }
    main.post(new Runnable() {
      @Override public void run() {
        final InstallReferrerClient client;
        try {
          client = InstallReferrerClient.newBuilder(ctx).build();
        } catch (RuntimeException e) {
          call.resolve(fail());
          return;
        }
        // A one-element array lets the anonymous classes share this flag; the first path to set it
        // resolves the call and the others return, so the call is resolved only once.
        final boolean[] answered = {false};
        final Runnable timeout = new Runnable() {
          @Override public void run() {
            if (answered[0]) return;
            answered[0] = true;
            try { client.endConnection(); } catch (RuntimeException ignored) {}
            call.resolve(fail());
          }
        };
        // If the service never reports setup, the call resolves ok:false after 10000 ms and
        // nothing is stored.
        main.postDelayed(timeout, 10000);
        try {
          client.startConnection(new InstallReferrerStateListener() {
            @Override public void onInstallReferrerSetupFinished(int code) {
              if (answered[0]) return;
              answered[0] = true;
              main.removeCallbacks(timeout);
              String referrer = "";
              boolean cache = true;
              if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                  ReferrerDetails details = client.getInstallReferrer();
                  if (details != null && details.getInstallReferrer() != null) {
                    referrer = details.getInstallReferrer();
                  }
                } catch (Exception e) {
                  // A failed read is not stored, so a later launch retries.
                  cache = false;
                }
              } else if (code != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                cache = false;  // service unavailable etc: retry next launch
              }
              try { client.endConnection(); } catch (RuntimeException ignored) {}
              if (cache) {
                sp.edit().putBoolean("done", true)
                  .putString("referrer", referrer.length() > 1000 ? referrer.substring(0, 1000) : referrer)
                  .apply();
              }
              call.resolve(cache ? result(referrer) : fail());
            }
            // Disconnects are ignored; the timeout covers a setup that never finishes.
            @Override public void onInstallReferrerServiceDisconnected() {}
          });
        } catch (RuntimeException e) {
          if (!answered[0]) {
            answered[0] = true;
            main.removeCallbacks(timeout);
            call.resolve(fail());
          }
        }
      }
    });
  }

  private static JSObject fail() {
    JSObject out = new JSObject();
    out.put("ok", false);
    return out;
  }

  static JSObject result(String referrer) {
    JSObject out = new JSObject();
    if (referrer == null) referrer = "";
    out.put("ok", true);
    out.put("referrer", referrer);
    out.put("ref", pick(referrer, "ref", REF));
    out.put("utmSource", pick(referrer, "utm_source", WORD));
    out.put("utmMedium", pick(referrer, "utm_medium", WORD));
    return out;
  }

  private static String pick(String referrer, String name, Pattern shape) {
    // A referrer with no '=' but an encoded "%3D" is decoded as a whole first, e.g.
    // "ref%3DAbc123%26utm_source%3Dx" becomes "ref=Abc123&utm_source=x".
    String text = referrer.contains("=") || !referrer.contains("%3D")
      ? referrer
      : decode(referrer);
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      // Pairs with no '=' or an empty name are skipped, and names are decoded before comparing.
      if (eq <= 0 || !name.equals(decode(pair.substring(0, eq)))) continue;
      String value = decode(pair.substring(eq + 1)).trim();
      // The first pair with the name decides; "ref=ab" fails the 6–12 length and yields "" without
      // checking later pairs.
      return shape.matcher(value).matches() ? value : "";
    }
    return "";
  }

  private static String decode(String text) {
    // A malformed escape makes the decoder throw, so the raw text is kept.
    try { return URLDecoder.decode(text, "UTF-8"); } catch (Exception e) { return text; }
  }
}
