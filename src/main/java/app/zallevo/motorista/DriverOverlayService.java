/*
 * Shows an incoming ride offer as a floating window drawn over other apps, driven by intents that
 * carry the ride fields as extras. onStartCommand first promotes the service to the foreground and
 * checks the draw-over-apps permission. It then filters out invalid, already-shown and recently
 * handled ride ids before calling displayOverlayWindow, which inflates the card, wires the
 * buttons, starts a looping sound with vibration and runs a countdown, while a background thread
 * checks whether the ride is still available. Accept and decline send form POSTs to the driver API
 * on worker threads and post their outcome back to the main thread through a handler. Every close
 * path goes through dismissCurrentOverlay, which stops audio, cancels the timer, removes the view
 * and clears the shared static instance, and is normally followed by stopSelf. The static fields
 * (active instance, recent-ride map, global player) let other code query or close the overlay and
 * keep two alert sounds from overlapping.
 */
package app.zallevo.motorista;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço DriverOverlayService (janela flutuante TYPE_APPLICATION_OVERLAY).
 * 
 * Características:
 * - Promove-se a foreground (shortService no Android 14+) logo em onStartCommand.
 * - Desenha um modal de corrida sobrepondo o sistema e outros apps.
 * - Toca o alerta sonoro em loop via MediaPlayer e vibra o aparelho.
 * - Consome a API driver.php para aceitar ou recusar a corrida.
 * - Fecha-se sozinho em caso de interação ou ao fim do temporizador (15s, ou 30s em demonstração).
 * - Se não for possível promover a foreground ou desenhar a janela, dispara uma notificação alternativa.
 */
public class DriverOverlayService extends Service {
    private static final String TAG = "ZalleVoOverlayService";
    
    // Metadados e Parâmetros da Chamada
    public static final String ACTION_SHOW_RIDE = "app.zallevo.motorista.ACTION_SHOW_RIDE";
    /**
     * Intent action that closes the overlay without showing anything. With a positive ride_id
     * extra it only closes when that id is the one on screen; with no id it closes whatever is
     * shown.
     */
    public static final String ACTION_DISMISS = "app.zallevo.motorista.ACTION_DISMISS";
    /**
     * Single endpoint for every server call: the availability check sends a GET with the action in
     * the query string, while accept and decline send the action as a form field in a POST body.
     */
    private static final String DRIVER_API_URL = "https://rides.example/app/api/driver.php";
    
    /**
     * May arrive either as an int extra or as a numeric string; parseIncomingRideId tries both
     * forms before giving up.
     */
    public static final String EXTRA_RIDE_ID = "ride_id";
    /**
     * Displayed with an R$ prefix added unless the string already starts with it, both in the
     * default title and on the card.
     */
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_CATEGORY = "category";
    /**
     * Gets a km suffix appended on the card unless the text already contains km.
     */
    public static final String EXTRA_DISTANCE = "distance";
    public static final String EXTRA_ORIGIN = "origin";
    public static final String EXTRA_DESTINATION = "destination";
    /**
     * Expected to be a JSON array of objects whose address field labels each stop. Parse errors
     * are swallowed, so malformed JSON adds no stop rows and the ride is still shown.
     */
    public static final String EXTRA_STOPS = "stops_json"; // paradas intermediárias
    /**
     * Free text matched by substring after lower-casing and trimming to choose one of four labels
     * on the card; a missing value is treated as cash.
     */
    public static final String EXTRA_PAYMENT_METHOD = "payment_method";
    
    // Metadados nativos e customizados lidos da notificação push
    public static final String EXTRA_TITLE = "title";
    /**
     * When missing or blank, replaced by the origin address or, failing that, a tap-to-open hint.
     */
    public static final String EXTRA_BODY = "body";
    /**
     * In-app route handed to MainActivity as the target_url extra; defaults to the driver index
     * route when absent or blank.
     */
    public static final String EXTRA_TARGET_URL = "target_url";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    /**
     * Demo intents get a 30 second window with local-only buttons, skip the id and duplicate
     * checks, make no API calls and never post the fallback notification.
     */
    public static final String EXTRA_IS_DEMO = "is_demo";

    // Deduplicação de ride_id - Impede abrir mais de uma vez para a mesma corrida
    private static final java.util.Map<Integer, Long> sRecentlyHandledRides = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Fixed id of the foreground notification; ride, fallback and acceptance notifications are
     * posted under the ride id instead, so they do not replace it.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 9021;

    // Instância do serviço com overlay ativo
    private static volatile DriverOverlayService sActiveInstance = null;
    
    /**
     * Looked up in onCreate and looked up again in displayOverlayWindow if it is still null there.
     */
    private WindowManager mWindowManager;
    /**
     * Set when the layout is inflated and cleared in dismissCurrentOverlay. Several early exits in
     * onStartCommand call stopSelf only when this is null, so a window already on screen keeps the
     * service running.
     */
    private View mOverlayView;
    /**
     * Drives the decision countdown. It is cancelled and nulled on the accept tap and on every
     * dismiss, so a stale onFinish cannot auto-decline or close a newer window.
     */
    private CountDownTimer mCountdownTimer;
    /**
     * Delayed callbacks compare the ride id they captured against this field and do nothing once
     * the overlay was closed (reset to 0) or replaced by another ride.
     */
    private volatile int mCurrentRideId = 0;     // ID da corrida em exibição
    /**
     * Set on the accept tap and cleared when the server refuses or the overlay is dismissed. While
     * set, the timer's onFinish and the availability check leave the window alone so the server's
     * answer decides how it closes.
     */
    private volatile boolean mAcceptInProgress = false; // guarda contra clique múltiplo no botão aceitar
    /**
     * Lets onStartCommand promote to foreground only once per service instance; onDestroy uses it
     * to decide whether stopForeground is needed.
     */
    private boolean mForegroundStarted = false;  // flag de controle do estado de fundo

    /**
     * Main-thread handler used by worker threads to touch views, and for the delayed closes after
     * accept, decline, demo actions and availability results.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    
    // Reproduzir o som oficial via MediaPlayer ligado ao AudioAttributes correto.
    private MediaPlayer mMediaPlayer = null;
    /**
     * Kept as a field so stopOverlayRingtoneLocked can abandon the same audio focus that
     * startOverlayRingtone requested.
     */
    private android.media.AudioManager mAudioManager = null;
    /**
     * Focus request object on API 26 and above; the same object is required to abandon focus and
     * is nulled once that is done.
     */
    private android.media.AudioFocusRequest mAudioFocusRequest = null;

    // Controle global sincronizado de áudio para impedir sobreposição ou vazamentos de som (múltiplos tocando)
    private static final Object AUDIO_LOCK = new Object();
    /**
     * Last player started by any instance, guarded by AUDIO_LOCK. It lets a new start or the
     * static dismiss helper release a sound that the current instance's own field no longer
     * references.
     */
    private static MediaPlayer sGlobalMediaPlayer = null;
    
    // Handler principal estático para marshalling de comandos de parada/limpeza
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null, so the service can only be started with intents, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null; // Serviço não vinculável
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Makes sure the notification channels exist before any notification is built;
        // startForegroundSafe and both notification builders call it again before use.
        ZalleVoFirebaseService.ensureNotificationChannels(this);
    }

    /**
     * Inicia o serviço em modo de primeiro plano (Foreground Service) dentro
     * de um bloco try/catch robusto. No Android 14 (SDK 34) é fornecido
     * o ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE para o tipo shortService.
     * 
     * Captura exceções de ForegroundServiceStartNotAllowedException no Android 12+ e
     * dispara uma notificação alternativa a fim de salvar o aviso de corrida.
     * 
     * @param title Título da notificação de fundo
     * @param body Texto da notificação de fundo
     * @param rideId ID da corrida para rotear o PendingIntent de abertura
     * @param targetUrl Rota de destino dentro do aplicativo WebView
     * @param showNotificationFallback Se true, exibe a notificação alternativa em caso de falha
     * @return true se a promoção a foreground foi bem-sucedida, false caso contrário
     */
    private boolean startForegroundSafe(String title, String body, int rideId, String targetUrl, boolean showNotificationFallback) {
        try {
            ZalleVoFirebaseService.ensureNotificationChannels(this);
            // The foreground notification is built silent, so it never competes with the overlay's
            // own ringtone.
            Notification notification = buildForegroundNotification(title, body, targetUrl);
            
            // On API 34 and above the shortService type has to be passed, which makes the system
            // call onTimeout when the short-service time limit runs out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ requer o tipo correspondente definido em AndroidManifest.xml
                startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            }
            // Only set after startForeground returned normally, so a failed attempt is tried again
            // on the next ride intent.
            mForegroundStarted = true;
            return true;
        } catch (Throwable e) {
            // Any Throwable is caught, including the start-not-allowed exception thrown for
            // background starts on newer Android; the caller then stops without drawing the
            // window.
            Log.e(TAG, "Falha em startForeground (" + e.getClass().getSimpleName() + "): " + e.getMessage(), e);
            // Se iniciado a partir de background, startForeground pode lançar exceção.
            // Para não perder a chamada, disparamos uma notificação alternativa.
            if (showNotificationFallback) {
                // Demo starts pass false, so a demo that cannot enter the foreground shows nothing
                // at all.
                showFallbackNotification(rideId, title, body, targetUrl);
            }
            return false;
        }
    }

    /**
     * Extrai o ride_id do intent, tratando respectivamente Integer ou String.
     */
    private int parseIncomingRideId(Intent intent, boolean isDemo) {
        // getIntExtra returns the default 0 when the extra is missing or was stored as a String,
        // which is why the string form is tried next.
        int id = intent.getIntExtra(EXTRA_RIDE_ID, 0);
        if (id <= 0) {
            String idStr = intent.getStringExtra(EXTRA_RIDE_ID);
            if (idStr != null) {
                try {
                    // Whitespace is trimmed, so " 42 " gives 42. A non-numeric string leaves the
                    // id at 0 and a negative number stays negative; callers treat both as invalid.
                    id = Integer.parseInt(idStr.trim());
                } catch (Exception ignored) {}
            }
        }
        // Only demo intents get a placeholder id, so a demo without ride_id still has a positive
        // id for the delayed-close checks that compare ride ids.
        if (id <= 0 && isDemo) {
            id = 9999; // ID numérico padrão para Demo
        }
        return id;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to show; the service stops unless a window from an
        // earlier start is still open.
        if (intent == null) {
            if (mOverlayView == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Comando de dispensa explícita de qualquer janela flutuante ativa
        if (ACTION_DISMISS.equals(action)) {
            // Example: a dismiss with ride_id missing or 0 closes any overlay; a dismiss for ride
            // 42 while ride 57 is shown does nothing and ride 57 stays on screen.
            int targetRideId = parseIncomingRideId(intent, false);
            if (targetRideId <= 0 || targetRideId == mCurrentRideId) {
                dismissCurrentOverlay("COMANDO_DISMISS_RECEBIDO");
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Extração dados do intent
        boolean isDemo = intent.getBooleanExtra(EXTRA_IS_DEMO, false);
        int rideId = parseIncomingRideId(intent, isDemo);
        String price = intent.getStringExtra(EXTRA_PRICE);
        String category = intent.getStringExtra(EXTRA_CATEGORY);
        String distance = intent.getStringExtra(EXTRA_DISTANCE);
        String origin = intent.getStringExtra(EXTRA_ORIGIN);
        String destination = intent.getStringExtra(EXTRA_DESTINATION);
        String stopsJson = intent.getStringExtra(EXTRA_STOPS);
        String paymentMethod = intent.getStringExtra(EXTRA_PAYMENT_METHOD);

        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        String targetUrl = intent.getStringExtra(EXTRA_TARGET_URL);

        // Textos padrão de segurança
        if (title == null || title.trim().isEmpty()) {
            // Example: price "25,00" gives the suffix " (R$ 25,00)", price "R$ 25,00" is used as
            // is, and a missing or blank price adds no suffix to the title.
            title = "🚖 Nova Corrida Disponível" + (price != null && !price.trim().isEmpty() ? " (" + (price.startsWith("R$") ? price : "R$ " + price) + ")" : "");
        }
        if (body == null || body.trim().isEmpty()) {
            body = "Embarque: " + (origin != null && !origin.trim().isEmpty() ? origin : "Toque para abrir o aplicativo");
        }
        // These defaults feed the foreground notification, the fallback notification and the text
        // passed on to displayOverlayWindow.
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            targetUrl = "/app/driver/index.php";
        }

        // Promover imediatamente a foreground via shortService com try/catch defensivo
        if (!mForegroundStarted) {
            boolean successForeground = startForegroundSafe(title, body, rideId, targetUrl, !isDemo);
            // If promotion failed the window is not drawn; for non-demo rides the fallback
            // notification already posted is the only alert.
            if (!successForeground) {
                if (mOverlayView == null) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }

        // Validar permissão para desenhar (SYSTEM_ALERT_WINDOW)
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "Motivo do fechamento do overlay: [PERMISSAO_REVOGADA] Permissão SYSTEM_ALERT_WINDOW não concedida. Acionando fallback.");
            if (!isDemo) {
                showFallbackNotification(rideId, title, body, targetUrl);
            }
            if (mOverlayView == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Em modo de demonstração local
        if (isDemo) {
            Log.i(TAG, "[MODO_DEMO] Janela flutuante de demonstração iniciada. Duração: 30s.");
            // Closes whatever is on screen first so the new view never stacks on top of an old
            // one; the reason string only appears in the log.
            dismissCurrentOverlay("PREVENCAO_DUPLICIDADE_NOVO_OVERLAY");
            // The floating button is hidden while a ride window is up; dismissCurrentOverlay
            // decides later whether to show it again.
            DriverFloatingButtonManager.hide();
            // These assignments must follow the dismiss above, which has just reset the ride id,
            // the accept flag and the static instance.
            mCurrentRideId = rideId;
            mAcceptInProgress = false;
            sActiveInstance = this;
            
            int demoDuration = 30;
            displayOverlayWindow(rideId, price, category, distance, origin, destination, stopsJson, paymentMethod, demoDuration, true, title, body, targetUrl);
            return START_NOT_STICKY;
        }

        // Reached only by non-demo intents whose id was missing, non-numeric or not positive.
        if (rideId <= 0) {
            Log.w(TAG, "Motivo de descarte no overlay: [ID_INVALIDO] ID de corrida inválido recebido.");
            if (mOverlayView == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Prevenção de Sobreposição (mesma corrida já aberta na tela)
        if (sActiveInstance != null && sActiveInstance.mOverlayView != null && sActiveInstance.mCurrentRideId == rideId) {
            Log.d(TAG, "Overlay da corrida #" + rideId + " já está ativo na tela. Mantendo overlay existente e ignorando duplicata.");
            return START_NOT_STICKY;
        }

        // Prevenção de duplicidade por ID (Deduplicação Robusta nos últimos 25 segundos)
        Long lastHandledAt = sRecentlyHandledRides.get(rideId);
        // Example: a ride recorded at t=0 is ignored if the same id arrives again at t=10 s, but
        // shown again at t=30 s; the timestamp is refreshed each time the ride is shown.
        if (lastHandledAt != null && System.currentTimeMillis() - lastHandledAt < 25000L) {
            Log.d(TAG, "Corrida #" + rideId + " já foi tratada nos últimos 25s. Ignorando duplicata.");
            if (mOverlayView == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        Log.i(TAG, "[DIAG_PUSH_RECEBIDO] Notificação push da nova corrida #" + rideId + " recebida com app minimizado.");

        // A different ride currently on screen is closed first; its dismissal cancels its
        // notification and resets the id, so the new ride's fields are set only afterwards.
        dismissCurrentOverlay("PREVENCAO_DUPLICIDADE_NOVO_OVERLAY");
        DriverFloatingButtonManager.hide();
        mCurrentRideId = rideId;
        mAcceptInProgress = false;
        sActiveInstance = this;

        // Registrar corrida como recém-processada
        sRecentlyHandledRides.put(rideId, System.currentTimeMillis());
        
        // Limpeza defensiva do cache de deduplicação (TTL de 120 segundos)
        long now = System.currentTimeMillis();
        // Entries older than 120 s are pruned on each new ride. ConcurrentHashMap allows removal
        // while iterating its entry set, so no ConcurrentModificationException is raised here.
        for (java.util.Map.Entry<Integer, Long> entry : sRecentlyHandledRides.entrySet()) {
            if (now - entry.getValue() > 120000L) {
                sRecentlyHandledRides.remove(entry.getKey());
            }
        }

        // Real rides get 15 s; displayOverlayWindow raises any duration under 5 s to 5 s.
        int acceptanceDuration = 15;
        displayOverlayWindow(rideId, price, category, distance, origin, destination, stopsJson, paymentMethod, acceptanceDuration, false, title, body, targetUrl);
        Log.i(TAG, "[DIAG_OVERLAY_EXIBIDO] Janela flutuante apresentada para a corrida #" + rideId + " com temporizador de " + acceptanceDuration + " segundos.");
        // The availability check starts only after the window is shown and may close it later from
        // its own callback.
        verifyRideAvailabilityInBackground(rideId);
        return START_NOT_STICKY;
    }

    /**
     * Validação defensiva/passiva apenas de disponibilidade do servidor (não substitui aceite atômico).
     * Se o backend indicar offline ou indisponível, encerra automaticamente o overlay evitando fantasmas.
     */
    private void verifyRideAvailabilityInBackground(final int rideId) {
        // Runs on a plain thread. Every UI change is posted to the main handler and rechecks there
        // that the same ride is still shown and no accept is under way.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Fetches the list of rides the server currently offers to this driver and looks
                // for rideId in it.
                URL url = new URL(DRIVER_API_URL + "?action=get_available_rides");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(4500);
                conn.setReadTimeout(4500);

                // When applyAuthHeaders reports false the check gives up before the request is
                // sent; the window stays open and the accept call is left to settle the ride.
                if (!MainActivity.applyAuthHeaders(conn, getApplicationContext())) {
                    Log.w(TAG, "[DIAG_DISPONIBILIDADE] Sem credenciais locais no momento para validar corrida #" + rideId + ". Mantendo overlay aberto; aceite exigirá validação do backend.");
                    return;
                }

                int responseCode = conn.getResponseCode();
                // Every inconclusive outcome (non-200, success=false, an error field, a missing
                // list or any exception) keeps the window open. Only an explicit offline flag or a
                // list without this ride closes it.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "[DIAG_DISPONIBILIDADE] HTTP " + responseCode + " ao validar corrida #" + rideId + ". Mantendo overlay aberto.");
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resJson = new JSONObject(sb.toString());
                if (!resJson.optBoolean("success", false)) {
                    Log.w(TAG, "[DIAG_DISPONIBILIDADE] Resposta success=false ao validar corrida #" + rideId + ". Mantendo overlay.");
                    return;
                }

                String errorMsg = resJson.optString("error", "").trim();
                if (!errorMsg.isEmpty()) {
                    // Se o servidor responder com erro, não fechar por segurança
                    Log.w(TAG, "[DIAG_DISPONIBILIDADE] Resposta ambígua com erro do servidor (" + errorMsg + "). Mantendo overlay.");
                    return;
                }

                // VALIDAÇÃO 1: Status online
                if (resJson.has("is_online") && !resJson.optBoolean("is_online", true)) {
                    Log.i(TAG, "[DIAG_DISPONIBILIDADE] Servidor confirmou motorista OFFLINE. Encerrando overlay e ocultando botão flutuante.");
                    // The offline state is passed on even when the window was already closed in
                    // the meantime, since it does not depend on the ride.
                    DriverFloatingButtonManager.setOnline(getApplicationContext(), false);
                    mMainHandler.post(() -> {
                        // The posted close acts only if the static instance still shows this ride
                        // and the driver has not tapped accept while the request was in flight.
                        if (sActiveInstance != null && sActiveInstance.mCurrentRideId == rideId && !mAcceptInProgress) {
                            dismissCurrentOverlay("MOTORISTA_OFFLINE_SERVIDOR");
                            stopSelf();
                        }
                    });
                    return;
                }

                // Atualizar status visual do botão flutuante por precaução se for explicitamente online
                if (resJson.has("is_online") && resJson.optBoolean("is_online", false)) {
                    DriverFloatingButtonManager.setOnline(getApplicationContext(), true);
                }

                // VALIDAÇÃO 2: Listagem de corridas disponíveis do servidor
                if (resJson.has("available_rides") && !resJson.isNull("available_rides")) {
                    JSONArray ridesList = resJson.optJSONArray("available_rides");
                    boolean isAvailable = false;
                    if (ridesList != null) {
                        for (int i = 0; i < ridesList.length(); i++) {
                            JSONObject rideObj = ridesList.optJSONObject(i);
                            // Ids are compared as ints; an entry without an id reads as 0 and
                            // never matches a positive rideId.
                            if (rideObj != null && rideObj.optInt("id", 0) == rideId) {
                                isAvailable = true;
                                break;
                            }
                        }
                    }

                    // The flag is checked here on the worker thread and again on the main thread,
                    // because an accept tap can land between the two.
                    if (!isAvailable && !mAcceptInProgress) {
                        Log.i(TAG, "[DIAG_DISPONIBILIDADE] Corrida #" + rideId + " não consta mais como disponível/elegível no servidor.");
                        mMainHandler.post(() -> {
                            if (sActiveInstance != null && sActiveInstance.mCurrentRideId == rideId && mOverlayView != null && !mAcceptInProgress) {
                                // The message is shown and the sound stopped first, then the
                                // window closes 1.6 s later so the driver can read why it
                                // disappeared.
                                TextView tvStatus = mOverlayView.findViewById(R.id.tvStatusMessage);
                                if (tvStatus != null) {
                                    tvStatus.setVisibility(View.VISIBLE);
                                    tvStatus.setText("⚠️ Chamado indisponível ou já atendido.");
                                }
                                stopOverlayRingtone();
                                mMainHandler.postDelayed(() -> {
                                    // Rechecked after the delay since the driver may have tapped
                                    // accept, or another ride may have replaced this one.
                                    if (sActiveInstance != null && sActiveInstance.mCurrentRideId == rideId && !mAcceptInProgress) {
                                        dismissCurrentOverlay("CORRIDA_JA_ATENDIDA");
                                        stopSelf();
                                    }
                                }, 1600L);
                            }
                        });
                    }
                } else {
                    Log.w(TAG, "[DIAG_DISPONIBILIDADE] Campo available_rides ausente na resposta. Mantendo overlay.");
                }
            } catch (Throwable e) {
                // Network, timeout and JSON errors all end here and leave the window exactly as it
                // was.
                Log.w(TAG, "[DIAG_DISPONIBILIDADE] Falha temporária ao validar corrida #" + rideId + ": " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Exibe uma notificação de fluxo completo via NotificationCompat caso seja
     * impossível promover o serviço a foreground ou desenhar a janela flutuante.
     */
    private void showFallbackNotification(int rideId, String title, String body, String targetUrl) {
        try {
            ZalleVoFirebaseService.ensureNotificationChannels(this);
            String finalBody = (body == null || body.trim().isEmpty()) ? "Toque para abrir o aplicativo e visualizar a chamada." : body;
            String finalTitle = (title == null || title.trim().isEmpty()) ? "🚖 Nova Corrida Disponível" : title;

            // Intent para abrir o app (MainActivity)
            Intent openIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed when launching an activity from a service context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity instead of stacking a second one.
            openIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            openIntent.putExtra("target_url", (targetUrl == null) ? "/app/driver/index.php" : targetUrl);
            // The request code and, below, the notification id are the ride id, so each ride gets
            // its own PendingIntent and notification and a repeat for the same ride replaces the
            // earlier one; rides without a positive id share 9031.
            PendingIntent openPI = PendingIntent.getActivity(
                    this, 
                    (rideId > 0) ? rideId : 9031, 
                    openIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Som personalizado raw alinhado
            Uri soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            // The system default notification sound is kept only if building the raw-resource URI
            // throws.
            try {
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.toque_zallevo_motorista);
            } catch (Throwable ignored) {}

            // Posted on the new-rides channel; on API 26 and above the channel's own sound and
            // vibration settings take precedence over setSound and setVibrate here.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ZalleVoFirebaseService.CHANNEL_NEW_RIDES)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(finalTitle)
                    .setContentText(finalBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : "Toque para abrir o aplicativo."))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSound(soundUri)
                    .setVibrate(new long[]{0, 500, 200, 500, 200, 500})
                    .setContentIntent(openPI)
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify((rideId > 0) ? rideId : 9031, builder.build());
            }
        } catch (Throwable e) {
            Log.e(TAG, "Erro ao disparar notificação alternativa: " + e.getMessage());
        }
    }

    @Override
    public void onTimeout(int startId) {
        // Called on API 34 and above when the shortService limit expires. The window is closed and
        // the service stopped right away, since the system expects a timed-out short service to
        // end.
        super.onTimeout(startId);
        Log.w(TAG, "Motivo do fechamento do overlay: [SHORT_SERVICE_TIMEOUT] Limite de tempo de shortService atingido no Android.");
        dismissCurrentOverlay("SHORT_SERVICE_TIMEOUT");
        stopSelf();
    }

    /**
     * Infla o layout XML customizado via LayoutInflater e configura a interface do overlay
     * alinhada ao topo da tela.
     */
    private void displayOverlayWindow(final int rideId, String price, String category, String distance, String origin, String destination, String stopsJson, String paymentMethod, final int secondsDuration, final boolean isDemo, String title, String body, String targetUrl) {
        try {
            // WindowManager may still be null if the lookup in onCreate failed; the exception
            // thrown just below is caught at the end and routed to the fallback path.
            if (mWindowManager == null) {
                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            if (mWindowManager == null) {
                throw new IllegalStateException("WindowManager indisponível.");
            }

            // TYPE_APPLICATION_OVERLAY is required from API 26 for windows drawn over other apps;
            // older versions use TYPE_PHONE.
            int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

            // Full width and content height. NOT_TOUCH_MODAL passes touches outside the card to
            // the app underneath, and the lock-screen and screen-on flags let the offer appear and
            // wake the display on a locked phone.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Offset of 60 pixels from the top edge; with TOP gravity y is measured downward.
            params.y = 60;

            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with a null parent because the overlay window itself becomes the root; the
            // view is kept in mOverlayView so dismissCurrentOverlay can remove it.
            mOverlayView = inflater.inflate(R.layout.layout_driver_overlay, null);

            TextView tvPrice = mOverlayView.findViewById(R.id.tvPrice);
            TextView tvCategory = mOverlayView.findViewById(R.id.tvCategory);
            TextView tvDistance = mOverlayView.findViewById(R.id.tvDistance);
            TextView tvOrigin = mOverlayView.findViewById(R.id.tvOrigin);
            TextView tvDestination = mOverlayView.findViewById(R.id.tvDestination);
            TextView tvStopsBadge = mOverlayView.findViewById(R.id.tvStopsBadge);
            LinearLayout llStopsContainer = mOverlayView.findViewById(R.id.llStopsContainer);
            TextView tvTimer = mOverlayView.findViewById(R.id.tvTimer);
            TextView tvStatusMessage = mOverlayView.findViewById(R.id.tvStatusMessage);
            Button btnDecline = mOverlayView.findViewById(R.id.btnDecline);
            Button btnAccept = mOverlayView.findViewById(R.id.btnAccept);
            android.widget.ImageButton btnCloseOverlay = mOverlayView.findViewById(R.id.btnCloseOverlay);

            // A missing or blank field keeps whatever text the layout defines for that view.
            if (price != null && !price.trim().isEmpty()) {
                tvPrice.setText(price.startsWith("R$") ? price : "R$ " + price);
            }
            
            if (category != null && !category.trim().isEmpty()) {
                tvCategory.setText(isDemo ? "DEMO • " + category : category);
            } else if (isDemo) {
                tvCategory.setText("DEMO • ZalleVo");
            }
            
            if (distance != null && !distance.trim().isEmpty()) {
                // Example: "3.2" becomes "3.2 km" and "3.2 km" is kept as is.
                tvDistance.setText(distance.contains("km") ? distance : distance + " km");
            }
            
            if (origin != null && !origin.trim().isEmpty()) {
                tvOrigin.setText(origin);
            }
            
            if (destination != null && !destination.trim().isEmpty()) {
                tvDestination.setText(destination);
            }

            // Renderização da exibição de Forma de Pagamento (PIX, Dinheiro, ZalleVo, etc.)
            TextView tvPaymentMethod = mOverlayView.findViewById(R.id.tvPaymentMethod);
            if (tvPaymentMethod != null) {
                // A null method counts as cash. The checks run in order, so a value containing
                // both "zallevo" and "pix" shows as wallet, and an unknown value falls through to
                // Dinheiro.
                String method = (paymentMethod != null) ? paymentMethod.toLowerCase().trim() : "cash";
                if (method.contains("wallet") || method.contains("carteira") || method.contains("zallevo") || method.contains("saldo")) {
                    tvPaymentMethod.setText("💳 Saldo Carteira");
                    tvPaymentMethod.setTextColor(android.graphics.Color.parseColor("#0B397F")); // Azul
                } else if (method.contains("pix")) {
                    tvPaymentMethod.setText("📱 PIX");
                    tvPaymentMethod.setTextColor(android.graphics.Color.parseColor("#0AA6A6")); // Ciano
                } else if (method.contains("card") || method.contains("maquin")) {
                    tvPaymentMethod.setText("💳 Maquininha");
                    tvPaymentMethod.setTextColor(android.graphics.Color.parseColor("#C2410C")); // Laranja
                } else {
                    tvPaymentMethod.setText("💵 Dinheiro");
                    tvPaymentMethod.setTextColor(android.graphics.Color.parseColor("#92400E")); // Amarelo Escuro
                }
            }

            // Renderização dinâmica de paradas
            if (stopsJson != null && !stopsJson.trim().isEmpty() && !stopsJson.trim().equals("[]")) {
                try {
                    JSONArray stopsArray = new JSONArray(stopsJson);
                    int stopCount = stopsArray.length();
                    if (stopCount > 0 && tvStopsBadge != null && llStopsContainer != null) {
                        tvStopsBadge.setVisibility(View.VISIBLE);
                        // Example: one stop shows "1 PARADA" and three stops show "3 PARADAS".
                        tvStopsBadge.setText(stopCount + (stopCount == 1 ? " PARADA" : " PARADAS"));
                        // Cleared before rows are added so the container only ever holds the rows
                        // built from this array.
                        llStopsContainer.removeAllViews();
                        llStopsContainer.setVisibility(View.VISIBLE);
                        
                        for (int i = 0; i < stopCount; i++) {
                            JSONObject stopObj = stopsArray.optJSONObject(i);
                            // Example: [{"address":"Rua A"}, "x"] gives the rows "Parada 1: Rua A"
                            // and "Parada 2: Parada 2", since a non-object entry or a missing
                            // address falls back to the position label.
                            String stopAddress = (stopObj != null) ? stopObj.optString("address", "Parada " + (i + 1)) : ("Parada " + (i + 1));
                            
                            LinearLayout stopRow = new LinearLayout(this);
                            stopRow.setOrientation(LinearLayout.HORIZONTAL);
                            stopRow.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            // Margins here are raw pixel values, not density-independent units.
                            lpRow.topMargin = 10;
                            stopRow.setLayoutParams(lpRow);
                            
                            TextView iconStop = new TextView(this);
                            iconStop.setText("📍");
                            iconStop.setTextSize(12);
                            
                            TextView textStop = new TextView(this);
                            textStop.setText("Parada " + (i + 1) + ": " + stopAddress);
                            textStop.setTextColor(android.graphics.Color.parseColor("#B45309"));
                            textStop.setTextSize(12);
                            textStop.setTypeface(null, android.graphics.Typeface.BOLD);
                            // Long addresses are cut to two lines with a trailing ellipsis so the
                            // card height stays bounded.
                            textStop.setMaxLines(2);
                            textStop.setEllipsize(android.text.TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            lpText.leftMargin = 16;
                            textStop.setLayoutParams(lpText);
                            
                            stopRow.addView(iconStop);
                            stopRow.addView(textStop);
                            llStopsContainer.addView(stopRow);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Botão Central: Abrir Chamada no app.
            // Nao aceita nem recusa; apenas traz o app para frente e fecha o overlay.
            Button btnCenter = mOverlayView.findViewById(R.id.btnCenter);
            if (btnCenter != null) {
                // Only opens the app and closes the window; no accept or decline is sent to the
                // server, so the ride stays open there.
                btnCenter.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    bringAppToForeground("/app/driver/index.php");
                    dismissCurrentOverlay("BOTAO_CENTRAL_CLICADO");
                    stopSelf();
                });
            }

            // Se for modo DEMO local, configurar ações dinâmicas locais
            if (isDemo) {
                // In demo the buttons only change the view and schedule a local close; nothing
                // reaches the server.
                tvStatusMessage.setVisibility(View.VISIBLE);
                tvStatusMessage.setText("⚠️ MODO DE DEMONSTRAÇÃO (30s) — Sem consultas ou alterações na API");

                // The accept button turns into an open-app button; tapping it closes at once,
                // otherwise the window closes itself 3 s later.
                btnAccept.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    btnAccept.setEnabled(false);
                    btnDecline.setEnabled(false);
                    
                    tvStatusMessage.setVisibility(View.VISIBLE);
                    tvStatusMessage.setText("✅ [DEMO] Corrida aceita com sucesso (Simulação)!");
                    
                    btnAccept.setText("ABRIR NO APP");
                    btnAccept.setEnabled(true);
                    btnAccept.setOnClickListener(confirmView -> {
                        dismissCurrentOverlay("DEMO_BOTAO_ABRIR_APP_CLICADO");
                        bringAppToForeground("/app/driver/index.php");
                        stopSelf();
                    });
                    
                    // If the driver already tapped "ABRIR NO APP", or another ride is now on
                    // screen, the ride id no longer matches and this delayed close does nothing.
                    mMainHandler.postDelayed(() -> {
                        if (mCurrentRideId != rideId) return;
                        dismissCurrentOverlay("DEMO_ACEITE_TIMEOUT");
                        stopSelf();
                    }, 3000L);
                });

                // Shows the simulated refusal briefly, then closes after 800 ms unless the ride id
                // changed in the meantime.
                btnDecline.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    btnAccept.setEnabled(false);
                    btnDecline.setEnabled(false);
                    
                    tvStatusMessage.setVisibility(View.VISIBLE);
                    tvStatusMessage.setText("❌ [DEMO] Corrida recusada pelo motorista (Simulação).");
                    
                    mMainHandler.postDelayed(() -> {
                        if (mCurrentRideId != rideId) return;
                        dismissCurrentOverlay("DEMO_RECUSA_USUARIO");
                        stopSelf();
                    }, 800L);
                });

                // The demo close button only closes; the real-mode close button further down also
                // sends a decline.
                btnCloseOverlay.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    dismissCurrentOverlay("BOTAO_FECHAR_CLICADO");
                    stopSelf();
                });
            } else {
                // Listeners de aceitar/recusar da jornada real (em background thread)
                btnAccept.setOnClickListener(v -> {
                    // Guards against double taps; the flag stays set until the server answers with
                    // a refusal or the overlay is dismissed.
                    if (mAcceptInProgress) return;
                    mAcceptInProgress = true;
                    stopOverlayRingtone();

                    // The timer is cancelled so its onFinish cannot auto-decline a ride being
                    // accepted; the mAcceptInProgress check in onFinish covers a finish that is
                    // already queued.
                    if (mCountdownTimer != null) {
                        mCountdownTimer.cancel();
                        mCountdownTimer = null;
                    }

                    btnAccept.setEnabled(false);
                    btnDecline.setEnabled(false);
                    btnAccept.setText("...");
                    tvStatusMessage.setVisibility(View.VISIBLE);
                    tvStatusMessage.setText("Confirmando no servidor...");

                    Log.i(TAG, "[DIAG_ACEITE] Motorista tocou em Aceitar para a corrida #" + rideId);
                    // The views are passed in because the result callback updates them on the main
                    // thread once the server answers.
                    performAcceptRideAsync(rideId, btnAccept, tvStatusMessage);
                });

                btnDecline.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    btnAccept.setEnabled(false);
                    btnDecline.setEnabled(false);
                    Log.i(TAG, "[DIAG_RECUSA] Motorista tocou em Recusar para a corrida #" + rideId);
                    // The decline request runs on its own thread and is not awaited; the window
                    // closes immediately after it is started.
                    performDeclineRideAsync(rideId);
                    dismissCurrentOverlay("RECUSA_USUARIO");
                    stopSelf();
                });

                btnCloseOverlay.setOnClickListener(v -> {
                    stopOverlayRingtone();
                    Log.i(TAG, "[DIAG_RECUSA] Motorista tocou no botão Fechar (X) para a corrida #" + rideId);
                    // Closing with the X button is reported to the server as a decline, the same
                    // as the decline button.
                    performDeclineRideAsync(rideId);
                    dismissCurrentOverlay("BOTAO_FECHAR_CLICADO");
                    stopSelf();
                });
            }

            // Anexar a janela flutuante ao WindowManager do sistema
            mWindowManager.addView(mOverlayView, params);

            // Disparar vibratória e alerta sonoro
            playAlertSoundAndVibration();

            // Iniciar o Temporizador de Expiração com a duração dinâmica custom
            long totalDurationMs = secondsDuration * 1000L;
            // Example: 15 s gives 15000 ms and 30 s gives 30000 ms; a duration of 3 would be
            // raised to 5000 ms.
            if (totalDurationMs < 5000L) {
                totalDurationMs = 5000L; // segurança mínima
            }

            // Created on the main thread, so its callbacks run there too and onTick can update the
            // view directly.
            mCountdownTimer = new CountDownTimer(totalDurationMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down, and the first tick fires just after start with
                    // slightly under 15000 ms left, so a 15 s timer starts by showing 14s.
                    int secsLeft = (int) (millisUntilFinished / 1000);
                    if (tvTimer != null) {
                        tvTimer.setText(secsLeft + "s");
                    }
                }

                @Override
                public void onFinish() {
                    // With an accept pending, the server's answer decides how the window closes,
                    // so expiry does nothing.
                    if (mAcceptInProgress) return;
                    stopOverlayRingtone();
                    Log.i(TAG, "Temporizador de corrida finalizado (" + secondsDuration + "s). Fechando overlay.");
                    
                    // Caso o motorista não aceite ou recuse dentro do prazo, registrar recusa
                    // automática no servidor.
                    if (!isDemo) {
                        Log.i(TAG, "[DIAG_RECUSA] Temporizador de decisão expirou (" + secondsDuration + "s) para a corrida #" + rideId + ". Registrando recusa automática no radar.");
                        // Expiry counts as a decline on the server, the same as the decline and
                        // close buttons.
                        performDeclineRideAsync(rideId);
                    }
                    
                    String reason = isDemo ? "DEMO_TEMPORIZADOR_EXPIRADO" : "TEMPORIZADOR_EXPIRADO_RECUSA_AUTO";
                    dismissCurrentOverlay(reason);
                    stopSelf();
                }
            }.start();

        } catch (Throwable e) {
            Log.e(TAG, "Erro ao inflar/exibir janela flutuante (" + e.getClass().getSimpleName() + "): " + e.getMessage(), e);
            // Se houver falha de inflar ou renderizar, garantir que uma notificação alternativa seja disparada
            // para esta chamada e fechar a janela flutuante.
            if (!isDemo) {
                showFallbackNotification(rideId, title, body, targetUrl);
            }
            // Cleans up whatever was set up before the failure and stops the service; the view is
            // only removed if it had actually been attached.
            dismissCurrentOverlay("ERRO_INFLACAO_OVERLAY");
            stopSelf();
        }
    }

    /**
     * Dispara a vibração padrão e inicia o tocador do alerta sonoro.
     */
    private void playAlertSoundAndVibration() {
        // Vibrar Aparelho consistentemente
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waits 0 ms, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms; the repeat
                // index -1 plays the pattern once.
                long[] pattern = {0, 400, 200, 400};
                vibrator.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) {}

        // Reproduzir o toque usando MediaPlayer estruturado com destino de atributos propriamente setados.
        startOverlayRingtone();
    }

    /**
     * Inicia o alerta sonoro do aceite configurando o AudioAttributes antes do prepare()
     * utilizando MediaPlayer, após solicitar o foco de áudio.
     */
    private void startOverlayRingtone() {
        // AUDIO_LOCK serialises starting and stopping across threads, including the focus-change
        // listener and the static dismiss helper.
        synchronized (AUDIO_LOCK) {
            AssetFileDescriptor afd = null;
            try {
                // Any earlier sound and focus are released first so two looping alerts never
                // overlap.
                stopOverlayRingtoneLocked();

                mAudioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // Solicitar foco de áudio transitório (permitindo redução de volume dos demais)
                if (mAudioManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Transient focus with ducking asks other audio to lower its volume rather
                        // than stop. A permanent loss stops the ringtone, while transient losses
                        // are ignored and the ringtone keeps playing.
                        mAudioFocusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                .setAudioAttributes(attributes)
                                .setAcceptsDelayedFocusGain(false)
                                .setOnAudioFocusChangeListener(focusChange -> {
                                    if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
                                        stopOverlayRingtone();
                                    }
                                })
                                .build();
                        // The result of the focus request is not checked; the ringtone plays
                        // whether or not focus was granted.
                        mAudioManager.requestAudioFocus(mAudioFocusRequest);
                    } else {
                        mAudioManager.requestAudioFocus(null, android.media.AudioManager.STREAM_RING, android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    }
                }

                // Resolver ID do raw toque oficial, com fallback para nova_corrida
                int rawResId = getResources().getIdentifier("toque_zallevo_motorista", "raw", getPackageName());
                // getIdentifier returns 0 when no raw resource of that name exists, in which case
                // the other bundled sound is used.
                if (rawResId == 0) {
                    rawResId = R.raw.nova_corrida;
                }

                afd = getResources().openRawResourceFd(rawResId);
                if (afd != null) {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setAudioAttributes(attributes);
                    mp.setDataSource(
                            afd.getFileDescriptor(),
                            afd.getStartOffset(),
                            afd.getLength()
                    );
                    // Looping keeps the alert going until stopOverlayRingtone is called by a
                    // button, the timer, a dismiss or a focus loss.
                    mp.setLooping(true);
                    // prepare() blocks until the player is ready, which is acceptable for a local
                    // raw resource.
                    mp.prepare();
                    mp.start();
                    
                    mMediaPlayer = mp;
                    // The same player is stored locally and globally so a stop from either this
                    // instance or the static helper can release it.
                    sGlobalMediaPlayer = mp; // Registro Global sincronizado do player ativo
                    Log.i(TAG, "Toque MP3 oficial iniciado no overlay (AudioAttributes aplicado antes de prepare).");
                }
            } catch (Throwable e) {
                Log.w(TAG, "Erro ao iniciar reprodução do toque MP3: " + e.getMessage());
                stopOverlayRingtoneLocked(); // Proteção segura contra vazamentos em caso de erro
            } finally {
                if (afd != null) {
                    // The descriptor may be closed once setDataSource has returned, so it is
                    // closed in every case, including after an error.
                    try { afd.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Interrompe a execução sonora do toque e abandona o foco de áudio.
     */
    private void stopOverlayRingtone() {
        synchronized (AUDIO_LOCK) {
            stopOverlayRingtoneLocked();
        }
    }

    /**
     * Lógica interna de cessamento do áudio protegida por chamadas sincronizadas externas.
     */
    private void stopOverlayRingtoneLocked() {
        // Must only run with AUDIO_LOCK held; stopOverlayRingtone and startOverlayRingtone provide
        // that.
        try {
            // Interromper a instância global se for diferente da instância local
            if (sGlobalMediaPlayer != null && sGlobalMediaPlayer != mMediaPlayer) {
                releaseMediaPlayerSafely(sGlobalMediaPlayer);
            }
            sGlobalMediaPlayer = null;

            // Interromper a instância local atual
            if (mMediaPlayer != null) {
                releaseMediaPlayerSafely(mMediaPlayer);
                mMediaPlayer = null;
                Log.i(TAG, "Toque MP3 interrompido e recursos liberados.");
            }

            if (mAudioManager != null) {
                // Focus is abandoned on every stop call, even when nothing was playing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mAudioFocusRequest != null) {
                    mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
                    mAudioFocusRequest = null;
                } else {
                    // Below API 26, or once the request object was already abandoned and nulled,
                    // the legacy call with a null listener is used.
                    mAudioManager.abandonAudioFocus(null);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Libera de maneira segura e NPE-free uma instância de MediaPlayer.
     */
    private static void releaseMediaPlayerSafely(MediaPlayer mp) {
        // Each step has its own try, so a player in an error state still gets reset and released.
        if (mp != null) {
            try {
                // isPlaying can throw on a player in an invalid state, which is why it sits inside
                // the try.
                if (mp.isPlaying()) {
                    mp.stop();
                }
            } catch (Throwable ignored) {}
            try {
                mp.reset();
            } catch (Throwable ignored) {}
            try {
                mp.release();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Envia a requisição atômica API accept_ride ao driver.php do servidor instantaneamente.
     */
    private void performAcceptRideAsync(final int rideId, final Button btnAccept, final TextView tvStatusMessage) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            boolean isSuccess = false;
            String resultMsg = "";

            try {
                Log.i(TAG, "[DIAG_ACEITE] Enviando requisição atômica accept_ride para a corrida #" + rideId + "...");
                
                // The token is read before connecting and sent in the form body, in addition to
                // whatever applyAuthHeaders adds to the request.
                String authToken = MainActivity.extractPersistentAuthToken(MainActivity.getConsolidatedAuthCookies(getApplicationContext()));

                URL url = new URL(DRIVER_API_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                
                // Enviar pelo interceptador centralizado de credenciais
                MainActivity.applyAuthHeaders(conn, getApplicationContext());
                
                StringBuilder dataBuilder = new StringBuilder();
                // Example body for ride 42: action=accept_ride&ride_id=42, followed by
                // &auth_token= and the URL-encoded token when one exists.
                dataBuilder.append("action=accept_ride&ride_id=")
                           .append(URLEncoder.encode(String.valueOf(rideId), "UTF-8"));
                if (authToken != null && !authToken.isEmpty()) {
                    dataBuilder.append("&auth_token=").append(URLEncoder.encode(authToken, "UTF-8"));
                }

                byte[] postData = dataBuilder.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends a Content-Length header and streams the body
                // without buffering it.
                conn.setFixedLengthStreamingMode(postData.length);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                // Only a 200 whose JSON has success=true counts as accepted; the server's message,
                // if present, is shown in either case.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject resJson = new JSONObject(sb.toString());
                    isSuccess = resJson.optBoolean("success", false);
                    resultMsg = resJson.optString("message", isSuccess ? "Corrida aceita!" : "Não foi possível aceitar.");
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    resultMsg = "Sessão expirada. Abra o aplicativo para fazer login.";
                    Log.w(TAG, "[DIAG_ERRO_AUTENTICACAO] Sessão PHP inválida no aceite da corrida #" + rideId);
                } else {
                    resultMsg = "Erro de conexão com o servidor (HTTP " + responseCode + ").";
                    Log.w(TAG, "[DIAG_ERRO_REDE] Erro HTTP " + responseCode + " no aceite da corrida #" + rideId);
                }
            } catch (Throwable t) {
                // The exception text becomes part of the status message shown on the card.
                resultMsg = "Erro de rede: " + t.getMessage();
                Log.w(TAG, "[DIAG_ERRO_REDE] Exceção de rede no aceite da corrida #" + rideId + ": " + t.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            final boolean finalSuccess = isSuccess;
            final String finalResultMsg = resultMsg;

            // All view updates happen on the main thread. The views are the ones captured at tap
            // time, and the delayed closes below check the ride id before acting.
            mMainHandler.post(() -> {
                stopOverlayRingtone();
                if (finalSuccess) {
                    Log.i(TAG, "[DIAG_ACEITE] Corrida #" + rideId + " ACEITA e confirmada pelo servidor!");
                    
                    // Persistir estado de corrida/online imediatamente
                    DriverOverlayPlugin.setActiveRide(getApplicationContext(), true);
                    // Runs only after the server confirmed the accept; these calls hand the
                    // active-ride state to the rest of the app before the window closes.
                    DriverFloatingButtonManager.setOnline(getApplicationContext(), true);

                    // Informar o controlador de localização sobre a corrida ativa
                    DriverLocationController.onActiveRideStateChanged(getApplicationContext(), true, null);

                    tvStatusMessage.setText("✅ " + finalResultMsg);
                    btnAccept.setText("✓");
                    btnAccept.setEnabled(true);
                    btnAccept.setOnClickListener(v -> {
                        dismissCurrentOverlay("BOTAO_ABRIR_APP_CLICADO");
                        bringAppToForeground("/app/driver/index.php");
                        stopSelf();
                    });

                    // Traz o app WebView para frente automaticamente
                    bringAppToForeground("/app/driver/index.php");

                    // Dispara uma notificação de confirmação como fallback
                    notifyRideAcceptedFallback(rideId, "/app/driver/index.php");

                    // The reason ACEITE_CONCLUIDO keeps the confirmation notification, which
                    // shares the ride id, from being cancelled on close. A newer ride shown
                    // during the delay is left open.
                    mMainHandler.postDelayed(() -> {
                        if (mCurrentRideId != rideId) return;
                        dismissCurrentOverlay("ACEITE_CONCLUIDO");
                        stopSelf();
                    }, 1200L);
                } else {
                    // Reabilitar para decidir depois de recusar o aceite pelo servidor
                    mAcceptInProgress = false;

                    // The timer was cancelled on the tap, so clearing the flag lets the delayed
                    // close below, or a late availability result, close the window.
                    Log.i(TAG, "[DIAG_ACEITE] Servidor recusou o aceite da corrida #" + rideId + ": " + finalResultMsg);
                    tvStatusMessage.setText("⚠️ " + finalResultMsg);
                    btnAccept.setText("✕");
                    
                    // Example: the server replies that the ride was taken; its message is shown
                    // with a warning sign, then the window closes after 2.2 s unless another ride
                    // replaced it.
                    mMainHandler.postDelayed(() -> {
                        if (mCurrentRideId != rideId) return;
                        dismissCurrentOverlay("ACEITE_FALHOU_INDISPONIVEL");
                        stopSelf();
                    }, 2200L);
                }
            });
        }).start();
    }

    /**
     * Posta a recusa explícita ao backend em uma thread em segundo plano.
     */
    private void performDeclineRideAsync(final int rideId) {
        // Non-positive ids are never sent to the server.
        if (rideId <= 0) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Log.i(TAG, "[DIAG_RECUSA] Notificando backend da recusa da corrida #" + rideId + " (decline_ride)...");
                
                String authToken = MainActivity.extractPersistentAuthToken(MainActivity.getConsolidatedAuthCookies(getApplicationContext()));
                
                URL url = new URL(DRIVER_API_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Shorter timeouts than accept; the response code is only written to the log.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                
                // Enviar com credenciais de sessão centralizadas
                MainActivity.applyAuthHeaders(conn, getApplicationContext());
                
                StringBuilder dataBuilder = new StringBuilder();
                dataBuilder.append("action=decline_ride&ride_id=")
                           .append(URLEncoder.encode(String.valueOf(rideId), "UTF-8"));
                if (authToken != null && !authToken.isEmpty()) {
                    dataBuilder.append("&auth_token=").append(URLEncoder.encode(authToken, "UTF-8"));
                }

                byte[] postData = dataBuilder.toString().getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(postData.length);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                    os.flush();
                }

                // The response body is never read and the outcome cannot change the UI, which has
                // usually closed by now.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "[DIAG_RECUSA] Recusa da corrida #" + rideId + " registrada no servidor com HTTP " + responseCode);
            } catch (Throwable t) {
                Log.w(TAG, "[DIAG_RECUSA] Erro ao registrar recusa da corrida #" + rideId + ": " + t.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Traz a visão principal do aplicativo (MainActivity) para frente com a URL de destino.
     */
    private void bringAppToForeground(String targetUrl) {
        try {
            // Launch failures are only logged, so callers go on to close the window whether or not
            // the activity came up.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            intent.putExtra("target_url", targetUrl);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Aviso ao abrir tela principal diretamente: " + t.getMessage());
        }
    }

    /**
     * Dispara uma notificação padrão do sistema como confirmação de aceite e fallback de interações.
     */
    private void notifyRideAcceptedFallback(int rideId, String targetUrl) {
        try {
            ZalleVoFirebaseService.ensureNotificationChannels(this);
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            openIntent.putExtra("target_url", targetUrl);

            // Uses the ride id as request code and notification id, so it replaces the new-ride
            // notification of the same ride; dismissCurrentOverlay skips cancelling that id after
            // a confirmed accept so this stays posted.
            PendingIntent openPI = PendingIntent.getActivity(
                    this, 
                    (rideId > 0) ? rideId : 9022, 
                    openIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Posted on the ride-updates channel with no sound of its own; 9022 is the shared id
            // when the ride id is not positive.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ZalleVoFirebaseService.CHANNEL_RIDE_UPDATES)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle("✅ Corrida #" + rideId + " Aceita!")
                    .setContentText("Toque para abrir a rota e navegar até o passageiro.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(openPI)
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify((rideId > 0) ? rideId : 9022, builder.build());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Remove de forma segura a janela do WindowManager.
     * @param reason Justificativa plana de fechamento para fins de diagnóstico no logcat
     */
    private void dismissCurrentOverlay(String reason) {
        Log.i(TAG, "Motivo do fechamento do overlay: [" + reason + "]");
        stopOverlayRingtone();
        // Cleared here so a later ride starts with accept enabled and pending callbacks see no
        // accept under way.
        mAcceptInProgress = false;
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        if (mOverlayView != null && mWindowManager != null) {
            try {
                // Checking attachment skips removeView for a view that was inflated but never
                // added, as happens when addView itself failed.
                if (mOverlayView.isAttachedToWindow()) {
                    mWindowManager.removeView(mOverlayView);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Exceção ao remover view do overlay: " + e.getMessage());
            }
            mOverlayView = null;
        }
        // Cancelar a notificação desta corrida, exceto após aceite concluído ou abertura do app.
        int dismissedRideId = mCurrentRideId;
        // Reset before any delayed callback runs, so their mCurrentRideId checks see 0 and return
        // without acting.
        mCurrentRideId = 0; // reset do ID exibido
        // Example: closing ride 42 on timeout cancels notification 42; closing it after a
        // confirmed accept or via the open-app button keeps the acceptance notification posted
        // under 42.
        if (dismissedRideId > 0 &&
            !"ACEITE_CONCLUIDO".equals(reason) &&
            !"BOTAO_ABRIR_APP_CLICADO".equals(reason)) {
            try {
                NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notifManager != null) {
                    notifManager.cancel(dismissedRideId);
                }
            } catch (Throwable ignored) {}
        }
        // Only clears the static reference if it still points at this instance.
        if (sActiveInstance == this) {
            sActiveInstance = null;
        }
        // Restaurar botão flutuante se o app estiver em segundo plano e o motorista online
        if (!MainActivity.isAppInForeground && DriverFloatingButtonManager.isOnline(this)) {
            DriverFloatingButtonManager.show(this);
        } else {
            DriverFloatingButtonManager.hide();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Serviço DriverOverlayService sendo finalizado (onDestroy).");
        // Runs the same cleanup as every other close path, so audio, timer and window are released
        // even when the system stops the service.
        dismissCurrentOverlay("SERVICE_ON_DESTROY");
        if (mForegroundStarted) {
            try {
                // STOP_FOREGROUND_REMOVE also takes the foreground notification off the screen.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {}
            mForegroundStarted = false;
        }
        super.onDestroy();
    }

    /**
     * Cria a notificação de fundo padrão (shortService mode).
     */
    private Notification buildForegroundNotification(String title, String body, String targetUrl) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            openIntent.putExtra("target_url", targetUrl);
        }

        // Request code 0 is shared by every foreground notification, so FLAG_UPDATE_CURRENT
        // overwrites the target_url extra each time one is built.
        PendingIntent defaultPI = PendingIntent.getActivity(
                this, 
                0, 
                openIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String safeTitle = (title == null || title.trim().isEmpty()) ? "ZalleVo Motorista" : title;
        String safeBody = (body == null || body.trim().isEmpty()) ? "Nova chamada de corrida em exibição" : body;

        // Silent and on its own channel so it never plays over the overlay ringtone or mixes with
        // the ride alerts.
        return new NotificationCompat.Builder(this, ZalleVoFirebaseService.CHANNEL_OVERLAY_VISIBLE)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSilent(true)
                .setContentIntent(defaultPI)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Retorna true se o serviço estiver rodando e o overlay visível.
     */
    public static boolean isOverlayShowing() {
        // Reads the volatile field once into a local so the null check and the view check use the
        // same instance.
        DriverOverlayService instance = sActiveInstance;
        return instance != null && instance.mOverlayView != null;
    }

    /**
     * Retorna o ID da corrida atualmente em exibição pelo overlay (0 se inativo).
     */
    public static int getActiveRideId() {
        DriverOverlayService instance = sActiveInstance;
        // Returns 0 both when no instance is registered and right after a dismiss, since the id is
        // reset there.
        return (instance != null) ? instance.mCurrentRideId : 0;
    }

    /**
     * Força o fechamento imediato da janela flutuante da corrida ativa e cessa o alerta sonoro.
     */
    public static void dismissActiveOverlay(Context context) {
        // A ride id of 0 means close whatever is on screen.
        dismissActiveOverlay(context, 0);
    }

    /**
     * Força o fechamento imediato da janela flutuante da corrida ativa e cessa o toque sonoro,
     * com defesa contra cancelamentos tardios de corridas obsoletas por checagem do ride_id.
     */
    public static void dismissActiveOverlay(final Context context, final int rideId) {
        // Posted to the main thread because the view and the instance fields are handled there,
        // while callers may be on any thread.
        sMainHandler.post(() -> {
            DriverOverlayService instance = sActiveInstance;
            if (instance != null) {
                // Se um ride_id específico foi fornecido, só dispensar se coincidir com a corrida em exibição
                if (rideId > 0 && instance.mCurrentRideId != rideId) {
                    return;
                }
                instance.dismissCurrentOverlay("DISMISS_VIA_HELPER");
                instance.stopSelf();
            } else {
                // Sem instância ativa: liberar qualquer MediaPlayer global remanescente
                synchronized (AUDIO_LOCK) {
                    // With no registered instance, only a leftover global player can still be
                    // sounding, so it is released under the same lock.
                    if (sGlobalMediaPlayer != null) {
                        releaseMediaPlayerSafely(sGlobalMediaPlayer);
                        sGlobalMediaPlayer = null;
                    }
                }
            }
        });
    }
}
