/*
 * Host stand-in: starts the app here, where Robolectric plays the Android device. It brings up the
 * backend stand-in (stubs/backend) with one logged-in driver and one available ride, leaves the
 * driver's session cookie in the WebView's CookieManager as the web login would, launches
 * MainActivity and prints the app's log. Run it with the README's start command; it is not a test.
 * Its static helpers are the device's part that Robolectric leaves out, and the tests use them too.
 */
package app.zallevo.motorista;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.zallevo.motorista.standin.BackendStandIn;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The device: its WebView, whose version Capacitor asks for, its media player and network. */
    public static void prepareDevice() {
        // The services of an earlier run end with it.
        services.values().forEach(ServiceController::destroy);
        services.clear();
        // A connected network that reaches the internet.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The app's sounds are short clips the device's player can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** The device with driver 7 at the backend stand-in, logged in with the session "session-7". */
    public static BackendStandIn.Driver logInDriver(BackendStandIn backend, boolean online) {
        prepareDevice();
        logIn("session-7");
        return backend.addDriver(7, "session-7", online);
    }

    /** The driver's session cookie, persistent as the web login leaves it. */
    public static void logIn(String sessionToken) {
        CookieManager.getInstance().setCookie("https://rides.example/",
                "zallevo_d_token=" + sessionToken + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT; path=/");
    }

    /** The window on the device's screen whose root view has this id, or null. */
    public static View window(int rootId) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getId() == rootId) return view;
        }
        return null;
    }

    /**
     * Runs what Android would: the services the app started or stopped (one instance per class,
     * destroyed once stopped) and the main looper's work that is due.
     */
    public static void runDevice() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
            }
        }
    }

    /**
     * Runs the device until the app's background work (its HTTP threads and the plugin calls) has
     * finished and nothing is left for the main looper or to start.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Work handed to a thread pool waits a moment before a thread takes it: idle must last.
        int idleRounds = 0;
        while (idleRounds < 5) {
            runDevice();
            boolean idle = !appThreadBusy() && ShadowLooper.getAllLoopers().stream().allMatch(l -> shadowOf(l).isIdle())
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
            idleRounds = idle ? idleRounds + 1 : 0;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the app did not settle");
            Thread.sleep(10);
        }
    }

    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            // A thread the app has just started has no frames yet.
            if (entry.getValue().length == 0 && !entry.getKey().isDaemon() && entry.getKey().isAlive()) return true;
            for (StackTraceElement frame : entry.getValue()) {
                String cls = frame.getClassName();
                if ((cls.startsWith("app.zallevo.motorista.") && !cls.startsWith("app.zallevo.motorista.standin."))
                        || cls.startsWith("com.getcapacitor.")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BackendStandIn backend = BackendStandIn.start();
        logInDriver(backend, true);
        backend.addAvailableRide(101);
        // The driver granted these on an earlier run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No page renders here: the WebView reports the driver page as loaded, as Chromium would.
        WebView webView = activity.getBridge().getWebView();
        System.out.println("== WebView loaded " + webView.getUrl());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);

        settle();
        System.out.println("== Requests the backend stand-in received:");
        for (BackendStandIn.Request request : backend.requests(null)) {
            System.out.println("   " + request.host + request.path + " " + request.action + " -> HTTP " + request.status);
        }
    }
}
