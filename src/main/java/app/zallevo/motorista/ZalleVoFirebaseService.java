/*
 * Receives push messages for the driver app and turns each into overlay actions, web-page
 * callbacks or system notifications. onMessageReceived fills in title, body, target URL, type and
 * ride id, letting the notification block win over data fields, then branches on the type.
 * Invalidated or taken rides only close the matching overlay and cancel the notification.
 * Cancellations also do that, then tell the web page and post an alert. A new ride wakes the
 * screen and goes to the web page when the app is in the foreground; otherwise it starts
 * DriverOverlayService with a silent companion notification, or falls back to a sounding alert.
 * Ride notifications use the ride id as their notification id, so later messages for that ride can
 * cancel them by id. onNewToken stores each refreshed token and hands it to MainActivity for
 * syncing.
 */
package app.zallevo.motorista;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs as the app's messaging service. It keeps no instance state; it shares state with
 * MainActivity and DriverOverlayService only through their static members.
 */
public class ZalleVoFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "ZalleVoDriverFCM";

    // Canais de notificação separados por categoria para configuração dedicada no Android 8+
    public static final String CHANNEL_NEW_RIDES = "driver_new_rides_v2";
    /**
     * Once a channel exists, Android keeps its sound and vibration and only lets the app update
     * name and description, so changing these settings takes a different channel id.
     */
    public static final String CHANNEL_OVERLAY_VISIBLE = "driver_overlay_dispatch_v2";
    public static final String CHANNEL_RIDE_UPDATES = "driver_ride_updates";
    public static final String CHANNEL_CARPOOL = "driver_carpool_bookings";
    public static final String CHANNEL_CHAT = "driver_chat";

    /**
     * Called before every notification is built and also usable from other classes. Re-creating a
     * channel with an existing id leaves its user-facing settings untouched, so repeated calls are
     * cheap. Below Android 8 there are no channels, so it returns at once.
     */
    public static void ensureNotificationChannels(Context ctx) {
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Context appCtx = ctx.getApplicationContext();
            NotificationManager nm = appCtx.getSystemService(NotificationManager.class);
            if (nm == null) return;

            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Uri callUri = null;
            try {
                // Uri.parse does not check that the resource exists. The catch only covers
                // failures while building the string, which leave callUri null and select the
                // default sound below.
                callUri = Uri.parse("android.resource://" + appCtx.getPackageName() + "/" + R.raw.toque_zallevo_motorista);
            } catch (Throwable ignored) {}

            AudioAttributes attrsNotif = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

            // The ringtone usage is applied only with the custom call sound. The default
            // notification sound keeps the plain notification usage.
            AudioAttributes attrsRing = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

            // Canal crítico de chamadas de nova corrida (Urgente, com som de chamada long)
            NotificationChannel callChannel = new NotificationChannel(CHANNEL_NEW_RIDES, "Novas Corridas Solicitadas", NotificationManager.IMPORTANCE_HIGH);
            callChannel.setDescription("Alertas sonoros e visuais de novas chamadas e corridas disponíveis na região");
            callChannel.enableVibration(true);
            // Starts at once, then three 500 ms pulses with 200 ms pauses between them, about 1.9
            // s in all.
            callChannel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
            if (callUri != null) {
                callChannel.setSound(callUri, attrsRing);
            } else {
                callChannel.setSound(defaultUri, attrsNotif);
            }
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(callChannel);

            // Canal silencioso exibido enquanto o overlay de corrida está ativo
            NotificationChannel overlayChannel = new NotificationChannel(CHANNEL_OVERLAY_VISIBLE, "Chamada Flutuante Ativa", NotificationManager.IMPORTANCE_HIGH);
            overlayChannel.setDescription("Notificação visível exibida enquanto a janela flutuante de corrida está ativa");
            // The channel stays at high importance so the companion notification is shown
            // prominently, but it never plays sound or vibrates.
            overlayChannel.setSound(null, null);
            overlayChannel.enableVibration(false);
            overlayChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(overlayChannel);

            // Canal de alertas rotineiros e cancelamentos
            NotificationChannel rideUpdates = new NotificationChannel(CHANNEL_RIDE_UPDATES, "Atualizações e Cancelamentos", NotificationManager.IMPORTANCE_HIGH);
            rideUpdates.setDescription("Notificações de cancelamento e alterações de corridas urbanas");
            rideUpdates.enableVibration(true);
            // Shorter pattern of two 300 ms pulses with a 150 ms gap, 750 ms in all. The carpool
            // channel reuses it.
            rideUpdates.setVibrationPattern(new long[]{0, 300, 150, 300});
            rideUpdates.setSound(defaultUri, attrsNotif);
            nm.createNotificationChannel(rideUpdates);

            // Canal de reservas de caronas (juntamente com pedidos de reservas)
            NotificationChannel cpBookings = new NotificationChannel(CHANNEL_CARPOOL, "Caronas e Reservas", NotificationManager.IMPORTANCE_HIGH);
            cpBookings.setDescription("Solicitações de reserva, confirmações e cancelamentos de caronas");
            cpBookings.enableVibration(true);
            cpBookings.setVibrationPattern(new long[]{0, 300, 150, 300});
            cpBookings.setSound(defaultUri, attrsNotif);
            cpBookings.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(cpBookings);

            // Canal de mensagens (chat)
            NotificationChannel chatChannel = new NotificationChannel(CHANNEL_CHAT, "Mensagens do Chat", NotificationManager.IMPORTANCE_HIGH);
            chatChannel.setDescription("Mensagens de corridas urbanas e de caronas recebidas de passageiros");
            chatChannel.enableVibration(true);
            chatChannel.setSound(defaultUri, attrsNotif);
            nm.createNotificationChannel(chatChannel);
        } catch (Throwable t) {
            // Any failure while creating channels is only logged, so message handling continues
            // either way.
            Log.w(TAG, "Aviso ao garantir canais de notificação: " + t.getMessage());
        }
    }

    /**
     * Used only for logging. Any value other than the two known priorities is shown as UNKNOWN,
     * with the raw number printed next to it by the caller.
     */
    private static String priorityLabel(int priority) {
        if (priority == RemoteMessage.PRIORITY_HIGH) return "HIGH";
        if (priority == RemoteMessage.PRIORITY_NORMAL) return "NORMAL";
        return "UNKNOWN";
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Saves the token and removes last_synced_session_key in a single apply, so the stored
        // sync marker does not remain next to a replaced token.
        getSharedPreferences("zallevo_fcm_prefs", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .remove("last_synced_session_key")
            .apply();
        // Only a masked form of the token is written to the log.
        Log.i(TAG, "Novo token FCM gerado (ZalleVo Motorista): " + maskToken(token));
        MainActivity.syncFcmTokenStatic(getApplicationContext(), token, true, null);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        // Channels are ensured before any branch, because several paths end by posting a
        // notification.
        ensureNotificationChannels(this);

        String title = null;
        String body = null;
        // Title and body from the notification block take precedence; data fields fill them in
        // only when they are null.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        String targetUrl = null;
        String type = "ride_update";
        Map<String, String> data = message.getData();
        if (data != null && !data.isEmpty()) {
            if (title == null && data.containsKey("title")) title = data.get("title");
            if (body == null && data.containsKey("body")) body = data.get("body");
            // The target URL is taken from the first key present, in the order target_url, url,
            // click_url.
            if (data.containsKey("target_url")) targetUrl = data.get("target_url");
            else if (data.containsKey("url")) targetUrl = data.get("url");
            else if (data.containsKey("click_url")) targetUrl = data.get("click_url");
            if (data.containsKey("type")) type = data.get("type");
        }

        // A blank title falls back to the app name; a missing body becomes an empty string, so the
        // builders never receive null text from here.
        if (title == null || title.trim().isEmpty()) title = "ZalleVo Motorista";
        if (body == null) body = "";

        // Zero means missing or unreadable. Every later ride check tests for a value above zero.
        int extractedRideId = parseIntFromData(data, "ride_id");
        // The type is trimmed and lower-cased with a fixed locale, so " NEW_RIDE" becomes
        // "new_ride" on any device. The null check covers a "type" key that maps to null.
        type = type != null ? type.trim().toLowerCase(Locale.US) : "ride_update";

        int originalPriority = message.getOriginalPriority();
        int effectivePriority = message.getPriority();
        // The foreground flag is read once, so every branch below acts on the same snapshot.
        boolean appIsForeground = MainActivity.isAppInForeground;
        Log.i(TAG, "[FCM_MSG] type=" + type
            + ", ride_id=" + extractedRideId
            + ", originalPriority=" + priorityLabel(originalPriority) + "(" + originalPriority + ")"
            + ", effectivePriority=" + priorityLabel(effectivePriority) + "(" + effectivePriority + ")"
            + ", appInForeground=" + appIsForeground);

        // Logs when a message sent as high priority arrived at a lower effective priority.
        if (originalPriority == RemoteMessage.PRIORITY_HIGH && effectivePriority != RemoteMessage.PRIORITY_HIGH) {
            Log.w(TAG, "[FCM_DEPRIORITIZED] Mensagem FCM HIGH foi rebaixada pelo sistema para " + priorityLabel(effectivePriority));
        }

        // Cancelamento imediato ou invalidação de corridas (Tratado mesmo em Foreground)
        if ("ride_offer_invalidated".equals(type) || "ride_taken".equals(type)) {
            if (extractedRideId > 0) {
                if (DriverOverlayService.isOverlayShowing() && DriverOverlayService.getActiveRideId() == extractedRideId) {
                    Log.i(TAG, "Corrida #" + extractedRideId + " invalidada/atendida por outro parceiro. Encerrando overlay ativo.");
                    DriverOverlayService.dismissActiveOverlay(this, extractedRideId);
                }
                // Removes a notification posted under this ride id, which is the id used for
                // new-ride alerts on both the overlay and the conventional path.
                cancelNotificationById(extractedRideId);
            }
            return;
        }

        // Cancelamento comum da corrida
        if ("ride_cancelled".equals(type) || "ride_canceled".equals(type)) {
            if (extractedRideId > 0) {
                if (DriverOverlayService.isOverlayShowing() && DriverOverlayService.getActiveRideId() == extractedRideId) {
                    DriverOverlayService.dismissActiveOverlay(this, extractedRideId);
                }
                // The ride's call notification (id == ride_id) is cleared, as for ride_taken.
                cancelNotificationById(extractedRideId);
            }
            notifyWebViewForegroundEvent(data, type);
            // The alert for the cancellation usually lands on the ride-updates channel with a
            // time-based id, so it does not replace or reuse the ride's own notification slot.
            showNotification(title, body, targetUrl, type, extractedRideId, data);
            return;
        }

        // Nova Corrida Solicitada
        if ("new_ride".equals(type)) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // Turns the screen on for a new call whether or not the app is in the
                    // foreground. The 15000 ms timeout releases the lock on its own, and
                    // ON_AFTER_RELEASE keeps the screen lit a little longer after that.
                    PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "ZalleVo:DriverCallWakeLock"
                    );
                    wl.acquire(15000);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Falha ao adquirir WakeLock: " + t.getMessage());
            }

            // In the foreground the offer goes to the web page, and control still falls through to
            // the conventional notification at the end.
            if (appIsForeground) {
                Log.i(TAG, "Aplicativo aberto em primeiro plano. Notificando interface web.");
                Bridge bridge = MainActivity.getAppBridge();
                if (bridge != null && bridge.getWebView() != null) {
                    // The data map becomes a JSON object literal placed directly in the script.
                    // The script calls the page handler only if it is defined.
                    String json = new JSONObject(data != null ? data : new HashMap<String, String>()).toString();
                    // Messaging callbacks run off the main thread, so the script is posted to the
                    // WebView's own thread before it is evaluated.
                    bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
                        "if (typeof window.onFcmNewRideOffer === 'function') { " +
                        "window.onFcmNewRideOffer(" + json + "); }",
                        null
                    ));
                }
            } else {
                // Overlay permission is checked only in the background, because the foreground
                // path never uses the overlay.
                boolean hasOverlayPermission = Settings.canDrawOverlays(this);
                if (hasOverlayPermission) {
                    Log.i(TAG, "Disparando Janela Flutuante (Overlay Nativo) para a corrida #" + extractedRideId + "...");
                    boolean started = triggerRideOverlay(data, title, body, targetUrl);
                    if (started) {
                        // This is the only new-ride path that returns without a sounding
                        // notification; the overlay plus a silent notification replace it.
                        showVisibleBackgroundRideNotification(extractedRideId, title, body, targetUrl);
                        return;
                    } else {
                        Log.w(TAG, "Falha ao iniciar DriverOverlayService em segundo plano. Acionando notificação alternativa de alta importância com som.");
                    }
                } else {
                    Log.i(TAG, "Overlay não autorizado pelo motorista. Utilizando notificação convencional de alta importância com som.");
                }
            }
        } else if (appIsForeground) {
            // Other types reach the web page only while the app is in the foreground; the
            // notification below is posted in either case.
            notifyWebViewForegroundEvent(data, type);
        }

        // Reached by a new ride in the foreground, a new ride whose overlay was not allowed or
        // failed to start, and every type not handled above.
        showNotification(title, body, targetUrl, type, extractedRideId, data);
    }

    /**
     * Sends every non-new-ride event to the page through a separate handler. The payload copies
     * the data and overwrites "type" with the normalised value. Failures are swallowed so they
     * cannot stop the notification that follows.
     */
    private void notifyWebViewForegroundEvent(Map<String, String> data, String type) {
        try {
            Bridge bridge = MainActivity.getAppBridge();
            if (bridge != null && bridge.getWebView() != null) {
                Map<String, Object> payload = new HashMap<>(data != null ? data : new HashMap<>());
                payload.put("type", type);
                String json = new JSONObject(payload).toString();
                bridge.getWebView().post(() -> {
                    bridge.getWebView().evaluateJavascript(
                        "if (typeof window.onZalleVoPushNotification === 'function') { " +
                        "window.onZalleVoPushNotification(" + json + "); }",
                        null
                    );
                });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns 0 for a missing key, a null value, non-numeric text or a number beyond int range,
     * for example "abc" or "99999999999"; " 42 " gives 42. A negative value such as "-5" is
     * returned as is, and callers treat it like a missing id through their > 0 checks.
     */
    private int parseIntFromData(Map<String, String> data, String key) {
        if (data == null || !data.containsKey(key)) return 0;
        String val = data.get(key);
        if (val == null) return 0;
        try {
            return Integer.parseInt(val.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ids of zero or below are ignored, so a message without a ride id never cancels anything.
     */
    private void cancelNotificationById(int rideId) {
        if (rideId <= 0) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(rideId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when the service was started or when the same ride is already on screen. The
     * caller then re-posts the companion notification under the same id, which replaces it. False
     * sends the caller to the sounding fallback.
     */
    private boolean triggerRideOverlay(Map<String, String> data, String title, String body, String targetUrl) {
        try {
            int rideId = parseIntFromData(data, "ride_id");
            if (rideId <= 0) {
                Log.w(TAG, "Payload new_ride sem ride_id válido. Acionando fallback de notificação.");
                return false;
            }
            if (DriverOverlayService.isOverlayShowing() && DriverOverlayService.getActiveRideId() == rideId) {
                Log.d(TAG, "Overlay da corrida #" + rideId + " já está ativo na tela. Ignorando evento duplicado.");
                return true;
            }

            Intent overlayIntent = new Intent(this, DriverOverlayService.class);
            overlayIntent.setAction(DriverOverlayService.ACTION_SHOW_RIDE);
            overlayIntent.putExtra("is_demo", false);

            if (data != null) {
                // Payload values are forwarded as raw strings, including ride_id; only the keys
                // present in the data are copied.
                if (data.containsKey("ride_id")) overlayIntent.putExtra("ride_id", data.get("ride_id"));
                if (data.containsKey("price")) overlayIntent.putExtra("price", data.get("price"));
                if (data.containsKey("category")) overlayIntent.putExtra("category", data.get("category"));
                if (data.containsKey("distance")) overlayIntent.putExtra("distance", data.get("distance"));
                if (data.containsKey("origin")) overlayIntent.putExtra("origin", data.get("origin"));
                if (data.containsKey("destination")) overlayIntent.putExtra("destination", data.get("destination"));
                if (data.containsKey("stops_json")) overlayIntent.putExtra("stops_json", data.get("stops_json"));
                if (data.containsKey("payment_method")) overlayIntent.putExtra("payment_method", data.get("payment_method"));
                if (data.containsKey("timestamp")) overlayIntent.putExtra("timestamp", data.get("timestamp"));
            }
            if (title != null) overlayIntent.putExtra("title", title);
            if (body != null) overlayIntent.putExtra("body", body);
            if (targetUrl != null) overlayIntent.putExtra("target_url", targetUrl);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the service is started as a foreground service, which then has to
                // call startForeground itself within the platform's time limit. Any exception from
                // starting it, such as a background-start restriction, is caught below and
                // reported as false.
                ContextCompat.startForegroundService(this, overlayIntent);
            } else {
                startService(overlayIntent);
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Erro ao disparar serviço do overlay flutuante (" + t.getClass().getSimpleName() + "): " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Posts on the silent overlay channel so the ride stays visible in the shade and on the lock
     * screen while the overlay is open. Using the ride id as notification id lets invalidation and
     * cancellation remove it.
     */
    private void showVisibleBackgroundRideNotification(int rideId, String title, String body, String targetUrl) {
        try {
            ensureNotificationChannels(this);
            Intent notifIntent = new Intent(this, MainActivity.class);
            notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A target URL is attached only when MainActivity accepts it as an internal driver
            // URL; otherwise the activity opens without one.
            if (targetUrl != null && MainActivity.isAuthorizedInternalDriverUrl(targetUrl)) {
                notifIntent.putExtra("target_url", targetUrl);
            }
            notifIntent.putExtra("push_type", "new_ride");
            if (rideId > 0) notifIntent.putExtra("ride_id", String.valueOf(rideId));

            // The notification id is also the PendingIntent request code, so each ride gets its
            // own intent, and FLAG_UPDATE_CURRENT refreshes the extras when the same ride is
            // posted again. The time fallback keeps the low 24 bits of the clock, from 0 to
            // 16777215.
            int notifId = rideId > 0 ? rideId : (int) (System.currentTimeMillis() & 0xFFFFFF);
            PendingIntent pi = PendingIntent.getActivity(
                this, notifId, notifIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            int smallIcon = resolveNotificationIcon();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_OVERLAY_VISIBLE)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(notifId, builder.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "Aviso ao exibir notificação visível complementar: " + t.getMessage());
        }
    }

    /**
     * Checks run in order and the first match wins, on lower-cased text. Type "carpool_chat" goes
     * to chat before the carpool test is reached; type "ride_update" with the title "Nova corrida
     * disponível" goes to new rides because of the title.
     */
    private String resolveChannelForNotification(String type, String title, String body) {
        String tLower = title != null ? title.toLowerCase(Locale.US) : "";
        String bLower = body != null ? body.toLowerCase(Locale.US) : "";

        // The keywords are matched in Portuguese, so title or body wording alone can pick the loud
        // call channel.
        if ("new_ride".equals(type) || tLower.contains("nova corrida") || bLower.contains("nova corrida")) {
            return CHANNEL_NEW_RIDES;
        }
        if ("chat".equals(type) || "ride_chat".equals(type) || "urban_chat".equals(type) ||
            "carpool_chat".equals(type) || "carona_chat".equals(type) || "message".equals(type) ||
            type.contains("chat") || tLower.contains("mensagem")) {
            return CHANNEL_CHAT;
        }
        if (type.contains("carpool") || type.contains("carona") || type.contains("booking") || type.contains("reserv") ||
            tLower.contains("carona") || tLower.contains("reserva")) {
            return CHANNEL_CARPOOL;
        }
        return CHANNEL_RIDE_UPDATES;
    }

    private void showNotification(String title, String body, String targetUrl, String type, int extractedRideId, Map<String, String> data) {
        try {
            ensureNotificationChannels(this);
            String channelId = resolveChannelForNotification(type, title, body);

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (targetUrl != null && MainActivity.isAuthorizedInternalDriverUrl(targetUrl)) {
                intent.putExtra("target_url", targetUrl);
            }
            intent.putExtra("push_type", type);
            if (data != null) {
                if (data.containsKey("ride_id")) intent.putExtra("ride_id", data.get("ride_id"));
                if (data.containsKey("carpool_id")) intent.putExtra("carpool_id", data.get("carpool_id"));
                if (data.containsKey("carona_id")) intent.putExtra("carona_id", data.get("carona_id"));
                if (data.containsKey("booking_id")) intent.putExtra("booking_id", data.get("booking_id"));
                if (data.containsKey("conversation_id")) intent.putExtra("conversation_id", data.get("conversation_id"));
                if (data.containsKey("chat_id")) intent.putExtra("chat_id", data.get("chat_id"));
                if (data.containsKey("thread_id")) intent.putExtra("thread_id", data.get("thread_id"));
                if (data.containsKey("sender_id")) intent.putExtra("sender_id", data.get("sender_id"));
            }

            int notificationId;
            // New-ride alerts with a ride id reuse the ride id, matching the id cancelled on
            // invalidation.
            if (extractedRideId > 0 && CHANNEL_NEW_RIDES.equals(channelId)) {
                notificationId = extractedRideId;
            } else if (CHANNEL_CHAT.equals(channelId) && data != null) {
                // For chat, the first present key in the order conversation, chat, booking,
                // carpool, carona names the thread, so later messages in one thread replace its
                // notification.
                String threadId = data.get("conversation_id");
                if (threadId == null) threadId = data.get("chat_id");
                if (threadId == null) threadId = data.get("booking_id");
                if (threadId == null) threadId = data.get("carpool_id");
                if (threadId == null) threadId = data.get("carona_id");
                if (threadId != null && !threadId.trim().isEmpty()) {
                    // The hash is masked to 20 bits and bit 20 is set, giving ids from 1048576 to
                    // 2097151. For a hash of -7: abs gives 7, the mask keeps 7, and the OR gives
                    // 1048583. Even when abs of Integer.MIN_VALUE stays negative, the mask makes
                    // the result 0 and the OR gives 1048576.
                    notificationId = Math.abs(threadId.trim().hashCode()) & 0x000FFFFF;
                    notificationId |= 0x00100000;
                } else {
                    notificationId = (int) (System.currentTimeMillis() & 0xFFFFFF);
                }
            } else {
                // Other notifications get a time-based id, so each one usually takes a separate
                // slot instead of replacing an earlier one.
                notificationId = (int) (System.currentTimeMillis() & 0xFFFFFF);
            }

            PendingIntent pi = PendingIntent.getActivity(
                this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            int smallIcon = resolveNotificationIcon();
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The builder's sound and vibration apply only below Android 8; from Android 8 the
            // channel's own settings are used instead.
            if (CHANNEL_NEW_RIDES.equals(channelId)) {
                try {
                    soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.toque_zallevo_motorista);
                } catch (Throwable ignored) {}
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setVibrate(CHANNEL_NEW_RIDES.equals(channelId) ? new long[]{0, 500, 200, 500, 200, 500} : new long[]{0, 300, 150, 300})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(notificationId, builder.build());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Erro ao exibir notificação convencional: " + t.getMessage(), t);
        }
    }

    /**
     * Falls back from the status-bar icon resource to the app's launcher icon, then to a system
     * info icon, so the builder always receives a non-zero icon id.
     */
    private int resolveNotificationIcon() {
        int smallIcon = R.drawable.ic_stat_notification;
        if (smallIcon == 0) {
            ApplicationInfo ai = getApplicationInfo();
            int appIcon = ai.icon;
            if (appIcon != 0) {
                smallIcon = appIcon;
            } else {
                smallIcon = android.R.drawable.ic_dialog_info;
            }
        }
        return smallIcon;
    }

    /**
     * Tokens of 16 characters or fewer are replaced entirely, so the 8-character prefix and suffix
     * never overlap. A 163-character token gives its first 8 characters, "...", its last 8
     * characters and " (163 chars)".
     */
    public static String maskToken(String token) {
        if (token == null || token.length() <= 16) return "[token_curto]";
        String prefix = token.substring(0, 8);
        String suffix = token.substring(token.length() - 8);
        return prefix + "..." + suffix + " (" + token.length() + " chars)";
    }
}
