/*
 * Exposes PandaOta's bundle operations to the web page as a Capacitor plugin and guards trial
 * bundles with a watchdog on the main looper. When a trial is active at load or after
 * applyPending, watchTrial posts the deadline for 60 s, and the first page load shortens it to 10
 * s. notifyAppReady marks the bundle confirmed and removes the deadline. An unconfirmed deadline
 * rolls back and points the bridge at the previous bundle or the shipped assets, and any WebView
 * switch waits until CallService reports no running call.
 */
package dev.pages.panda_bsz.twa;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Over-the-air web bundle updates driven by the page: report the current state,
 * download a bundle, activate a pending one, and confirm a trial bundle. A trial
 * bundle that never confirms itself is rolled back by a watchdog.
 */
@CapacitorPlugin(name = "PandaOta")
public class PandaOtaPlugin extends Plugin {

    /**
     * A trial bundle must confirm itself. If it never does within READY_HARD_LIMIT_MS of
     * arming, it is rolled back.
     */
    private static final long READY_HARD_LIMIT_MS = 60_000;
    /** Once the page has loaded, the bundle gets this much more time to confirm. */
    private static final long READY_AFTER_LOAD_MS = 10_000;

    /**
     * removeCallbacks only matches the same Runnable instance, which is why deadline is a single
     * field posted and removed through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebViewListener listener;
    /**
     * Set by notifyAppReady and reset by watchTrial; once true, the deadline does nothing.
     */
    private volatile boolean confirmed;
    /**
     * Makes the page-load grace period replace the hard cap only once per trial.
     */
    private boolean timerArmed;

    @Override
    public void load() {
        // Arms the watchdog only if PandaOta already reports a trial when the plugin loads.
        if (PandaOta.trialActive) watchTrial();
    }

    private void watchTrial() {
        confirmed = false;
        timerArmed = false;
        // Removing first means a repeated watchTrial never leaves two deadlines queued.
        main.removeCallbacks(deadline);
        main.postDelayed(deadline, READY_HARD_LIMIT_MS);
        // The listener is registered once and reused by later trials; resetting timerArmed above
        // re-enables its shortening.
        if (listener == null) {
            listener =
                new WebViewListener() {
                    @Override
                    public void onPageLoaded(WebView view) {
                        // If the page loads 3 s after arming, the deadline moves from 60 s to 13
                        // s. Later loads in the same trial are ignored.
                        if (!timerArmed && !confirmed && PandaOta.trialActive) {
                            timerArmed = true;
                            main.removeCallbacks(deadline); // replace the hard cap with the shorter grace period
                            main.postDelayed(deadline, READY_AFTER_LOAD_MS);
                        }
                    }
                };
            getBridge().addWebViewListener(listener);
        }
    }

    @Override
    protected void handleOnDestroy() {
        main.removeCallbacks(deadline);
        // The bridge may already be gone during teardown, so removal is skipped then.
        if (listener != null && getBridge() != null)
            getBridge().removeWebViewListener(listener);
        listener = null;
        super.handleOnDestroy();
    }

    private final Runnable deadline =
        new Runnable() {
            public void run() {
                // A confirmed bundle, or a trial that has already ended, is left alone.
                if (confirmed || !PandaOta.trialActive) return;
                // The rollback is recorded even during a call; only the WebView switch below is
                // skipped.
                String rolled = PandaOta.rollback(getContext());
                // Never re-aim the WebView mid-call; the current session keeps its build.
                if (CallService.isRunning()) return;
                Bridge bridge = getBridge();
                if (bridge == null) return;
                // A null result means there is no earlier downloaded bundle, so the WebView
                // returns to the assets under "public".
                if (rolled == null) bridge.setServerAssetPath("public"); // the shipped build
                else bridge.setServerBasePath(PandaOta.dir(getContext(), rolled).getAbsolutePath());
            }
        };

    @PluginMethod
    public void current(PluginCall call) {
        JSObject r = new JSObject();
        r.put("version", PandaOta.runningVersion(getContext()));
        r.put("builtinVersion", PandaOta.builtinVersion(getContext()));
        String pending = PandaOta.pending(getContext());
        // An empty string stands for "nothing pending", so the page never receives null.
        r.put("pending", pending == null ? "" : pending);
        r.put("failedVersion", PandaOta.failedVersion(getContext()));
        r.put("failedCount", PandaOta.failedCount(getContext()));
        r.put("nativeBuild", PandaOta.apkVersionCode(getContext()));
        r.put("trial", PandaOta.trialActive);
        // Always reported as true.
        r.put("signed", true);
        call.resolve(r);
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Rejected with the code "busy" so the page can retry after the call.
        if (CallService.isRunning()) {
            call.reject("Not during a call.", "busy");
            return;
        }
        // A missing or blank signature is passed on as null; otherwise it is trimmed.
        String signature = call.getString("sig", null);
        // The checksum is lowercased with Locale.ROOT, so the hex text does not depend on the
        // device's language.
        PandaOta.download(
            getContext(),
            call.getString("url", ""),
            call.getString("version", ""),
            String.valueOf(call.getString("sha256", "")).toLowerCase(Locale.ROOT),
            signature == null || signature.trim().isEmpty() ? null : signature.trim(),
            new PandaOta.Callback() {
                public void done(String version) {
                    JSObject r = new JSObject();
                    r.put("version", version);
                    call.resolve(r);
                }

                public void failed(String message, String code) {
                    call.reject(message, code);
                }
            });
    }

    /**
     * The running bundle calls this to say it loaded and works; it cancels the
     * watchdog and, during a trial, confirms the bundle.
     */
    @PluginMethod
    public void notifyAppReady(PluginCall call) {
        // Works even outside a trial: it always cancels a pending deadline, but calls confirm only
        // while a trial is active.
        confirmed = true;
        main.removeCallbacks(deadline);
        if (PandaOta.trialActive) PandaOta.confirm(getContext());
        call.resolve();
    }

    /**
     * Activates a pending bundle and points the WebView at it, starting a new trial.
     * Does nothing during a call.
     */
    @PluginMethod
    public void applyPending(PluginCall call) {
        JSObject r = new JSObject();
        if (CallService.isRunning()) {
            r.put("started", false); // mid-call: leave the running bundle alone
            call.resolve(r);
            return;
        }
        // A null version means nothing was activated, so started is false and nothing is switched.
        String version = PandaOta.activatePending(getContext());
        r.put("started", version != null);
        if (version != null) r.put("version", version);
        call.resolve(r); // settle the call before switching bundles
        if (version == null) return;
        // Posted to the main looper because watchTrial uses the handler and the bridge drives the
        // WebView. The watchdog is armed before the switch, so the new bundle's first page load
        // can shorten it.
        main.post(new Runnable() {
            public void run() {
                watchTrial(); // the watchdog rolls back a bundle that never confirms
                getBridge().setServerBasePath(PandaOta.dir(getContext(), version).getAbsolutePath());
            }
        });
    }
}
