/*
 * Tests syncRealOnlineStatusAsync, which asks the backend for the driver's real status and copies
 * it into local state. Each test first sets a local state that contradicts the server, then runs a
 * sync and settles. It then compares the online flag, active ride and auth pause with what the
 * server said. With an unknown or missing session it checks for the offline result instead.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;

import android.app.Application;

import app.zallevo.motorista.standin.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        AppHost.prepareDevice();
    }

    /**
     * The sync runs asynchronously, so AppHost.settle must finish before any state is read.
     */
    private void sync() throws Exception {
        DriverFloatingButtonManager.syncRealOnlineStatusAsync(app);
        AppHost.settle();
    }

    @Test
    public void serverStateBecomesTheAppsState() throws Exception {
        BackendStandIn.Driver driver = AppHost.logInDriver(backend, true);
        backend.addAvailableRide(401);
        RideOverlayTest.acceptAs("session-7", 401);
        // Local offline contradicts the online server driver with an accepted ride; after the sync
        // the server's state wins.
        DriverFloatingButtonManager.setOnline(app, false);

        sync();
        assertTrue(DriverFloatingButtonManager.isOnline(app));
        assertTrue(DriverOverlayPlugin.hasActiveRide(app));
        assertFalse(DriverLocationController.isAuthPaused());

        // The same sync also follows the server back to offline.
        driver.online = false;
        sync();
        assertFalse(DriverFloatingButtonManager.isOnline(app));
    }

    @Test
    public void unknownSessionSetsOfflineAndPausesTracking() throws Exception {
        AppHost.logIn("expired-session");
        DriverFloatingButtonManager.setOnline(app, true);
        DriverOverlayPlugin.setActiveRide(app, true);

        sync();
        // The expired session gets a 401 on get_available_rides, the request this sync sends. That
        // clears both the online and ride flags and pauses tracking.
        assertEquals(401, backend.requests("get_available_rides").get(0).status);
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertFalse(DriverOverlayPlugin.hasActiveRide(app));
        assertTrue(DriverLocationController.isAuthPaused());
    }

    @Test
    public void noSessionSetsOfflineWithoutAsking() throws Exception {
        DriverFloatingButtonManager.setOnline(app, true);

        sync();
        // With no session the sync asks nothing, yet still goes offline and pauses tracking.
        assertTrue(backend.requests(null).isEmpty());
        assertFalse(DriverFloatingButtonManager.isOnline(app));
        assertTrue(DriverLocationController.isAuthPaused());
    }
}
