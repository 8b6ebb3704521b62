package dev.pages.panda_bsz.twa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static call-audio helpers. The entry points synchronize on the class, so route, routeTo, reset
 * and the shared proximity lock never interleave.
 */
final class PandaAudio {
    private PandaAudio() {}

    /**
     * The single proximity lock. It is null whenever none is held.
     */
    private static PowerManager.WakeLock proximity;

    // In-call voice route. MODE_IN_COMMUNICATION selects voice-communication
    // processing; on Android 12+ we set the communication device explicitly,
    // earlier versions only toggle the speakerphone.
    static synchronized void route(Context ctx, boolean loud) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // The mode is set before any device is chosen. A failure here is ignored and routing
            // still proceeds.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (RuntimeException ignored) {}
        if (Build.VERSION.SDK_INT >= 31) {
            List<AudioDeviceInfo> out = am.getAvailableCommunicationDevices();
            AudioDeviceInfo pick;
            if (loud) {
                pick = find(out, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            } else {
                // preference: bluetooth, then wired/USB headsets, then the earpiece
                int[] prefer = {
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE };
                // If none of the preferred types is available, pick stays null and the
                // communication device is cleared back to the default route.
                pick = null;
                for (int t : prefer) {
                    pick = find(out, t);
                    if (pick != null) break;
                }
            }
            if (pick != null) am.setCommunicationDevice(pick);
            else am.clearCommunicationDevice();
        } else {
            setSpeakerLegacy(am, loud);
        }
        // Screen-off proximity lock: only while a call is live and only for the
        // earpiece — on speaker the phone is at arm's length and must stay awake.
        setProximity(ctx, !loud && CallService.isCall());
    }

    // Route targets offered by this device. Earpiece is listed only on a handset
    // with telephony (or a reported earpiece) and no wired headset; bluetooth only
    // when one is present. Entries are target kinds the page sends back to
    // routeTo(); labels are user-facing.
    static synchronized JSONArray devices(Context ctx) {
        JSONArray list = new JSONArray();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return list;
        // Telephony alone marks a phone. On API 31+, a reported earpiece also counts.
        boolean hasPhone = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean bt = false, wired = false;
        String bname = null;
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: hasPhone = true; break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    // name() keeps the previous label when this device's name is unusable, so the
                    // last usable bluetooth name wins.
                    case AudioDeviceInfo.TYPE_BLE_HEADSET: bt = true; bname = name(d, bname); break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_HEADSET: wired = true; break;
                }
            }
        } else {
            // pre-31: scan the output devices for bluetooth (SCO or A2DP) and wired headsets.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) { bt = true; bname = name(d, bname); }
                else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) wired = true;
            }
        }
        try {
            // The order is earpiece, wired, speaker, bluetooth. The speaker is always listed, so
            // the result is never empty unless AudioManager is missing.
            if (hasPhone && !wired) addRoute(list, "earpiece", "Phone");
            if (wired) addRoute(list, "wired", "Headphones");
            addRoute(list, "speaker", "Speaker");
            if (bt) addRoute(list, "bluetooth", bname != null ? bname : "Bluetooth");
        } catch (JSONException ignored) {}
        return list;
    }

    /**
     * Returns the trimmed product name, cut to 40 characters: a 50-character name keeps its first
     * 40. An empty name or one equal to Build.MODEL falls back to current, else "Bluetooth".
     */
    private static String name(AudioDeviceInfo d, String current) {
        CharSequence c = d.getProductName();
        String n = c == null ? "" : c.toString().trim();
        // Some devices report the phone's own model name; never display that as the headset's name.
        if (n.isEmpty() || n.equalsIgnoreCase(Build.MODEL)) {
            return current != null ? current : "Bluetooth";
        }
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    private static void addRoute(JSONArray list, String type, String name) throws JSONException {
        list.put(new JSONObject().put("type", type).put("name", name));
    }

    // Engage the route chosen in the picker; unknown targets mean the earpiece.
    static synchronized void routeTo(Context ctx, String target) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (RuntimeException ignored) {}
        if (Build.VERSION.SDK_INT >= 31) {
            List<AudioDeviceInfo> out = am.getAvailableCommunicationDevices();
            int[] order;
            if ("speaker".equals(target)) order = new int[] { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER };
            else if ("bluetooth".equals(target)) order = new int[] { AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET };
            else if ("wired".equals(target)) order = new int[] { AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES };
            else order = new int[] { AudioDeviceInfo.TYPE_BUILTIN_EARPIECE };
            AudioDeviceInfo p = null;
            for (int t : order) { p = find(out, t); if (p != null) break; }
            if (p != null) {
                try { am.setCommunicationDevice(p); } catch (RuntimeException ignored) {}
            } else {
                // target unavailable: fall back to the default route
                try { am.clearCommunicationDevice(); } catch (RuntimeException ignored) {}
            }
        } else {
            try {
                // The speaker is switched off before SCO starts, so audio leaves the loudspeaker
                // for the headset.
                if ("bluetooth".equals(target)) { am.setSpeakerphoneOn(false); am.startBluetoothSco(); am.setBluetoothScoOn(true); }
                else {
                    // SCO is stopped before the speakerphone is set when leaving bluetooth.
                    if (am.isBluetoothScoOn()) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
                    am.setSpeakerphoneOn("speaker".equals(target));
                }
            } catch (RuntimeException ignored) {}
        }
        // Keyed on the literal "earpiece" target and a live call.
        setProximity(ctx, "earpiece".equals(target) && CallService.isCall());
    }

    // call ended: drop the communication route, stop any
    // SCO, return the audio system to normal mode.
    static synchronized void reset(Context ctx) {
        // Released first, so the lock is dropped even when AudioManager is unavailable.
        setProximity(ctx, false);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            else {
                setSpeakerLegacy(am, false);
                stopScoLegacy(am);
            }
            // Normal mode is restored last, after the communication route and SCO are torn down.
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static void setSpeakerLegacy(AudioManager am, boolean on) {
        am.setSpeakerphoneOn(on);
    }

    @SuppressWarnings("deprecation")
    private static void stopScoLegacy(AudioManager am) {
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }

    /**
     * Returns the first device of the given type. A null list yields null.
     */
    private static AudioDeviceInfo find(List<AudioDeviceInfo> out, int type) {
        if (out == null) return null;
        for (AudioDeviceInfo d : out) if (d.getType() == type) return d;
        return null;
    }

    private static void setProximity(Context ctx, boolean on) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        if (on) {
            // An already held lock is kept, so repeated calls never stack a second lock.
            if (proximity != null && proximity.isHeld()) return;
            // Devices without a proximity sensor level get no lock and no error.
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "panda:proximity");
            // Not reference counted, so one release frees it however many times it was acquired.
            proximity.setReferenceCounted(false);
            // safety cap: if the release is ever missed, don't hold the sensor for more than 4 hours.
            proximity.acquire(4 * 60 * 60 * 1000L);
        } else if (proximity != null) {
            // With this flag, the screen stays off until the sensor reports nothing near, rather
            // than lighting up against the user's face.
            if (proximity.isHeld()) proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            // Cleared so the next request creates a fresh lock.
            proximity = null;
        }
    }
}
