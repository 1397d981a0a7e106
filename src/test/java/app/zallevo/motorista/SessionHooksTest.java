/*
 * Checks what MainActivity does around its WebView session. That covers how notification
 * target_url extras are loaded and how a push payload is handed to the page. It also covers the
 * effects of loading the app, login and logout pages, location permission results and web
 * permission prompts. Each test starts the activity with an intent and simulates finished loads by
 * loading a URL and reporting 100% progress through the installed WebChromeClient. Effects are
 * read from the shadow WebView, the backend's recorded requests and driver record, and the app's
 * static state accessors.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.zallevo.motorista.standin.BackendStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private BackendStandIn.Driver driver;
    private ActivityController<MainActivity> activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        driver = AppHost.logInDriver(backend, true);
        // Seeds the stored FCM token that the app registers after an authenticated page load and
        // revokes on logout.
        app.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "fcm-device-token-0123456789").apply();
    }

    private void start(Intent intent) throws Exception {
        // setup runs create, start and resume; the WebView comes from the activity's bridge.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = activity.get().getBridge().getWebView();
        AppHost.settle();
    }

    /** The WebView finishing a page load, as Chromium reports it. */
    private void pageLoaded(String url) throws Exception {
        webView.loadUrl(url);
        // Reports 100% progress through the chrome client the activity installed; these tests
        // treat that as the load finishing.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        AppHost.settle();
    }

    @Test
    public void notificationLinksLoadOnlyInternalDriverUrls() throws Exception {
        start(new Intent(app, MainActivity.class).putExtra("target_url", "/app/driver/historico.php"));
        assertEquals("https://rides.example/app/driver/historico.php", shadowOf(webView).getLastLoadedUrl());

        activity.newIntent(new Intent(app, MainActivity.class).putExtra("target_url", "https://evil.example/app/x"));
        AppHost.settle();
        // A URL on a foreign host is not loaded, so the last loaded URL stays the previous one.
        assertEquals("https://rides.example/app/driver/historico.php", shadowOf(webView).getLastLoadedUrl());

        activity.newIntent(new Intent(app, MainActivity.class).putExtra("target_url", "http://m.rides.example/app/y"));
        AppHost.settle();
        // An http URL on the m. subdomain is accepted and loaded as https.
        assertEquals("https://m.rides.example/app/y", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pushPayloadStaysPendingUntilThePageDispatchesIt() throws Exception {
        start(new Intent(app, MainActivity.class).putExtra("push_type", "chat")
                .putExtra("conversation_id", "conv-1").putExtra("target_url", "/app/driver/chat.php"));
        // On start the app evaluates a call to window.onZalleVoPushOpened with the push fields as
        // a JSON object, its type taken from push_type.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.onZalleVoPushOpened({") && js.contains("\"conversation_id\":\"conv-1\"")
                && js.contains("\"type\":\"chat\""));
        ValueCallback<String> page = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The value reaches the callback JSON-encoded, hence the quotes. "pending" leaves the
        // payload waiting for the next page load, which sends it again.
        page.onReceiveValue("\"pending\"");

        pageLoaded("https://rides.example/app/driver/index.php");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.onZalleVoPushOpened("));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"dispatched\"");

        // After "dispatched", the marker script "void 0" stays the last one evaluated through a
        // further page load, showing nothing more was sent.
        webView.evaluateJavascript("void 0", null);
        pageLoaded("https://rides.example/app/driver/index.php");
        assertEquals("void 0", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void logoutPageRevokesTheTokenClearsTheSessionAndStopsTracking() throws Exception {
        // Location permission is granted so that tracking can start at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(new Intent(app, MainActivity.class));
        pageLoaded("https://rides.example/app/driver/index.php");
        // The index page load has already registered the stored token with the backend.
        assertEquals("fcm-device-token-0123456789", driver.fcmToken);
        assertTrue(DriverLocationService.isRunning());

        // Loading logout.php marks the session logged out and stops tracking. It also sends
        // revoke_fcm_token carrying the stored token, which clears the token on the backend.
        pageLoaded("https://rides.example/app/logout.php");
        assertTrue(MainActivity.isLoggedOut(app));
        assertFalse(DriverLocationService.isRunning());
        assertEquals("fcm-device-token-0123456789", backend.requests("revoke_fcm_token").get(0).params.get("fcm_token"));
        assertNull(driver.fcmToken);
    }

    @Test
    public void loginPageSetsTheDriverOfflineWithoutARide() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(new Intent(app, MainActivity.class));
        // Tracking already runs after start alone, with the driver logged in by setUp and the
        // permission granted.
        DriverOverlayPlugin.setActiveRide(app, true);
        assertTrue(DriverLocationService.isRunning());

        // A load of login.php turns the driver offline, drops the active-ride flag and stops
        // tracking.
        pageLoaded("https://rides.example/app/login.php");
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertFalse(DriverOverlayPlugin.hasActiveRide(app));
        assertFalse(DriverLocationService.isRunning());
    }

    @Test
    public void appPageAuthenticatesRegistersSyncsAndTracks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the session before start leaves the app offline and not tracking until an
        // authenticated page loads.
        MainActivity.clearAuthSession(app);
        start(new Intent(app, MainActivity.class));
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertFalse(DriverLocationService.isRunning());

        // The index page load is what authenticates: it registers the token, sets the app online
        // and starts tracking.
        pageLoaded("https://rides.example/app/driver/index.php");
        assertFalse(MainActivity.isLoggedOut(app));
        assertEquals("fcm-device-token-0123456789", driver.fcmToken);
        assertTrue(DriverFloatingButtonManager.isOnline(app));
        assertTrue(DriverLocationService.isRunning());
    }

    @Test
    public void locationPermissionResultStartsOrStopsTracking() throws Exception {
        start(new Intent(app, MainActivity.class));
        assertFalse(DriverLocationService.isRunning());
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};

        // The shadow's permission state is changed to match each result, so the delivered result
        // and a permission check agree.
        shadowOf(app).grantPermissions(asked);
        activity.get().onRequestPermissionsResult(2002, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        assertTrue(DriverLocationService.isRunning());

        shadowOf(app).denyPermissions(asked);
        // A denied result stops tracking that was running.
        activity.get().onRequestPermissionsResult(2002, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AppHost.settle();
        assertFalse(DriverLocationService.isRunning());
    }

    @Test
    public void webPermissionsOnlyForAuthorizedOrigins() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        start(new Intent(app, MainActivity.class));
        MainActivity.ZalleVoWebChromeClient chrome = (MainActivity.ZalleVoWebChromeClient) shadowOf(webView).getWebChromeClient();

        List<String> geolocation = new ArrayList<>();
        // Records each answer as origin=allow, in call order.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> geolocation.add(origin + "=" + allow);
        chrome.onGeolocationPermissionsShowPrompt("https://rides.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://m.rides.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("http://rides.example", callback);
        // Allowed origins are https on rides.example and its m. subdomain, and http on localhost.
        // A foreign host and plain http on rides.example are refused.
        assertEquals(List.of("https://rides.example=true", "https://m.rides.example=true", "http://localhost=true",
                "https://evil.example=false", "http://rides.example=false"), geolocation);

        CameraRequest trusted = new CameraRequest("https://rides.example");
        CameraRequest foreign = new CameraRequest("https://ridesexample.com");
        chrome.onPermissionRequest(trusted);
        chrome.onPermissionRequest(foreign);
        // The loop is settled before reading, so answers given on a later loop pass are also seen.
        AppHost.settle();
        assertEquals("granted", trusted.answer);
        // The origin must be the host itself; ridesexample.com, which only shares the letters, is
        // denied.
        assertEquals("denied", foreign.answer);
    }

    /** The page asking the WebView for the camera. */
    private static final class CameraRequest extends PermissionRequest {
        /**
         * Fixed at construction and returned unchanged as the request's origin.
         */
        private final Uri origin;
        /**
         * Stays null until the client calls grant or deny; then holds which of the two it called.
         */
        String answer;

        CameraRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // Always asks for video capture only.
            return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }
}
