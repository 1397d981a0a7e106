/*
 * Drives the ride-offer overlay end to end. Each test pushes an FCM data message into
 * ZalleVoFirebaseService and reads the card that appears. It then clicks the card's buttons or
 * lets virtual time pass on the main looper. Finally it checks the backend's recorded accepts,
 * declines and requests along with the app's online, active-ride and notification state. The
 * backend is emptied in setUp, so every test seeds the rides it needs, and a ride never added
 * reads as unavailable. The tests expect the driver logged in by setUp to appear at the backend as
 * id 7.
 */
package app.zallevo.motorista;

import static app.zallevo.motorista.PushMessagesTest.overlayCard;
import static app.zallevo.motorista.PushMessagesTest.push;
import static app.zallevo.motorista.PushMessagesTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.zallevo.motorista.standin.BackendStandIn;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RideOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private BackendStandIn.Driver driver;
    private ZalleVoFirebaseService fcm;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        driver = AppHost.logInDriver(backend, true);
        // Overlay permission is granted for every test; the fallback-notification test revokes it
        // on its own.
        ShadowSettings.setCanDrawOverlays(true);
        // The activity is created and then paused and stopped, so offers arrive while the app is
        // in the background.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        AppHost.settle();
        // Drops the MainActivity launch recorded above, so getNextStartedActivity later returns
        // only what accepting a ride opens.
        shadowOf(app).clearNextStartedActivities();
        fcm = Robolectric.buildService(ZalleVoFirebaseService.class).create().get();
    }

    /**
     * Puts type=new_ride and ride_id ahead of the optional key/value pairs. For example,
     * showRide(211, "payment_method", "PIX") pushes
     * ["type","new_ride","ride_id","211","payment_method","PIX"]. Returns the card on screen after
     * the push, or null when none is shown.
     */
    private View showRide(int rideId, String... extra) throws Exception {
        String[] data = new String[4 + extra.length];
        data[0] = "type";
        data[1] = "new_ride";
        data[2] = "ride_id";
        data[3] = String.valueOf(rideId);
        System.arraycopy(extra, 0, data, 4, extra.length);
        push(fcm, data);
        return overlayCard();
    }

    private void advance(long millis) throws Exception {
        // Runs the main looper's delayed tasks that fall due within the given virtual time, so
        // countdowns and close delays fire without real waiting; settle then lets the work they
        // start finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    @Test
    public void acceptGivesTheRideToThisDriverAndOpensTheApp() throws Exception {
        backend.addAvailableRide(201);
        View card = showRide(201);
        card.findViewById(R.id.btnAccept).performClick();
        AppHost.settle();

        // acceptedBy gives 0 for a ride nobody took, so 7 shows the accept reached the backend
        // under this driver's session.
        assertEquals(7, backend.acceptedBy(201));
        assertTrue(DriverOverlayPlugin.hasActiveRide(app));
        assertTrue(DriverFloatingButtonManager.isOnline(app));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Accepting opens the app on the driver home page, not on a ride-specific URL.
        assertEquals("/app/driver/index.php", open.getStringExtra("target_url"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("✅ Corrida #201 Aceita!",
                shadowOf(nm).getNotification(201).extras.getString("android.title"));
        // The card closes within 1.2 s of the accept, while the accepted-ride notification with id
        // 201 stays posted.
        advance(1200);
        assertNull(overlayCard());
        assertNotNull(shadowOf(nm).getNotification(201));
    }

    @Test
    public void acceptOfARideAlreadyTakenShowsTheServersMessageAndCloses() throws Exception {
        backend.addAvailableRide(202);
        // A second driver whose session the backend knows; only acceptAs uses it.
        backend.addDriver(8, "session-8", true);
        View card = showRide(202);
        // The ride is taken while the card is already showing, so the app's own accept is the one
        // that loses.
        acceptAs("session-8", 202);

        card.findViewById(R.id.btnAccept).performClick();
        AppHost.settle();
        // The card shows the server's failure message behind a warning sign and stays open for a
        // while before closing.
        assertEquals("⚠️ Esta corrida já foi aceita por outro motorista.", text(card, R.id.tvStatusMessage));
        assertEquals(8, backend.acceptedBy(202));
        // By 2.2 s the card is gone and no active ride was set.
        advance(2200);
        assertNull(overlayCard());
        assertFalse(DriverOverlayPlugin.hasActiveRide(app));
    }

    /** A driver's app taking the ride at the backend (without this app's cookies). */
    static void acceptAs(String session, int rideId) throws Exception {
        // The app's cookie handler is set aside so the request authenticates only by the bearer
        // session, not as driver 7; it is put back at the end.
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        HttpURLConnection conn = (HttpURLConnection) new URL("https://rides.example/app/api/driver.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("action=accept_ride&ride_id=" + rideId).getBytes(StandardCharsets.UTF_8));
        }
        // Only the HTTP status is checked here; the reply's success field is not read.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
        CookieHandler.setDefault(appCookies);
    }

    @Test
    public void declineAndCloseSendDeclineRide() throws Exception {
        backend.addAvailableRide(203);
        backend.addAvailableRide(204);
        // The decline button and the close button both send decline_ride. The backend keeps them
        // as {driver id, ride id} pairs in arrival order.
        showRide(203).findViewById(R.id.btnDecline).performClick();
        AppHost.settle();
        assertNull(overlayCard());
        showRide(204).findViewById(R.id.btnCloseOverlay).performClick();
        AppHost.settle();
        assertNull(overlayCard());

        assertEquals(2, backend.declines().size());
        assertArrayEquals(new int[] {7, 203}, backend.declines().get(0));
        assertArrayEquals(new int[] {7, 204}, backend.declines().get(1));
    }

    @Test
    public void expiredTimerDeclinesAutomatically() throws Exception {
        backend.addAvailableRide(205);
        showRide(205);
        // After 14 s the card is still up and nothing was declined; by 15 s it has closed and a
        // decline for ride 205 was sent, so the countdown ends between the two.
        advance(14000);
        assertNotNull(overlayCard());
        assertTrue(backend.declines().isEmpty());
        advance(1000);
        assertNull(overlayCard());
        assertArrayEquals(new int[] {7, 205}, backend.declines().get(0));
    }

    @Test
    public void availabilityCheckClosesARideNoLongerAvailable() throws Exception {
        // Ride 206 is never added, so the card's availability check finds it missing. The card
        // still opens and shows the message, then closes within 1.6 s.
        View card = showRide(206);
        assertEquals("⚠️ Chamado indisponível ou já atendido.", text(card, R.id.tvStatusMessage));
        advance(1600);
        assertNull(overlayCard());
    }

    @Test
    public void availabilityCheckClosesTheCardOfAnOfflineDriver() throws Exception {
        backend.addAvailableRide(207);
        // The backend reports this driver offline. The card is closed before showRide returns, and
        // the app's own online flag follows the backend's.
        driver.online = false;
        showRide(207);
        assertNull(overlayCard());
        assertFalse(DriverFloatingButtonManager.isOnline(app));
    }

    @Test
    public void sameRidePushedTwiceWithin25SecondsOpensOneCard() throws Exception {
        backend.addAvailableRide(208);
        View first = showRide(208);
        // A repeated push of a ride already on screen returns the same card view rather than a
        // second one.
        assertSame(first, showRide(208));
        first.findViewById(R.id.btnDecline).performClick();
        AppHost.settle();

        // After the decline, the same ride pushed again opens no card, and the backend saw only
        // one availability check for it. Requests with the same action to other hosts are left out
        // of the count.
        assertNull(showRide(208));
        assertEquals(1, backend.requests("get_available_rides").stream()
                .filter(r -> r.host.equals("rides.example")).count());
    }

    @Test
    public void paymentMethodLabels() throws Exception {
        String[][] cases = {
                {"saldo_zallevo", "💳 Saldo Carteira"}, {"PIX", "📱 PIX"},
                {"card_machine", "💳 Maquininha"}, {"dinheiro", "💵 Dinheiro"}};
        // Each case uses a fresh ride id, 211 to 214, so the repeat rule checked above cannot
        // suppress a card.
        int rideId = 210;
        for (String[] c : cases) {
            backend.addAvailableRide(++rideId);
            assertEquals(c[1], text(showRide(rideId, "payment_method", c[0]), R.id.tvPaymentMethod));
        }
    }

    @Test
    public void withoutOverlayPermissionTheServicePostsTheFallbackNotification() throws Exception {
        Intent show = new Intent(app, DriverOverlayService.class).setAction(DriverOverlayService.ACTION_SHOW_RIDE)
                .putExtra("ride_id", "220").putExtra("price", "18,00");
        // The permission is revoked only after the intent is built and just before the service
        // starts, so the show request meets a missing permission.
        ShadowSettings.setCanDrawOverlays(false);
        app.startService(show);
        AppHost.settle();

        assertNull(overlayCard());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The fallback notification uses the ride id as its id and channel driver_new_rides_v2,
        // and puts the price string as given into its title.
        assertEquals("driver_new_rides_v2", shadowOf(nm).getNotification(220).getChannelId());
        assertEquals("🚖 Nova Corrida Disponível (R$ 18,00)", shadowOf(nm).getNotification(220).extras.getString("android.title"));
    }
}
