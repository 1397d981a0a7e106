/*
 * Tests the static FCM token sync against BackendStandIn. setUp starts the backend and stores a
 * device token in zallevo_fcm_prefs. Each test sets up a session or none, runs syncFcmTokenStatic
 * and blocks on its completion callback. It then checks what the sync recorded in the same prefs
 * (HTTP code, endpoint, status) and the register_fcm_token requests the backend received.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.zallevo.motorista.standin.BackendStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenRegistrationTest {
    private BackendStandIn backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        context = RuntimeEnvironment.getApplication();
        // The sync reads the token from this key, and the same value is then expected on the
        // backend's driver record.
        context.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "fcm-device-token-0123456789").apply();
    }

    /**
     * Runs one sync and waits for its done callback, then returns the prefs so the caller reads
     * what that sync wrote.
     */
    private SharedPreferences syncAndWait() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MainActivity.syncFcmTokenStatic(context, null, false, done::countDown);
        // A false here means the callback never ran within 20 seconds, so the sync hung or skipped
        // its completion.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return context.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void withSessionCookieTheTokenIsRegistered() throws Exception {
        BackendStandIn.Driver driver = AppHost.logInDriver(backend, true);

        SharedPreferences prefs = syncAndWait();

        assertEquals("fcm-device-token-0123456789", driver.fcmToken);
        assertEquals(200, prefs.getInt("fcm_sync_http_code", 0));
        assertEquals(MainActivity.PRIMARY_API_URL, prefs.getString("fcm_sync_endpoint", null));

        // A second sync after a 200 still leaves one request in total, so a token already
        // registered is not sent again.
        syncAndWait();
        assertEquals(1, backend.requests("register_fcm_token").size());
    }

    @Test
    public void missingAppRouteFallsBackToTheRootUrl() throws Exception {
        BackendStandIn.Driver driver = AppHost.logInDriver(backend, true);
        // With the /app route gone, the sync must reach the root URL, and fcm_sync_endpoint
        // records which base answered.
        backend.removePath("/app/api/auth.php");

        SharedPreferences prefs = syncAndWait();

        assertEquals("fcm-device-token-0123456789", driver.fcmToken);
        assertEquals(200, prefs.getInt("fcm_sync_http_code", 0));
        assertEquals(MainActivity.FALLBACK_API_URL, prefs.getString("fcm_sync_endpoint", null));
    }

    @Test
    public void unknownSessionIsRecordedAsUnauthenticatedAndTriedAgain() throws Exception {
        AppHost.logIn("expired-session");

        // The 401 is recorded but not treated as done: the next sync sends again, giving two
        // requests.
        assertEquals(401, syncAndWait().getInt("fcm_sync_http_code", 0));
        syncAndWait();
        assertEquals(2, backend.requests("register_fcm_token").size());
    }

    @Test
    public void withoutSessionNothingReachesTheServer() throws Exception {
        SharedPreferences prefs = syncAndWait();

        // Without cookies the sync stops before any network call; requests(null) counts every
        // request, so none of any kind reached the backend.
        assertEquals("Sem Cookies de Sessão", prefs.getString("fcm_sync_status", null));
        assertTrue(backend.requests(null).isEmpty());
    }
}
