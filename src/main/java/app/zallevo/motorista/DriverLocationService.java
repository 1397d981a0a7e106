/*
 * Runs a foreground location service that collects fused location fixes, filters each one, and
 * posts accepted points to a backend on one background thread. onStartCommand first checks
 * permission and session, then promotes the service to foreground. It then starts periodic updates
 * plus one immediate request, and both feed handleFreshLocation. That method drops mock,
 * out-of-range, inaccurate, stale, repeated or too-frequent fixes, claims the in-flight flag and
 * hands the point to transmitLocationPingAsync, whose response can change ride and online state
 * elsewhere. A default-network callback records lost connectivity and, on recovery, forces the
 * next fix past the spacing check.
 */
package app.zallevo.motorista;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço Android responsável pelo rastreamento PASSIVO (background) de localização
 * do motorista.
 *
 * Comportamento:
 *  - Roda como foreground service do tipo FOREGROUND_SERVICE_TYPE_LOCATION
 *    (Android 10+), independente da Activity.
 *  - Utiliza apenas o FusedLocationProviderClient (Google Play Services), um único
 *    cliente compartilhado.
 *  - Coleta com prioridade HIGH_ACCURACY e intervalo alvo de 10s.
 *  - Cada captura é avaliada pelo timestamp real do GPS
 *    (Location.getTime / getElapsedRealtimeNanos).
 *  - O envio ao backend é feito por uma requisição HTTP assíncrona (thread de
 *    background dedicada), separada do callback do FusedLocationProvider, de modo
 *    que a falha de rede não interrompe a coleta de localizações.
 *  - Cada ponto enviado carrega heading, accuracy e timestamp do Location original.
 *  - Somente um POST por vez; a conexão ativa é encerrada ao parar o serviço.
 */
public class DriverLocationService extends Service {

    private static final String TAG = "ZalleVoLocService";

    /**
     * Every ping is POSTed to this one endpoint; the operation is named by the action field in the
     * form body, not by the path.
     */
    private static final String PING_ENDPOINT_URL = "https://driver-app.example/app/api/driver.php";

    /**
     * Only the stop action is checked in onStartCommand; any other intent, including a null one,
     * is handled as a start.
     */
    public static final String ACTION_START_TRACKING = "app.zallevo.motorista.ACTION_START_LOCATION_TRACKING";
    public static final String ACTION_STOP_TRACKING  = "app.zallevo.motorista.ACTION_STOP_LOCATION_TRACKING";

    /**
     * Read by onStartCommand; a null or blank value keeps the current mode.
     */
    public static final String EXTRA_TRACKING_MODE = "tracking_mode";

    /**
     * Any mode other than MODE_ACTIVE_RIDE_ONLY gets the radar notification text, including
     * unknown strings.
     */
    public static final String MODE_RADAR_ONLINE = "radar_online";
    public static final String MODE_ACTIVE_RIDE_ONLY = "active_ride_only";

    // Canal de notificação específico da localização.
    public static final String CHANNEL_LOCATION_TRACKING = "driver_location_tracking_v1";

    /**
     * Shared by startForeground, later notify calls and the PendingIntent request code, so each
     * update replaces the same notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 9031;

    // Intervalos de coleta (FusedLocation).
    private static final long TARGET_INTERVAL_MS = 10_000L;
    /**
     * Passed to LocationRequest.Builder: updates may arrive as often as every 5 s and may be
     * batched and delivered up to 15 s late.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 5_000L;
    private static final long MAX_UPDATE_DELAY_MS = 15_000L;

    // Espaçamento mínimo entre envios (ignorado após recuperação de rede).
    private static final long MIN_SEND_SPACING_MS = 7_000L;

    // Limite do timestamp real do GPS (rejeita localizações antigas/congeladas).
    private static final long MAX_WALL_AGE_MS = 28_000L;
    /**
     * Ages are measured against the fix's own clocks in handleFreshLocation; a fix is also
     * rejected if it is more than 5 s ahead on the monotonic clock or 10 s ahead on the wall
     * clock.
     */
    private static final long MAX_MONOTONIC_AGE_MS = 25_000L;

    // Precisão máxima aceitável (metros). Capturas piores não são enviadas.
    private static final float MAX_ACCEPTED_ACCURACY_METERS = 150f;

    /**
     * sIsRunning is set only after onStartCommand passes its checks and is cleared on any stop;
     * sInstance lives from onCreate until onDestroy.
     */
    private static volatile boolean sIsRunning = false;
    private static volatile DriverLocationService sInstance = null;

    // Conexão HTTP ativa: permite cancelamento imediato ao parar o serviço.
    private static final AtomicReference<HttpURLConnection> sActiveConnection =
            new AtomicReference<>(null);

    // Evita envio concorrente: se já há um ping em voo, a nova captura é descartada.
    private final AtomicBoolean mPingInFlight = new AtomicBoolean(false);

    /**
     * Created in onCreate and used for both the periodic updates and the one-shot current-location
     * requests.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Holds the token of the latest one-shot request, so a newer request or cancelPendingRequests
     * can cancel it.
     */
    private final AtomicReference<CancellationTokenSource> mCurrentLocCts = new AtomicReference<>(null);

    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * A single thread, so HTTP work runs one task at a time; it is shut down and nulled in
     * onDestroy.
     */
    private ExecutorService mHttpExecutor;

    /**
     * Guards notification updates and stopForeground, which apply only after startForeground has
     * succeeded.
     */
    private volatile boolean mForegroundStarted = false;
    /**
     * Prevents the same callback from being registered twice when onStartCommand runs repeatedly.
     */
    private volatile boolean mLocationUpdatesActive = false;
    /**
     * Set when the default network is lost or when a fix arrives while offline; onAvailable acts
     * only when it is set.
     */
    private volatile boolean mNetworkWasLost = false;

    /**
     * Lets the first fix after network recovery bypass MIN_SEND_SPACING_MS; it is cleared once a
     * fix is accepted.
     */
    private volatile boolean mForceNextFreshSend = false;
    /**
     * Starts in radar mode, so a start intent without the extra still builds the radar
     * notification.
     */
    private volatile String mCurrentMode = MODE_RADAR_ONLINE;

    // Estado de deduplicação/anti-spam (acessado sob controle de thread único do
    // FusedLocationProviderClient/main looper, seguro para leitura/escrita direta).
    private long mLastAcceptedCaptureTimeMs = 0L;
    /**
     * Zero means nothing has been accepted yet: the first valid fix passes the ordering check, and
     * the spacing check is skipped while mLastSentElapsedMs is 0.
     */
    private long mLastAcceptedElapsedNanos = 0L;
    private long mLastSentElapsedMs = 0L;
    /**
     * Reused when a fix has no valid bearing, so a point without direction keeps the last heading
     * instead of sending 0.
     */
    private float mLastValidHeading = 0f;

    public static boolean isRunning() {
        // Both conditions must hold, so a start that never passed its checks, or an instance
        // already destroyed, reports false.
        return sIsRunning && sInstance != null;
    }

    /**
     * Atualiza o modo de rastreamento (texto da notificação). Não altera o ritmo
     * do GPS.
     */
    public static void updateModeIfRunning(Context context, String mode) {
        // Reads the volatile field once, so the null check and the call use the same instance.
        DriverLocationService instance = sInstance;
        if (instance != null && sIsRunning && mode != null) {
            // applyTrackingMode ignores a mode equal to the current one, so repeated calls don't
            // re-post the notification.
            instance.applyTrackingMode(mode);
        }
    }

    /**
     * Solicita parada controlada do serviço a partir de qualquer contexto. Cancela
     * requisições pendentes antes de encerrar.
     */
    public static void stopTracking(Context context) {
        // Runs first, so an open POST and a pending one-shot fix are cancelled even when no
        // instance is registered.
        cancelPendingRequests();
        DriverLocationService instance = sInstance;
        if (instance != null) {
            // With a live instance, stopSelfSafely also clears the running flag and removes
            // location updates before calling stopSelf.
            instance.stopSelfSafely("STOP_REQUESTED");
            return;
        }
        // Fallback when no instance is registered: asks the system to stop the service by class,
        // and any error is swallowed.
        if (context != null) {
            try {
                context.getApplicationContext().stopService(
                        new Intent(context.getApplicationContext(), DriverLocationService.class)
                );
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Cancela a requisição HTTP em voo (se houver) e a captura pontual de GPS
     * pendente. Pode ser chamado com segurança por outros componentes.
     */
    public static void cancelPendingRequests() {
        // getAndSet takes ownership, so only one caller disconnects a given connection through
        // this path; the worker's finally block later finds the reference changed and still calls
        // disconnect itself.
        HttpURLConnection connection = sActiveConnection.getAndSet(null);
        if (connection != null) {
            try {
                // Disconnecting from another thread makes the worker's blocked write or read fail,
                // which ends up in its catch block and then its finally block.
                connection.disconnect();
            } catch (Throwable ignored) {
            }
        }
        DriverLocationService instance = sInstance;
        if (instance != null) {
            // Uses the same take-and-clear pattern, so the token is cancelled at most once from
            // here.
            CancellationTokenSource cts = instance.mCurrentLocCts.getAndSet(null);
            if (cts != null) {
                try {
                    cts.cancel();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    //  Canal de notificação (baixa prioridade = discreta)
    // ---------------------------------------------------------------------------

    public static void ensureLocationNotificationChannel(Context context) {
        if (context == null) return;
        // Notification channels exist only from API 26; older versions post the notification
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager =
                    context.getApplicationContext().getSystemService(NotificationManager.class);
            if (manager == null) return;

            // Low importance with no sound, vibration or badge keeps the ongoing notification
            // quiet. Creating a channel with an existing id is allowed, so this can run on every
            // onCreate and every foreground start.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_LOCATION_TRACKING,
                    "Rastreamento de Localização do Motorista",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Mantém a localização operacional atualizada enquanto o radar ou corrida estiver ativa");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            manager.createNotificationChannel(channel);
        } catch (Throwable e) {
            Log.w(TAG, "Aviso ao criar canal de localização: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------
    //  Ciclo de vida do serviço
    // ---------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so static helpers can reach this instance even before onStartCommand
        // runs.
        sInstance = this;

        ensureLocationNotificationChannel(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The executor must exist before any fix is accepted, because transmitLocationPingAsync
        // drops the point and frees the in-flight flag when it is missing.
        mHttpExecutor = Executors.newSingleThreadExecutor();

        initLocationCallback();
        // Network monitoring is registered once per service instance here, not on each start
        // command.
        registerNetworkRecoveryCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent is handled before anything else, so it works even without permission or a
        // valid session.
        if (intent != null && ACTION_STOP_TRACKING.equals(intent.getAction())) {
            stopSelfSafely("ACTION_STOP_TRACKING");
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String requestedMode = intent.getStringExtra(EXTRA_TRACKING_MODE);
            if (requestedMode != null && !requestedMode.trim().isEmpty()) {
                // Only stored here; the notification built below reads it, and an existing
                // foreground notification is refreshed in the else branch.
                mCurrentMode = requestedMode;
            }
        }

        // Each failed check stops the service before startForeground, so no notification is shown
        // for an unusable session.
        if (!DriverLocationController.hasLocationPermission(this)) {
            Log.w(TAG, "Permissão de localização ausente ao iniciar serviço. Encerrando com segurança.");
            stopSelfSafely("MISSING_LOCATION_PERMISSION");
            return START_NOT_STICKY;
        }

        if (MainActivity.isLoggedOut(this) || !MainActivity.hasAuthCredentials(this)) {
            Log.w(TAG, "Sessão não autenticada ao iniciar serviço de localização. Encerrando.");
            stopSelfSafely("NOT_AUTHENTICATED");
            return START_NOT_STICKY;
        }

        // The first accepted start promotes the service to foreground; later starts only refresh
        // the notification text for a possibly new mode.
        if (!mForegroundStarted) {
            boolean foregroundOk = startLocationForegroundSafe();
            if (!foregroundOk) {
                stopSelfSafely("START_FOREGROUND_FAILED");
                return START_NOT_STICKY;
            }
        } else {
            updateForegroundNotification();
        }

        // Must be set before startFusedLocationUpdates, because requestFreshCurrentLocation and
        // handleFreshLocation return early while it is false.
        sIsRunning = true;
        startFusedLocationUpdates();

        // Not sticky: if the system kills the process, the service is not recreated until some
        // component starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Eleva o serviço para foreground com SERVICE_TYPE_LOCATION sem nunca vazar a
     * exceção para fora.
     *
     * Proteções:
     *  - Retorna boolean indicando sucesso; falhas nunca propagam.
     *  - Garante a existência do canal de notificação antes do startForeground.
     *  - Captura Throwable amplo (não apenas Exception) para cobrir
     *    ForegroundServiceStartNotAllowedException e similares de forma segura.
     */
    private boolean startLocationForegroundSafe() {
        try {
            ensureLocationNotificationChannel(this);
            Notification notification = buildPersistentNotification(mCurrentMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        FOREGROUND_NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            }
            mForegroundStarted = true;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Falha em startForeground(location) (" +
                    t.getClass().getSimpleName() + "): " + t.getMessage());
            return false;
        }
    }

    /**
     * Null or equal modes return early; otherwise the new text is posted only if the service is
     * already in foreground.
     */
    private void applyTrackingMode(String mode) {
        if (mode == null || mode.equals(mCurrentMode)) return;
        mCurrentMode = mode;
        updateForegroundNotification();
    }

    private void updateForegroundNotification() {
        if (!mForegroundStarted) return;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                // Reusing FOREGROUND_NOTIFICATION_ID updates the ongoing notification in place,
                // and setOnlyAlertOnce keeps the update from alerting.
                manager.notify(FOREGROUND_NOTIFICATION_ID, buildPersistentNotification(mCurrentMode));
            }
        } catch (Throwable ignored) {
        }
    }

    private Notification buildPersistentNotification(String mode) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one; the extra carries the path it should open.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("target_url", "/app/driver/index.php");

        // FLAG_IMMUTABLE is required when targeting API 31 and above. UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with the same request code.
        PendingIntent pendingOpen = PendingIntent.getActivity(
                this,
                FOREGROUND_NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String text;
        if (MODE_ACTIVE_RIDE_ONLY.equals(mode)) {
            text = "Corrida em andamento • Localização ativa";
        } else {
            text = "Radar conectado • Localização ativa em segundo plano";
        }

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification right away instead
        // of applying the usual delay for new foreground services.
        return new NotificationCompat.Builder(this, CHANNEL_LOCATION_TRACKING)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("ZalleVo Motorista")
                .setContentText(text)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(pendingOpen)
                .build();
    }

    // ---------------------------------------------------------------------------
    //  FusedLocationProviderClient
    // ---------------------------------------------------------------------------

    private void initLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest location in a batch is evaluated; older ones delivered together
                // are skipped.
                Location location = locationResult.getLastLocation();
                if (location == null) return;
                handleFreshLocation(location);
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                // Availability changes are only logged; the updates stay registered and resume
                // when a fix returns.
                if (!availability.isLocationAvailable()) {
                    Log.w(TAG, "Sinal de localização temporariamente indisponível (GPS desligado ou sem fix).");
                } else {
                    Log.i(TAG, "Sinal de localização disponível novamente.");
                }
            }
        };
    }

    @SuppressLint("MissingPermission")
    private void startFusedLocationUpdates() {
        // Repeated start commands return here and leave the existing registration in place.
        if (mLocationUpdatesActive) return;
        if (mFusedLocationClient == null || mLocationCallback == null) return;
        if (!DriverLocationController.hasLocationPermission(this)) {
            Log.w(TAG, "Permissão de localização ausente ao registrar FusedLocationProviderClient.");
            stopSelfSafely("PERMISSION_REVOKED");
            return;
        }

        try {
            // High accuracy every 10 s with no distance filter, so a parked vehicle still reports.
            // With setWaitForAccurateLocation(false), the first fix is delivered without waiting
            // for a precise one.
            LocationRequest request = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    TARGET_INTERVAL_MS
            )
                    .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MS)
                    .setMaxUpdateDelayMillis(MAX_UPDATE_DELAY_MS)
                    .setMinUpdateDistanceMeters(0f)
                    .setWaitForAccurateLocation(false)
                    .build();

            // Delivery on the main looper puts these callbacks on the same thread as the one-shot
            // request's success listener, so handleFreshLocation is not entered from both at once.
            mFusedLocationClient.requestLocationUpdates(
                    request,
                    mLocationCallback,
                    Looper.getMainLooper()
            );

            mLocationUpdatesActive = true;
            Log.i(TAG, "FusedLocationProviderClient registrado (alta precisão, intervalo alvo 10s).");

            // Solicita também uma captura imediata pontual (reduz tempo de fix inicial).
            requestFreshCurrentLocation();
        } catch (SecurityException e) {
            // A SecurityException stops the service. Other errors are only logged and leave
            // mLocationUpdatesActive false, so a later start command tries again.
            Log.e(TAG, "SecurityException ao iniciar FusedLocationProviderClient: " + e.getMessage());
            stopSelfSafely("SECURITY_EXCEPTION");
        } catch (Throwable t) {
            Log.e(TAG, "Erro ao registrar atualizações de localização: " + t.getMessage());
        }
    }

    private void stopFusedLocationUpdates() {
        if (!mLocationUpdatesActive) return;
        if (mFusedLocationClient != null && mLocationCallback != null) {
            try {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            } catch (Throwable ignored) {
            }
            // The flag is reset only when the client and callback exist, which onCreate sets up
            // before any start.
            mLocationUpdatesActive = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void requestFreshCurrentLocation() {
        // Requires sIsRunning, so a call before onStartCommand sets it, or after a stop, does
        // nothing.
        if (!sIsRunning || mFusedLocationClient == null) return;
        if (!DriverLocationController.hasLocationPermission(this)) return;

        try {
            // Keeps at most one one-shot request open: the previous token is cancelled before a
            // new one is stored.
            CancellationTokenSource previous = mCurrentLocCts.getAndSet(null);
            if (previous != null) {
                try { previous.cancel(); } catch (Throwable ignored) {}
            }

            CancellationTokenSource cts = new CancellationTokenSource();
            mCurrentLocCts.set(cts);

            mFusedLocationClient.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cts.getToken()
            ).addOnSuccessListener(location -> {
                // sIsRunning is checked again because the result can arrive after the service has
                // stopped.
                if (location != null && sIsRunning) {
                    handleFreshLocation(location);
                }
            }).addOnFailureListener(e ->
                    Log.w(TAG, "Aviso ao solicitar captura pontual de GPS: " + e.getMessage())
            );
        } catch (SecurityException e) {
            Log.w(TAG, "Permissão revogada durante getCurrentLocation.");
            stopSelfSafely("PERMISSION_REVOKED");
        } catch (Throwable ignored) {
        }
    }

    private void registerNetworkRecoveryCallback() {
        try {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) return;

            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable also fires for the current network right after registration;
                    // without an earlier loss it does nothing.
                    if (mNetworkWasLost && sIsRunning) {
                        mNetworkWasLost = false;
                        // Forcing lets the recovery fix skip the 7 s spacing, and the one-shot
                        // request supplies a current point instead of waiting for the next
                        // periodic update.
                        mForceNextFreshSend = true;
                        Log.i(TAG, "Conectividade restabelecida. Solicitando nova captura GPS válida.");
                        requestFreshCurrentLocation();
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Losing one network may be followed by another default network, so a loss is
                    // recorded only if no active network with internet remains.
                    if (!isNetworkConnected()) {
                        mNetworkWasLost = true;
                        Log.w(TAG, "Conexão de internet perdida. Aguardando retorno para nova captura.");
                    }
                }
            };

            mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
        } catch (Throwable t) {
            Log.w(TAG, "Aviso ao registrar monitoramento de rede: " + t.getMessage());
        }
    }

    private void unregisterNetworkRecoveryCallback() {
        if (mConnectivityManager == null || mNetworkCallback == null) return;
        try {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        } catch (Throwable ignored) {
        }
        mNetworkCallback = null;
    }

    private boolean isNetworkConnected() {
        // Reports connected when there is no ConnectivityManager or when an error occurs, so a
        // send is attempted rather than blocked.
        if (mConnectivityManager == null) return true;
        try {
            Network active = mConnectivityManager.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(active);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return true;
        }
    }

    // ---------------------------------------------------------------------------
    //  Processamento das capturas reais do GPS
    // ---------------------------------------------------------------------------

    /**
     * Avaliador exclusivo do timestamp REAL da captura (GPS), nunca do horário da
     * rede. Dispara no máximo um envio assíncrono por captura realmente nova.
     */
    private void handleFreshLocation(Location location) {
        if (!sIsRunning) return;

        // Permission and session are rechecked on every fix, so a revoke or logout while running
        // stops the service at the next delivery.
        if (!DriverLocationController.hasLocationPermission(this)) {
            Log.w(TAG, "Permissão de localização revogada durante rastreamento. Parando serviço.");
            stopSelfSafely("PERMISSION_REVOKED_RUNTIME");
            return;
        }

        if (MainActivity.isLoggedOut(this)
                || !MainActivity.hasAuthCredentials(this)
                || DriverLocationController.isAuthPaused()) {
            stopSelfSafely("AUTH_STOPPED_RUNTIME");
            return;
        }

        // Mock fixes are dropped after a log and do not touch the deduplication state.
        if (isMockLocation(location)) {
            Log.w(TAG, "Localização simulada (mock) detectada e descartada.");
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (Double.isNaN(latitude) || Double.isInfinite(latitude)
                || Double.isNaN(longitude) || Double.isInfinite(longitude)) return;
        if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) return;
        // A point within 0.0001 degrees of both zeros (about 11 m) is treated as an unset fix and
        // dropped.
        if (Math.abs(latitude) < 0.0001 && Math.abs(longitude) < 0.0001) return;

        // A fix without accuracy is dropped, so every sent point has an accuracy in (0, 150]
        // meters; for example, 180 m is rejected and 12.4 m passes.
        if (!location.hasAccuracy()) return;
        float accuracy = location.getAccuracy();
        if (Float.isNaN(accuracy) || Float.isInfinite(accuracy) || accuracy <= 0f
                || accuracy > MAX_ACCEPTED_ACCURACY_METERS) {
            Log.d(TAG, "Captura descartada por precisão insuficiente (" + Math.round(accuracy) + "m).");
            return;
        }

        long gpsWallTimeMs = location.getTime();
        long gpsMonotonicNanos = location.getElapsedRealtimeNanos();
        // Both clocks are required; zero or negative values mean the fix was not stamped.
        if (gpsWallTimeMs <= 0 || gpsMonotonicNanos <= 0) return;

        // Monotonic age is not affected by changes to the device clock. Example: now
        // 100_000_000_000 ns and fix at 80_000_000_000 ns gives 20_000 ms, under 25_000, so the
        // fix is accepted.
        long monotonicDeltaMs = (SystemClock.elapsedRealtimeNanos() - gpsMonotonicNanos) / 1_000_000L;
        // Wall-clock age is checked too, because gpsWallTimeMs is the value sent as gps_timestamp.
        long wallClockDeltaMs = System.currentTimeMillis() - gpsWallTimeMs;

        // Negative ages down to -5000 ms are tolerated as small clock skew; anything beyond that
        // is a timestamp from the future.
        if (monotonicDeltaMs > MAX_MONOTONIC_AGE_MS || monotonicDeltaMs < -5000L) {
            Log.d(TAG, "Captura descartada por idade monotônica inválida (" + monotonicDeltaMs + "ms).");
            return;
        }
        if (wallClockDeltaMs > MAX_WALL_AGE_MS || wallClockDeltaMs < -10000L) {
            Log.d(TAG, "Captura descartada por idade de relógio inválida (" + wallClockDeltaMs + "ms).");
            return;
        }

        // Both timestamps must strictly increase, so the same fix arriving from the one-shot
        // request and the periodic stream is sent at most once.
        if (gpsWallTimeMs <= mLastAcceptedCaptureTimeMs
                || gpsMonotonicNanos <= mLastAcceptedElapsedNanos) {
            return;
        }

        long nowMonotonicMs = SystemClock.elapsedRealtime();
        long sinceLastSendMs = nowMonotonicMs - mLastSentElapsedMs;
        // Example: last send at 50_000 ms and now 55_000 ms gives 5_000 < 7_000, so the fix is
        // skipped unless mForceNextFreshSend is set. The zero check lets the very first fix
        // through.
        if (!mForceNextFreshSend && mLastSentElapsedMs > 0 && sinceLastSendMs < MIN_SEND_SPACING_MS) {
            return;
        }

        // Offline fixes are not queued; marking the loss makes the next onAvailable force a fresh
        // capture.
        if (!isNetworkConnected()) {
            mNetworkWasLost = true;
            return;
        }

        // Claims the single send slot. While a POST is still running, this fix is dropped rather
        // than queued, and no state has been changed yet.
        if (!mPingInFlight.compareAndSet(false, true)) {
            return;
        }

        float heading = mLastValidHeading;
        if (location.hasBearing()) {
            float bearing = location.getBearing();
            if (!Float.isNaN(bearing) && !Float.isInfinite(bearing)) {
                // Normalizes to [0, 360): a bearing of -30 gives (-30 + 360) % 360 = 330, and 370
                // gives (10 + 360) % 360 = 10.
                heading = ((bearing % 360f) + 360f) % 360f;
                mLastValidHeading = heading;
            }
        }

        // State is committed only after every check and the in-flight claim succeed, so a
        // discarded fix never advances the ordering or the spacing.
        mLastAcceptedCaptureTimeMs = gpsWallTimeMs;
        mLastAcceptedElapsedNanos = gpsMonotonicNanos;
        mLastSentElapsedMs = nowMonotonicMs;
        mForceNextFreshSend = false;

        // Repassa os metadados reais do Location original (heading, accuracy,
        // timestamp GPS) ao endpoint de ping.
        transmitLocationPingAsync(latitude, longitude, heading, gpsWallTimeMs, accuracy);
    }

    private boolean isMockLocation(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    // ---------------------------------------------------------------------------
    //  Envio ao backend via HTTP
    // ---------------------------------------------------------------------------

    private void transmitLocationPingAsync(final double latitude,
                                           final double longitude,
                                           final float heading,
                                           final long capturedAtWallTimeMs,
                                           final float accuracy) {
        // Uses a local copy because onDestroy nulls the field. A missing or shut-down executor
        // must free the in-flight flag here, since no worker will run.
        ExecutorService executor = mHttpExecutor;
        if (executor == null || executor.isShutdown()) {
            mPingInFlight.set(false);
            return;
        }

        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                Context appContext = getApplicationContext();
                // Rechecked on the worker because the service may have stopped, or the session
                // ended, while the task waited.
                if (!sIsRunning
                        || MainActivity.isLoggedOut(appContext)
                        || DriverLocationController.isAuthPaused()) {
                    return;
                }

                // One cookie snapshot is used for both the token and the driver id lookup, so both
                // come from the same session.
                String cookieHeaderSnapshot = MainActivity.getConsolidatedAuthCookies(appContext);
                String persistentToken = MainActivity.extractPersistentAuthToken(cookieHeaderSnapshot);

                boolean hasCookie = cookieHeaderSnapshot != null && !cookieHeaderSnapshot.isEmpty();
                boolean hasToken = persistentToken != null && !persistentToken.isEmpty();

                // With neither cookie nor token, the session is reported invalid and nothing is
                // sent.
                if (!hasCookie && !hasToken) {
                    DriverLocationController.onAuthenticationInvalid(appContext);
                    return;
                }

                // Se a captura ficou velha demais entre aceitar e disparar, descarta.
                if (System.currentTimeMillis() - capturedAtWallTimeMs > MAX_WALL_AGE_MS) {
                    return;
                }

                URL url = new URL(PING_ENDPOINT_URL);
                connection = (HttpURLConnection) url.openConnection();
                // Published before any network I/O, so cancelPendingRequests can disconnect it
                // during connect, write or read.
                sActiveConnection.set(connection);

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The 6 s connect and read timeouts bound how long the single worker, and with it
                // the in-flight flag, stays busy.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                // A false return means headers could not be applied; the session is reported
                // invalid and nothing is sent.
                if (!MainActivity.applyAuthHeaders(connection, appContext)) {
                    DriverLocationController.onAuthenticationInvalid(appContext);
                    return;
                }

                StringBuilder body = new StringBuilder();
                body.append("action=ping_location");
                // Locale.US guarantees a dot as the decimal separator; with seven decimals,
                // -23.5505 becomes -23.5505000.
                body.append("&lat=").append(URLEncoder.encode(String.format(Locale.US, "%.7f", latitude), "UTF-8"));
                body.append("&lng=").append(URLEncoder.encode(String.format(Locale.US, "%.7f", longitude), "UTF-8"));
                // Metadados reais do GPS.
                body.append("&heading=").append(URLEncoder.encode(String.format(Locale.US, "%.1f", heading), "UTF-8"));
                body.append("&gps_timestamp=").append(URLEncoder.encode(String.valueOf(capturedAtWallTimeMs), "UTF-8"));
                body.append("&gps_accuracy=").append(URLEncoder.encode(String.format(Locale.US, "%.1f", accuracy), "UTF-8"));

                int driverId = MainActivity.getAuthenticatedDriverIdForSession(
                        appContext,
                        cookieHeaderSnapshot
                );
                // The field is sent only for a positive id; 0 or less leaves driver_id out of the
                // body.
                if (driverId > 0) {
                    body.append("&driver_id=").append(driverId);
                }

                if (hasToken) {
                    body.append("&auth_token=").append(URLEncoder.encode(persistentToken, "UTF-8"));
                }

                byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(bodyBytes.length);

                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bodyBytes);
                    os.flush();
                }

                int responseCode = connection.getResponseCode();
                // 401 and 403 end the session through the controller; any other non-200 code is
                // only logged.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Log.w(TAG, "Servidor rejeitou autenticação no ping de localização (HTTP "
                            + responseCode + "). Interrompendo envio.");
                    DriverLocationController.onAuthenticationInvalid(appContext);
                    return;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = readStreamSafely(connection.getInputStream());
                    handlePingSuccessResponse(appContext, response);
                } else {
                    // Falha não fatal: não interrompe a coleta; o próximo ponto válido
                    // será enviado normalmente quando houver captura aceita.
                    Log.w(TAG, "Ping de localização retornou HTTP " + responseCode + ".");
                }
            } catch (Throwable t) {
                // Isolamento: qualquer falha de rede aqui não interrompe
                // o FusedLocationProviderClient nem trava o serviço.
                if (sIsRunning) {
                    // Logged only while running, so failures caused by a stop disconnecting the
                    // connection stay quiet.
                    Log.w(TAG, "Falha temporária ao transmitir ping de localização: "
                            + t.getClass().getSimpleName());
                }
            } finally {
                if (connection != null) {
                    // compareAndSet clears the shared reference only if it still holds this
                    // connection, leaving a newer one untouched.
                    sActiveConnection.compareAndSet(connection, null);
                    try { connection.disconnect(); } catch (Throwable ignored) {}
                }
                // Runs last on every path, including early returns, so the next accepted fix can
                // send.
                mPingInFlight.set(false);
            }
        });
    }

    /**
     * Atualiza o estado operacional (plugin/botão) quando a resposta do backend
     * indica corrida ativa ou motorista offline.
     */
    private void handlePingSuccessResponse(Context context, String response) {
        if (response == null || response.trim().isEmpty()) return;
        try {
            JSONObject json = new JSONObject(response);
            // Unless success is true, the body is ignored entirely.
            if (!json.optBoolean("success", false)) return;

            // A positive driver_id is cached against the current cookie set, for later lookups by
            // getAuthenticatedDriverIdForSession.
            int authenticatedDriverId = json.optInt("driver_id", 0);
            if (authenticatedDriverId > 0) {
                MainActivity.cacheAuthenticatedDriverId(
                        context,
                        MainActivity.getConsolidatedAuthCookies(context),
                        authenticatedDriverId
                );
            }

            // A missing or null active_rides leaves ride state unchanged, and an empty array means
            // no ride. The plugin and controller are updated only when the value differs from the
            // stored one.
            if (json.has("active_rides") && !json.isNull("active_rides")) {
                JSONArray activeRides = json.optJSONArray("active_rides");
                boolean hasActiveRide = (activeRides != null && activeRides.length() > 0);
                boolean currentlyKnown = DriverOverlayPlugin.hasActiveRide(context);
                if (hasActiveRide != currentlyKnown) {
                    DriverOverlayPlugin.setActiveRide(context, hasActiveRide);
                    DriverLocationController.onActiveRideStateChanged(context, hasActiveRide, null);
                }
            }

            // Only an explicit is_online false has an effect; a missing key or true leaves the
            // online state as it is.
            if (json.has("is_online") && !json.optBoolean("is_online", true)) {
                DriverFloatingButtonManager.setOnline(context, false);
                DriverLocationController.onDriverOnlineStateChanged(context, false, null);
            }
        } catch (Throwable ignored) {
            // Resposta malformada é ignorada.
        }
    }

    /**
     * Lines are joined without separators. Any read error returns an empty string, which
     * handlePingSuccessResponse ignores.
     */
    private static String readStreamSafely(InputStream inputStream) {
        if (inputStream == null) return "";
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8)
        )) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------
    //  Encerramento seguro e cleanup completo
    // ---------------------------------------------------------------------------

    private void stopSelfSafely(String reason) {
        Log.i(TAG, "Encerrando DriverLocationService [" + reason + "].");
        // Cleared first, so callbacks and queued work that check sIsRunning stop acting before
        // teardown.
        sIsRunning = false;
        stopFusedLocationUpdates();
        cancelPendingRequests();
        // stopSelf leads to onDestroy, which repeats these steps and also releases network
        // monitoring, the executor and the foreground notification.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        sIsRunning = false;

        // The active flag, the null checks and getAndSet make these calls do nothing when
        // stopSelfSafely has already run them.
        stopFusedLocationUpdates();
        unregisterNetworkRecoveryCallback();
        cancelPendingRequests();

        if (mHttpExecutor != null) {
            try {
                // shutdownNow interrupts a running ping and discards queued ones; pending tasks
                // never run their finally blocks.
                mHttpExecutor.shutdownNow();
            } catch (Throwable ignored) {
            }
            mHttpExecutor = null;
        }

        if (mForegroundStarted) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {
            }
            mForegroundStarted = false;
        }

        // Clears the static reference only if it still points to this instance, so a newer
        // instance is not unpublished.
        if (sInstance == this) {
            sInstance = null;
        }

        Log.i(TAG, "DriverLocationService finalizado (onDestroy).");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported and returns null.
        return null;
    }
}
