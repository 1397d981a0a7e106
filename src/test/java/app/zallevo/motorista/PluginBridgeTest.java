/*
 * Drives the DriverOverlay plugin the way the page does. A JSON message goes to the web view's
 * androidBridge interface through reflection, and the reply is read back as the last JavaScript
 * evaluated in the web view. setUp logs in an offline driver and starts MainActivity without
 * overlay permission. Tests grant permissions as needed and check replies, launched settings
 * intents and location service state. They also check the demo ride card drawn as an overlay
 * window, with its sound and vibration.
 */
package app.zallevo.motorista;

import static app.zallevo.motorista.PushMessagesTest.overlayCard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.zallevo.motorista.standin.BackendStandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private MainActivity activity;
    /**
     * Counter that gives each call its own callbackId, so the reply can be matched to the call
     * that caused it.
     */
    private int callId;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        AppHost.logInDriver(backend, false);
        ShadowSettings.setCanDrawOverlays(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        shadowOf(app).clearNextStartedActivities();
    }

    /** Calls the plugin as the page does and returns the reply the page gets. */
    private String call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = "c" + (++callId);
        // The interface is only held as Object, so postMessage(String) is looked up and invoked
        // reflectively with the whole message as one JSON string.
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler,
                "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"DriverOverlay\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        AppHost.settle();
        String reply = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply must be a fromNative call carrying this callbackId; otherwise the last script
        // came from elsewhere, and the message shows what it was.
        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative(") && reply.contains("\"" + callbackId + "\""));
        return reply;
    }

    @Test
    public void pageCallsTheNativePlugin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Overlay permission is off from setUp, so checkPermission reports false and testOverlay
        // fails.
        assertTrue(call("checkPermission", "{}").contains("\"granted\":false"));
        assertTrue(call("testOverlay", "{}").contains("\"success\":false"));
        // requestPermission opens the overlay settings screen for this app's package URI.
        assertTrue(call("requestPermission", "{}").contains("\"requested\":true"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:app.zallevo.motorista", screen.getDataString());

        // Going online with fine location granted starts tracking, reported as active:true.
        assertTrue(call("setDriverOnlineState", "{\"isOnline\":true}").contains("\"isOnline\":true"));
        assertTrue(call("getLocationTrackingStatus", "{}").contains("\"active\":true"));
        assertTrue(call("setActiveRideState", "{\"active\":true}").contains("\"active\":true"));
        String state = call("getDriverOnlineState", "{}");
        assertTrue(state, state.contains("\"isOnline\":true") && state.contains("\"hasActiveRide\":true"));

        // The app is not exempt from battery optimisation, so the exemption request opens the
        // battery optimisation settings list.
        assertTrue(call("checkBatteryOptimization", "{}").contains("\"ignoring\":false"));
        assertTrue(call("requestBatteryOptimizationExemption", "{}").contains("\"opened\":true"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        call("minimizeApp", "{}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // notifyLogout marks the session logged out, goes offline and stops tracking.
        call("notifyLogout", "{}");
        assertTrue(MainActivity.isLoggedOut(app));
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertFalse(DriverLocationService.isRunning());
    }

    @Test
    public void goingOfflineStopsTrackingUnlessARideIsActive() throws Exception {
        // Coarse location alone is enough to start tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("setDriverOnlineState", "{\"isOnline\":true}");
        call("setActiveRideState", "{\"active\":true}");
        // Going offline during an active ride keeps the service running; only clearing the ride
        // stops it.
        call("setDriverOnlineState", "{\"isOnline\":false}");
        assertTrue(DriverLocationService.isRunning());
        call("setActiveRideState", "{\"active\":false}");
        assertFalse(DriverLocationService.isRunning());
    }

    @Test
    public void goingOnlineWithoutLocationPermissionAsksForIt() throws Exception {
        // Without location permission the service does not start. Permissions are requested with
        // the controller's request code, and the start waits as pendingForegroundStart.
        call("setDriverOnlineState", "{\"isOnline\":true}");
        assertFalse(DriverLocationService.isRunning());
        assertEquals(DriverLocationController.REQUEST_LOCATION_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(call("getLocationTrackingStatus", "{}").contains("\"pendingForegroundStart\":true"));
    }

    @Test
    public void overlayScreenOpensOnlyWhenPermissionIsMissing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission already granted, no settings screen is launched.
        call("requestPermission", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void explanationDialogOpensTheOverlayScreen() throws Exception {
        assertTrue(call("showExplanationDialog", "{}").contains("\"displayed\":true"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void demoCardShowsWithoutServerAndItsButtonsClose() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The demo card needs overlay permission and shows fixed DEMO texts and price.
        call("testOverlay", "{}");
        View card = overlayCard();
        assertNotNull(card);
        assertEquals("DEMO • ZalleVo (DEMO)", ((TextView) card.findViewById(R.id.tvCategory)).getText().toString());
        assertEquals("Rua Augusta, 1020 - Consolação (DEMO)", ((TextView) card.findViewById(R.id.tvDestination)).getText().toString());
        assertEquals("R$ 32,50", ((TextView) card.findViewById(R.id.tvPrice)).getText().toString());

        Button accept = card.findViewById(R.id.btnAccept);
        // The first tap on accept relabels it "ABRIR NO APP". The second closes the card and opens
        // the app with target_url /app/driver/index.php.
        accept.performClick();
        assertEquals("ABRIR NO APP", accept.getText().toString());
        accept.performClick();
        AppHost.settle();
        assertNull(overlayCard());
        assertEquals("/app/driver/index.php", shadowOf(app).getNextStartedActivity().getStringExtra("target_url"));

        call("testOverlay", "{}");
        overlayCard().findViewById(R.id.btnDecline).performClick();
        // Decline closes the card after a delay that 800 ms of idling covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        AppHost.settle();
        assertNull(overlayCard());

        call("testOverlay", "{}");
        overlayCard().findViewById(R.id.btnCloseOverlay).performClick();
        AppHost.settle();
        assertNull(overlayCard());
        // No demo path sends anything to the rides.example host.
        assertTrue(backend.requests(null).stream().noneMatch(r -> r.host.equals("rides.example")));
    }

    @Test
    public void demoCardExpiresAfterThirtySeconds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        call("testOverlay", "{}");
        // Still shown after 29 s and gone after 31 s, so the card times out between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(overlayCard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
        assertNull(overlayCard());
    }

    @Test
    public void dismissOverlayRemovesTheCardAndStopsItsSound() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        call("testOverlay", "{}");
        assertNotNull(overlayCard());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Audio focus is requested while the card shows and not yet abandoned. The vibration
        // pattern waits 0 ms, vibrates 400, pauses 200 and vibrates 400.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertArrayEquals(new long[] {0, 400, 200, 400}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        call("dismissOverlay", "{}");
        // Dismissing abandons audio focus, removes the card window and clears the showing flag.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(overlayCard());
        assertFalse(DriverOverlayService.isOverlayShowing());
    }
}
