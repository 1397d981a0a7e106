/*
 * Feeds FCM data messages straight into ZalleVoFirebaseService.onMessageReceived and checks how
 * each type is routed. A new_ride becomes an overlay ride card when the app is in the background
 * and overlay is allowed, a loud notification without overlay, or a call to the page in the
 * foreground. ride_taken and ride_cancelled close the matching card, and other types get their own
 * channels and notification ids. A new token must be stored and registered. push, overlayCard and
 * text are package-level helpers that other tests reuse.
 */
package app.zallevo.motorista;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zallevo.motorista.standin.BackendStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private BackendStandIn.Driver driver;
    private ActivityController<MainActivity> activity;
    private ZalleVoFirebaseService fcm;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        driver = AppHost.logInDriver(backend, true);
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        // The service is created once and then receives every push in the test directly.
        fcm = Robolectric.buildService(ZalleVoFirebaseService.class).create().get();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** Firebase's part: delivers a data message to the app's messaging service. */
    static void push(ZalleVoFirebaseService fcm, String... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        // Arguments alternate key, value; an odd count throws when keyValues[i + 1] runs past the
        // end.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(bundle));
        AppHost.settle();
    }

    /**
     * Returns null when no ride card window is attached.
     */
    static View overlayCard() {
        return AppHost.window(R.id.overlayRootLayout);
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private void sendToBackground() {
        activity.pause().stop();
    }

    @Test
    public void newRideInBackgroundOpensTheFilledRideCard() throws Exception {
        // The ride is first put on the backend's list; showing the card makes exactly one
        // get_available_rides request to rides.example, as asserted at the end.
        backend.addAvailableRide(101);
        sendToBackground();
        push(fcm, "type", "new_ride", "ride_id", "101", "price", "25,00", "category", "ZalleVo Comfort",
                "distance", "3,2", "payment_method", "cash", "origin", "Av. Brasil, 100", "destination", "Rua XV, 5",
                "stops_json", "[{\"address\":\"Rua A, 1\"},{\"address\":\"Rua B, 2\"}]");

        View card = overlayCard();
        assertNotNull(card);
        // Fields are formatted from the push: "R$ " before the price and " km" after the distance,
        // cash becomes "💵 Dinheiro", and two stops_json entries give "2 PARADAS" and two rows.
        assertEquals("R$ 25,00", text(card, R.id.tvPrice));
        assertEquals("ZalleVo Comfort", text(card, R.id.tvCategory));
        assertEquals("3,2 km", text(card, R.id.tvDistance));
        assertEquals("💵 Dinheiro", text(card, R.id.tvPaymentMethod));
        assertEquals("Av. Brasil, 100", text(card, R.id.tvOrigin));
        assertEquals("Rua XV, 5", text(card, R.id.tvDestination));
        assertEquals("2 PARADAS", text(card, R.id.tvStopsBadge));
        assertEquals(2, ((LinearLayout) card.findViewById(R.id.llStopsContainer)).getChildCount());
        // The card also comes with a notification under the ride id on the visible-overlay
        // channel.
        assertEquals(ZalleVoFirebaseService.CHANNEL_OVERLAY_VISIBLE, notification(101).getChannelId());
        assertEquals(1, backend.requests("get_available_rides").stream().filter(r -> r.host.equals("rides.example")).count());
    }

    @Test
    public void newRideWithoutOverlayPermissionPostsTheLoudNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        sendToBackground();
        push(fcm, "type", "new_ride", "ride_id", "102", "title", "Nova corrida", "body", "Embarque: Centro");

        assertNull(overlayCard());
        assertEquals(ZalleVoFirebaseService.CHANNEL_NEW_RIDES, notification(102).getChannelId());
    }

    @Test
    public void newRideInForegroundGoesToThePage() throws Exception {
        // With the activity still resumed, no card is drawn, and the offer reaches the page as
        // JSON with ride_id as a string.
        push(fcm, "type", "new_ride", "ride_id", "103");

        assertNull(overlayCard());
        String js = shadowOf(activity.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.onFcmNewRideOffer(") && js.contains("\"ride_id\":\"103\""));
    }

    @Test
    public void rideTakenClosesThatRidesCardAndNotification() throws Exception {
        backend.addAvailableRide(104);
        sendToBackground();
        push(fcm, "type", "new_ride", "ride_id", "104");
        assertNotNull(overlayCard());

        // ride_taken for some other ride leaves the card alone; only the matching id removes the
        // card and that ride's notification.
        push(fcm, "type", "ride_taken", "ride_id", "999");
        assertNotNull(overlayCard());
        push(fcm, "type", "ride_taken", "ride_id", "104");
        assertNull(overlayCard());
        assertNull(notification(104));
    }

    @Test
    public void rideCancelledClosesTheCardAndNotifies() throws Exception {
        backend.addAvailableRide(105);
        sendToBackground();
        push(fcm, "type", "new_ride", "ride_id", "105");
        // The cancel closes the card and leaves exactly one notification, on the ride-updates
        // channel, so the ride's own notification is gone.
        push(fcm, "type", "ride_cancelled", "ride_id", "105", "title", "Corrida cancelada", "body", "O passageiro cancelou.");

        assertNull(overlayCard());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(ZalleVoFirebaseService.CHANNEL_RIDE_UPDATES,
                shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void otherMessagesGetTheirChannelAndNotificationId() throws Exception {
        push(fcm, "type", "chat", "conversation_id", "conv-9", "title", "Passageiro", "body", "Olá");
        // Chat id: absolute hash, low 20 bits kept, then bit 20 set, so the id always falls in
        // 0x100000 to 0x1FFFFF (1048576 to 2097151), clear of small ride ids such as 77.
        int chatId = (Math.abs("conv-9".hashCode()) & 0x000FFFFF) | 0x00100000;
        assertEquals(ZalleVoFirebaseService.CHANNEL_CHAT, notification(chatId).getChannelId());

        push(fcm, "type", "carpool_booking", "booking_id", "55", "title", "Reserva", "body", "Nova reserva");
        // A ride_update is posted under its ride id 77 on the new-rides channel, even with an
        // empty body.
        push(fcm, "type", "ride_update", "ride_id", "77", "title", "Nova corrida próxima", "body", "");
        push(fcm, "title", "Aviso", "body", "Atualização do app");

        assertNotNull(notification(77));
        assertEquals(ZalleVoFirebaseService.CHANNEL_NEW_RIDES, notification(77).getChannelId());
        // The carpool booking and the untyped message together put one notification on each of the
        // carpool and ride-updates channels.
        long carpool = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> ZalleVoFirebaseService.CHANNEL_CARPOOL.equals(n.getChannelId())).count();
        long updates = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> ZalleVoFirebaseService.CHANNEL_RIDE_UPDATES.equals(n.getChannelId())).count();
        assertEquals(1, carpool);
        assertEquals(1, updates);
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        // onNewToken must save the token in zallevo_fcm_prefs and register it for the logged-in
        // driver once settled.
        fcm.onNewToken("fcm-new-token-abcdefghijklmnop");
        AppHost.settle();

        assertEquals("fcm-new-token-abcdefghijklmnop",
                app.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE).getString("fcm_token", null));
        assertEquals("fcm-new-token-abcdefghijklmnop", driver.fcmToken);
    }
}
