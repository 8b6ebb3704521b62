package dev.pages.panda_bsz.twa;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor host activity. It registers the native plugins, swaps in a WebViewClient that survives
 * renderer death, forwards lifecycle and picture-in-picture changes to the page, and lays the
 * WebView out edge-to-edge.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result PandaLocation asked for is consumed there and not passed on.
        if (PandaLocation.onResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    volatile boolean webViewGone; // the WebView's renderer died — nothing it touches is safe

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge built there loads the
        // plugins registered up to that point.
        registerPlugin(PandaNativePlugin.class);
        registerPlugin(PandaOtaPlugin.class);
        registerPlugin(PandaBilling.class);

        registerPlugin(PandaReferrer.class);
        registerPlugin(PandaShare.class);    // intake for a link Shared into the app

        registerPlugin(PandaLocation.class);

        // The launch intent's share is read before super.onCreate, while the bridge does not exist
        // yet.
        PandaShare.capture(this, getIntent()); // read a share before the bridge starts

        PandaOta.beforeBridge(this, getIntent());

        // Install the crash handler before Capacitor's bridge starts.
        PandaCrash.install(this);

        // This builds the bridge and its WebView. installRendererGuard and fitSystemBars read
        // getBridge() and getWebView(), so they must run after it.
        super.onCreate(savedInstanceState);

        // Extend Capacitor's own client so we can catch a dead renderer.
        installRendererGuard();

        PandaNotify.ensureChannels(this); // notification channels must exist before any push/call
        fitSystemBars(); // Android 15+ edge-to-edge (API 35 deprecates the status-bar API)
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A Share made while the app is already open lands here, not in onCreate.
        PandaShare.capture(this, intent);
        super.onNewIntent(intent);
    }

    // Own WebViewClient so we can intercept the WebView's renderer-death callback.
    private void installRendererGuard() {
        try {
            if (this.getBridge() != null) {
                this.getBridge().setWebViewClient(new PandaWebViewClient(this.getBridge(), this));
            }
        } catch (RuntimeException ignored) {
            // never throw during startup — keep Capacitor's own client
        }
    }

    static final class PandaWebViewClient extends BridgeWebViewClient {
        private final MainActivity activity;

        PandaWebViewClient(Bridge bridge, MainActivity activity) {
            super(bridge);
            this.activity = activity;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
            // If no detail is given, this records crashed=false and priority -1.
            boolean crashed = false;
            int priority = -1;
            if (d != null) {
                try {
                    crashed = d.didCrash();
                    priority = d.rendererPriorityAtExit();
                } catch (RuntimeException ignored) {}
            }
            // Recorded before teardown, so the record exists even if the destroy steps below
            // throw.
            PandaCrash.recordRenderer(activity, crashed, priority);

            // Tear the dead WebView down: detach it and destroy it.
            activity.webViewGone = true;
            // webViewGone is set first, so tellPage stops touching this view before it is
            // destroyed. The view must not be used after destroy().
            if (view != null) {
                try {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                } catch (RuntimeException ignored) {}
            }

            long now = System.currentTimeMillis();
            // lastRendererGone starts at 0, so the first death is never rapid. For example, deaths
            // at 100000 ms and 115000 ms are 15000 ms apart, which is under 20000, so the activity
            // finishes instead of recreating.
            // died again within 20 s — do NOT reload again, it might loop forever
            final boolean rapid = (now - lastRendererGone) < 20000L;
            lastRendererGone = now;

            // Posted to the main looper so that finish or recreate runs after this callback has
            // returned true, not inside the WebView's own callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A death reported while the activity is already closing needs no
                        // recovery.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (rapid) {
                            // Second death within 20 s: give up instead of starting another renderer.
                            activity.finish();
                        } else {
                            activity.recreate(); // fresh activity → fresh renderer
                        }
                    } catch (RuntimeException e) {
                        // If recreate or finish throws, the last resort is to close the activity.
                        try { activity.finish(); } catch (RuntimeException ignored) {}
                    }
                }
            });

            // We own recovery: returning true tells Android the death was handled,
            // so it does not kill the app.
            return true;
        }
    }

    @Override
    public void onStop() {
        // The page is told about the pause before super.onStop. On start it is told only after
        // super.onStart.
        PandaNativePlugin.markBackground();
        tellPage("app-pause");
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        tellPage("app-active");
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enter picture-in-picture only when the page asked for it, in a 9:16 portrait window.
        if (!PandaNativePlugin.wantsPip() || Build.VERSION.SDK_INT < 26 || isInPictureInPictureMode()) return;
        try {
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(9, 16))
                .build());
        } catch (RuntimeException ignored) {} // PiP must never crash an activity mid-transition
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        tellPage(inPip ? "pip-on" : "pip-off");
    }

    // Lifecycle events go to the page via its App emitter.
    // No-op before the WebView exists or after its renderer died — never throws.
    private void tellPage(String name) {
        // Set by onRenderProcessGone; the destroyed view must not receive JavaScript.
        if (webViewGone) return;
        try {
            if (this.getBridge() != null && this.getBridge().getWebView() != null) {
                // name is one of our fixed constants, safe to inline
                this.getBridge().getWebView().evaluateJavascript(
                        "try{window.App&&App.emit&&App.emit('" + name + "')}catch(e){}", null);
            }
        } catch (RuntimeException ignored) {}
    }

    // Android 15 (targetSdk 35) enforces edge-to-edge: the status/nav-bar color APIs
    // are no-ops there. We draw full-bleed, make the bars transparent, and pad the
    // WebView's parent so content never slides under the bars or the keyboard.
    private void fitSystemBars() {
        Window w = getWindow();
        WindowCompat.setDecorFitsSystemWindows(w, false); // draw behind status/nav bars
        if (Build.VERSION.SDK_INT < 35) {                  // colors are no-ops on API 35+
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
        c.setAppearanceLightStatusBars(false);             // light icons over the dark backdrop
        c.setAppearanceLightNavigationBars(false);

        // Pad the WebView's parent by the system-bar / cutout insets and by the keyboard
        // at the bottom, then consume the insets.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        final android.view.View webView = getBridge().getWebView();
        // Without a View parent there is nothing to pad, so the insets are left as they are.
        if (!(webView.getParent() instanceof android.view.View)) return;
        final android.view.View target = (android.view.View) webView.getParent();
        target.setBackgroundColor(PandaNotify.GREEN); // backdrop shown behind the padded areas
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars()
                    | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            androidx.core.graphics.Insets ime = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.ime());
            // bottom clears whichever is taller: the nav bar or the keyboard
            int bottom = Math.max(bars.bottom, ime.bottom);
            v.setPadding(bars.left, bars.top, bars.right, bottom);
            // Consuming the insets stops the WebView from applying the same insets again inside
            // the padding.
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        // Asks for a pass now, so the padding is applied at startup instead of at the next inset
        // change.
        androidx.core.view.ViewCompat.requestApplyInsets(target);
    }

    /**
     * Static, so it survives recreate(), which replaces this instance. The 20 s check spans both
     * activities.
     */
    private static long lastRendererGone;
}
