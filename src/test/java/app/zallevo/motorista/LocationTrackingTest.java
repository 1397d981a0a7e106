/*
 * Tests background location tracking. With an online driver logged in and location granted,
 * starting MainActivity runs DriverLocationService. GPS fixes injected through the shadow
 * LocationManager then become ping_location requests at BackendStandIn. Tests check which fixes
 * are dropped and how ping values are formatted. They also check how the ping reply updates online
 * and ride state and the tracking notification text, and that a 401, a logout or a start from the
 * background leave no running service.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.zallevo.motorista.standin.BackendStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private BackendStandIn.Driver driver;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        driver = AppHost.logInDriver(backend, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
    }

    /** A GPS fix taken now, as the device's LocationManager delivers it. */
    private static Location fix(double lat, double lng, float accuracy) {
        // Both timestamps are taken now: the wall-clock time comes back as gps_timestamp in the
        // ping, and the elapsed-realtime stamp decides the fix's age.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Delivers the fix at the device's 5 s update interval: it is taken 5 s on from now. */
    private void deliver(Location location) throws Exception {
        // The looper clock moves 5 s first, then the fix's elapsed stamp is shifted by the same 5
        // s. A fix built just before the call therefore arrives with age zero, and a back-dated
        // one keeps its offset.
        advance(5000);
        location.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() + 5_000_000_000L);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        AppHost.settle();
    }

    private List<BackendStandIn.Request> pings() {
        return backend.requests("ping_location");
    }

    private void advance(long millis) {
        // idleFor moves the Robolectric clock and runs every task falling due in that span,
        // including delayed work posted by the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String trackingText() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Reads the notification posted under id 9031; returns null when none is posted.
        Notification notification = shadowOf(nm).getNotification(9031);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void acceptedFixIsPingedAndTheReplyUpdatesTheApp() throws Exception {
        assertTrue(DriverLocationService.isRunning());
        assertEquals("Radar conectado • Localização ativa em segundo plano", trackingText());
        Location location = fix(-23.5505, -46.6333, 12.34f);
        // A bearing of -90 is sent normalised: -90 + 360 = 270, hence "270.0" below.
        location.setBearing(-90f);
        deliver(location);

        assertEquals(1, pings().size());
        // Coordinates go out with seven decimals, and accuracy 12.34 is rounded to one decimal,
        // "12.3".
        assertEquals("-23.5505000", driver.lastLocation.get("lat"));
        assertEquals("-46.6333000", driver.lastLocation.get("lng"));
        assertEquals("270.0", driver.lastLocation.get("heading"));
        assertEquals("12.3", driver.lastLocation.get("gps_accuracy"));
        assertEquals(String.valueOf(location.getTime()), driver.lastLocation.get("gps_timestamp"));
        // After the ping, the current cookies resolve to driver id 7.
        assertEquals(7, MainActivity.getAuthenticatedDriverIdForSession(app, MainActivity.getConsolidatedAuthCookies(app)));

        backend.addAvailableRide(301);
        // The ride is accepted on the backend as session-7. The next ping then carries driver_id
        // 7, and its reply sets the app's active-ride flag.
        RideOverlayTest.acceptAs("session-7", 301);
        // Together with deliver's own 5 s, this makes a 7 s gap since the previous fix.
        advance(2000);
        deliver(fix(-23.5510, -46.6340, 10f));
        assertEquals("7", pings().get(1).params.get("driver_id"));
        assertTrue(DriverOverlayPlugin.hasActiveRide(app));

        // The ping reply turns the app offline, but the active ride keeps the service running with
        // the ride text.
        driver.online = false;
        advance(2000);
        deliver(fix(-23.5520, -46.6350, 10f));
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertTrue(DriverLocationService.isRunning());
        assertEquals("Corrida em andamento • Localização ativa", trackingText());
    }

    @Test
    public void mockStaleInaccurateAndTooSoonFixesAreNotSent() throws Exception {
        // The clock is moved on 30 s, so the stale fix's stamp, 26 s back, is still a positive
        // elapsed time.
        advance(30000);
        Location mock = fix(-23.55, -46.63, 10f);
        mock.setMock(true);
        deliver(mock);
        Location stale = fix(-23.55, -46.63, 10f);
        // Dated 26 s back; deliver shifts clock and stamp alike, so the fix arrives 26 s old.
        stale.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 26_000_000_000L);
        deliver(stale);
        // Accuracy of 151 m is dropped, and so is a fix next to (0,0).
        deliver(fix(-23.55, -46.63, 151f));
        deliver(fix(0.00001, 0.00001, 10f));
        assertEquals(0, pings().size());

        // Three valid fixes 5 s apart give only two pings, so a 5 s gap after a sent ping is too
        // short.
        deliver(fix(-23.55, -46.63, 10f));
        deliver(fix(-23.56, -46.64, 10f));
        assertEquals(1, pings().size());
        deliver(fix(-23.57, -46.65, 10f));
        assertEquals(2, pings().size());
    }

    @Test
    public void unauthorizedPingPausesTrackingAndStopsTheService() throws Exception {
        // After backend.reset the ping is answered with 401, as asserted below. That pauses
        // tracking for auth and stops the service.
        backend.reset();
        deliver(fix(-23.55, -46.63, 10f));
        assertEquals(401, pings().get(0).status);
        assertTrue(DriverLocationController.isAuthPaused());
        assertFalse(DriverLocationService.isRunning());
    }

    @Test
    public void trackingStartsOnlyFromTheForeground() throws Exception {
        // Offline and backgrounded: nothing keeps tracking running.
        driver.online = false;
        activity.pause().stop();
        AppHost.settle();
        assertFalse(DriverLocationService.isRunning());

        backend.addAvailableRide(302);
        RideOverlayTest.acceptAs("session-7", 302);
        // A ride turning active while in the background does not start the service. The controller
        // only sets the pending flag, and start plus resume then starts tracking with the ride
        // text.
        DriverOverlayPlugin.setActiveRide(app, true);
        DriverLocationController.onActiveRideStateChanged(app, true, null);
        AppHost.settle();
        assertFalse(DriverLocationService.isRunning());
        assertTrue(DriverLocationController.isPendingStartOnForeground());

        activity.start().resume();
        AppHost.settle();
        assertTrue(DriverLocationService.isRunning());
        assertEquals("Corrida em andamento • Localização ativa", trackingText());
    }

    @Test
    public void trackingStopsOnLogout() throws Exception {
        assertTrue(DriverLocationService.isRunning());
        // The session is cleared first, then onLogout; after that a delivered fix produces no
        // ping.
        MainActivity.clearAuthSession(app);
        DriverLocationController.onLogout(app);
        AppHost.settle();
        assertFalse(DriverLocationService.isRunning());
        deliver(fix(-23.55, -46.63, 10f));
        assertEquals(0, pings().size());
    }
}
