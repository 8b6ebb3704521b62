package dev.pages.panda_bsz.twa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import backend.BackendStub;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The phone's state that the system owns, the app started as Android starts it, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    private static final AtomicInteger ids = new AtomicInteger();
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File served;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The platform's crash handler, which PandaCrash hands on to.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        ShadowPageWebView.scripts.clear();
        ShadowPhoneNotificationManager.fullScreenAllowed = true;
        BackendStub.posts().clear();
    }

    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // What the process keeps in statics outlives one test: end the buzz and the key stops.
        PandaNotify.buzzStop(app, false);
        PandaKeyStop.disarm("call");
        PandaKeyStop.disarm("buzz");
    }

    /** Starts the backend stand-in; files put under served/<host>/ are what it serves. */
    void backend() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        BackendStub.start(served);
    }

    File serve(String host, String path, byte[] bytes) throws Exception {
        File f = new File(served, host + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The first POST to path that reaches the backend. */
    static String posted(String path) {
        String[] body = new String[1];
        until(() -> {
            for (BackendStub.Post p : BackendStub.posts()) if (p.path.equals(path)) { body[0] = p.body; return true; }
            return false;
        });
        return body[0];
    }

    /** Hands a push to the app as the push service does. */
    PandaMessagingService push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        PandaMessagingService s = Robolectric.buildService(PandaMessagingService.class).create().get();
        s.onMessageReceived(b.build());
        return s;
    }

    /** A new process: the crash handler is installed anew over the platform's. */
    static void freshProcess() throws Exception {
        java.lang.reflect.Field installed = PandaCrash.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
    }

    /** Starts MainActivity from the launcher. */
    MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        assertNotNull(activity.getBridge());
        return activity;
    }

    /** Calls a plugin method as native-bridge.js does and returns the answer the page gets. */
    String call(String plugin, String method, String options) {
        String id = "c" + ids.incrementAndGet();
        post(id, plugin, method, options);
        return await("\"callbackId\":\"" + id + "\"");
    }

    /** Adds a page listener; the callback id marks the events that reach it. */
    String listen(String plugin, String event) {
        String id = "l" + ids.incrementAndGet();
        post(id, plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        idle();
        return "\"callbackId\":\"" + id + "\"";
    }

    /** Sends a call without waiting for its answer. */
    void post(String plugin, String method, String options) { post("p" + ids.incrementAndGet(), plugin, method, options); }

    private void post(String id, String plugin, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    /** Waits for the page to be handed a script containing the text. */
    String await(String text) {
        String[] found = new String[1];
        until(() -> {
            for (String s : ShadowPageWebView.scripts) {
                s = s.replace("\\/", "/"); // JSON's escaped slash
                if (s.contains(text)) { found[0] = s; return true; }
            }
            return false;
        });
        return found[0];
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
