package dev.pages.panda_bsz.twa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Asks the user to switch location on. The system settings page is opened from
// the activity and its result comes back through MainActivity.onActivityResult.
@CapacitorPlugin(name = "PandaLocation")
public class PandaLocation extends Plugin {

  static final int REQUEST_ENABLE = 0x4c4f;

  // The call waiting for the settings page, and the context to check the setting with.
  private static PluginCall waiting;
  private static Context context;

  @PluginMethod
  public void enableLocation(PluginCall call) {
    if (enabled(getContext())) { call.resolve(answer(true)); return; }
    Activity a = getActivity();
    if (a == null) { call.resolve(answer(false)); return; }
    try {
      synchronized (PandaLocation.class) {
        waiting = call;
        context = getContext().getApplicationContext();
      }
      a.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE);
    } catch (RuntimeException e) {
      synchronized (PandaLocation.class) { waiting = null; }
      call.resolve(answer(false));
    }
  }

  /** True when the result was this plugin's; the kept call is then answered. */
  static boolean onResult(int requestCode, int resultCode) {
    if (requestCode != REQUEST_ENABLE) return false;
    PluginCall call;
    synchronized (PandaLocation.class) { call = waiting; waiting = null; }
    if (call != null) call.resolve(answer(resultCode == Activity.RESULT_OK || enabled(context)));
    return true;
  }

  private static boolean enabled(Context c) {
    try {
      LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
      return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static JSObject answer(boolean on) {
    JSObject out = new JSObject();
    out.put("enabled", on);
    return out;
  }
}
