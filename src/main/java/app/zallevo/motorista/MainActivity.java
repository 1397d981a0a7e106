/*
 * Hosts the driver web app inside a Capacitor WebView and handles the native side around it:
 * system bar layout, notification channels and permission, camera, microphone and geolocation
 * grants for the app's own hosts, and routing of push-notification intents into the page. Session
 * state lives in a private SharedPreferences file: the last cookie header, a driver id tied to a
 * hash of the session, and a logged-out flag. Static helpers read this state to build
 * authenticated HTTP requests. The FCM token is fetched at start, cached in a second preferences
 * file and posted to the auth endpoint on a background thread, with a fallback URL on 404. Page
 * loads seen by the chrome client trigger that sync on app pages and token revocation on logout
 * pages.
 */
package app.zallevo.motorista;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * BridgeActivity creates the Bridge and its WebView inside super.onCreate, and this class
 * configures them after that call returns.
 */
public class MainActivity extends BridgeActivity {
    private static final String TAG = "RidesMainActivity";
    /**
     * Private preferences file shared by every static session helper below, so the name and the
     * key names must stay the same for saved values to be found again.
     */
    private static final String AUTH_PREFS_NAME = "zallevo_auth_prefs";
    private static final String KEY_SAVED_COOKIES = "saved_cookies";
    /**
     * The driver id and the session hash are written and removed together; a stored id counts only
     * while the stored hash matches the current session key.
     */
    private static final String KEY_AUTH_DRIVER_ID = "auth_driver_id";
    private static final String KEY_AUTH_DRIVER_SESSION_HASH = "auth_driver_session_hash";
    /**
     * Set to true by clearAuthSession and to false by onSessionAuthenticated. While it is true,
     * getConsolidatedAuthCookies returns an empty string even if the WebView still holds cookies.
     */
    private static final String KEY_IS_LOGGED_OUT = "is_logged_out";
    
    /**
     * Host used both to build absolute URLs and to check them. The checks also accept any
     * subdomain ending in "." plus this value.
     */
    public static final String BASE_DOMAIN = "rides.example";
    /**
     * Contains "/app/", which is the condition syncFcmTokenStatic checks before it retries against
     * the fallback URL after a 404.
     */
    public static final String PRIMARY_API_URL = "https://rides.example/app/api/auth.php";
    public static final String FALLBACK_API_URL = "https://rides.example/api/auth.php";
    /**
     * Sent as the app_version field in the FCM registration body.
     */
    public static final String APP_VERSION = "1.0.0";

    /**
     * Volatile so reads from other threads see the value written by onResume and onPause. It is
     * true between those two callbacks.
     */
    public static volatile boolean isAppInForeground;

    /**
     * Weak so this static holder does not keep the bridge, and through it the activity, alive
     * after destruction.
     */
    private static WeakReference<Bridge> sAppBridge;

    @Nullable
    public static Bridge getAppBridge() {
        // Returns null both before any bridge has been captured and after the referenced bridge
        // has been collected, so callers must check for null.
        return sAppBridge != null ? sAppBridge.get() : null;
    }

    // Armazena o payload JSON da notificação FCM caso a WebView ainda esteja carregando (cold start)
    private volatile String mPendingPushPayloadJson = null;
    /**
     * Request code sent with the POST_NOTIFICATIONS request in checkNotificationPermission.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registrar plugin
        registerPlugin(DriverOverlayPlugin.class);

        // The plugin must be registered before this call because Capacitor builds the bridge
        // inside it, and getBridge is only usable after it returns.
        super.onCreate(savedInstanceState);

        // Garantir que as barras do sistema estejam sempre visíveis e navegáveis
        ensureSystemBarsVisible();

        // Ajustar o Padding da WebView para evitar sobreposição com Status/Navigation Bars
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Pads the content root by the current bar sizes so web content sits between the
            // status bar and the navigation bar. The listener runs again whenever the insets
            // change, for example on rotation.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
                Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                
                // Define padding para evitar invasão
                view.setPadding(0, statusBarsInsets.top, 0, navBarsInsets.bottom);
                // Returns the insets unconsumed so child views still receive them.
                return windowInsets;
            });
        }

        // Inicializar canais de notificação e permissões
        createNotificationChannels();
        // Does nothing below Android 13 or when the permission is already granted.
        checkNotificationPermission();

        // Prefetch na inicialização do FCM
        initializeFcmToken();

        // Captura a instância da bridge após a inicialização do Capacitor
        Bridge bridge = getBridge();
        // The static reference is set only when a bridge exists. Otherwise it keeps its earlier
        // value, which may be null.
        if (bridge != null) {
            sAppBridge = new WeakReference<>(bridge);
        }

        // Configurar ZalleVoWebChromeClient e as configurações essenciais da WebView
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            
            // VISUALIZAR DEBUG DA WEB VIEW (Restrito a builds de debug)
            boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // Follows the debuggable flag of the installed build, so remote inspection is switched
            // on for debug builds and off otherwise.
            WebView.setWebContentsDebuggingEnabled(isDebuggable);
            
            // HABILITAR COOKIES PERSISTENTES
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookies are allowed for this WebView only; the call takes the WebView as
            // its target.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            
            // CONFIGURAR WEBVIEW SETTINGS PARA GEOLOCALIZAÇÃO E STORAGE
            WebSettings settings = webView.getSettings();
            // Geolocation must be enabled for onGeolocationPermissionsShowPrompt in the chrome
            // client to be called at all.
            settings.setGeolocationEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // DOM and database storage let the web app keep local state between launches.
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            
            // CONFIGURAR O CHROME CLIENT CUSTOMIZADO
            webView.setWebChromeClient(new ZalleVoWebChromeClient(bridge));
            Log.d(TAG, "ZalleVoWebChromeClient inicializado com sucesso.");
        }

        // Processar a Intent inicial caso o app tenha sido aberto por uma push notification
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer notification intent instead of the one that
        // started the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Garante que as barras do sistema estejam aparentes e gerenciáveis conforme o User Experience.
     */
    private void ensureSystemBarsVisible() {
        Window window = getWindow();

        // Clearing FLAG_FULLSCREEN and adding FLAG_FORCE_NOT_FULLSCREEN keeps the status bar shown
        // even if a theme or earlier code asked for fullscreen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // With decor fitting on, the window itself stays clear of the system bars, and the padding
        // listener in onCreate handles the content view.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (windowInsetsController != null) {
            // Shows both bar types. If they are hidden later, the swipe behavior lets the user
            // bring them back.
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // Comportamento padrão: barras reaparecem ao deslizar
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        }

        // Cores padrão da barra de status/navegação (azul escuro)
        window.setStatusBarColor(Color.parseColor("#0B397F"));
        // Both bars get the same color as the status bar.
        window.setNavigationBarColor(Color.parseColor("#0B397F"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the floating-button and sync calls below, so any code they run sees the app
        // as in the foreground.
        isAppInForeground = true;

        // Garante que o estado do bridge WebView seja atualizado caso ele tenha sido reiniciado
        if (getBridge() != null) {
            // Refreshed on every resume in case the bridge instance was recreated while the
            // activity was paused.
            sAppBridge = new WeakReference<>(getBridge());
        }

        // Verifica visibilidade das barras ao retornar
        ensureSystemBarsVisible();

        // Esconder botão flutuante quando voltar para o app principal
        DriverFloatingButtonManager.hide();
        
        // Sincronizar token FCM pendente no resume
        syncFcmTokenWithBackend();
        
        // Sincronizar estado real do switch Online com o servidor no onResume
        DriverFloatingButtonManager.syncRealOnlineStatusAsync(this);
        
        // GPS persistente com o app em primeiro plano
        DriverLocationController.onAppForegrounded(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code is handled here. Permission state is read again from the
        // system instead of trusting grantResults.
        if (requestCode == DriverLocationController.REQUEST_LOCATION_PERMISSIONS) {
            // Resultado do pedido de permissão de localização
            boolean hasPermission = DriverLocationController.hasLocationPermission(this);
            // Passes the state read on the previous line, not the array from the dialog.
            DriverLocationController.onLocationPermissionResult(this, hasPermission);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before deciding whether to show the floating button.
        isAppInForeground = false;
        
        // Mostrar botão flutuante sobre outros apps somente se estiver Online
        if (DriverFloatingButtonManager.isOnline(this)) {
            // The floating button is shown over other apps only while the driver is online.
            // Otherwise any visible button is hidden.
            DriverFloatingButtonManager.show(this);
        } else {
            // Hiding here also covers a button left visible from an earlier pause.
            DriverFloatingButtonManager.hide();
        }
        
        // Verificar/sincronizar estado real ao ir para background
        DriverFloatingButtonManager.syncRealOnlineStatusAsync(this);
    }

    /**
     * Cria os canais de notificação do app e do serviço de localização.
     */
    private void createNotificationChannels() {
        // Channels have to exist before a notification or a foreground-service notification is
        // posted on Android 8+, so they are created during onCreate.
        ZalleVoFirebaseService.ensureNotificationChannels(this);
        // Creates the channel used by the location service's notification.
        DriverLocationService.ensureLocationNotificationChannel(this);
        Log.d(TAG, "Canais de notificação do app Motorista configurados com sucesso.");
    }

    /**
     * Solicita permissão de exibição de notificações no Android 13 (Tiramisu+)
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is made at most once per onCreate, and only when the permission is
            // missing at that moment.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Solicitando permissão POST_NOTIFICATIONS (Android 13+)...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * Obter e cachear o Firebase Messaging Token em background ao abrir o app.
     */
    private void initializeFcmToken() {
        try {
            // Asynchronous. The listener runs on the main thread after the token task finishes, so
            // startup does not wait for the network.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Falha ao obter token FCM na inicialização", task.getException());
                        return;
                    }

                    // A successful task with a null token stores nothing and starts no sync.
                    String token = task.getResult();
                    if (token != null) {
                        // The file name "zallevo_fcm_prefs" and the key "fcm_token" must match the
                        // ones read in syncFcmTokenStatic and revokeFcmTokenWithBackend.
                        SharedPreferences prefs = getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
                        prefs.edit().putString("fcm_token", token).apply();
                        // Logs only the masked form of the token.
                        Log.i(TAG, "Token FCM obtido na inicialização: " + ZalleVoFirebaseService.maskToken(token));
                        
                        // Sincronizar com backend
                        syncFcmTokenWithBackend();
                    }
                });
        } catch (Throwable e) {
            // Throwable is caught so a missing Firebase configuration does not stop the activity
            // from starting; the app then runs without a cached token.
            Log.w(TAG, "FirebaseMessaging não inicializado (verifique google-services.json do app): " + e.getMessage());
        }
    }

    /**
     * Processa as extras recebidas na Intent (Cold Start ou redirecionamento nativo em Warm Start)
     */
    private void handleNotificationIntent(@Nullable Intent intent) {
        // A null intent is ignored. Intents without the extras below fall through both branches
        // and do nothing.
        if (intent == null) return;

        String targetUrl = intent.getStringExtra("target_url");
        if (targetUrl == null && intent.getExtras() != null) {
            targetUrl = intent.getExtras().getString("target_url");
        }

        String pushType = intent.getStringExtra("push_type");
        if (pushType == null && intent.getExtras() != null) {
            // If "push_type" is absent, the value of the plain "type" extra is used instead.
            pushType = intent.getExtras().getString("type");
        }

        // Each id extra is optional, stays null when absent, and is added to the payload only when
        // present.
        String rideId = intent.getStringExtra("ride_id");
        String carpoolId = intent.getStringExtra("carpool_id");

        String caronaId = intent.getStringExtra("carona_id");

        String bookingId = intent.getStringExtra("booking_id");

        String conversationId = intent.getStringExtra("conversation_id");
        String chatId = intent.getStringExtra("chat_id");
        String threadId = intent.getStringExtra("thread_id");
        String senderId = intent.getStringExtra("sender_id");

        if (targetUrl != null && isAuthorizedInternalDriverUrl(targetUrl)) {
            String url = targetUrl.trim();
            if (url.startsWith("http://" + BASE_DOMAIN)) url = url.replace("http://" + BASE_DOMAIN, "https://" + BASE_DOMAIN);
            // A URL without a scheme is treated as a path on the base host. A leading slash is
            // added when missing before the https origin is prepended.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.startsWith("/")) url = "/" + url;
                url = "https://" + BASE_DOMAIN + url;
            }
            // Upgrades any remaining http URL, for example a subdomain of the base host, to https.
            if (url.startsWith("http://")) url = url.replace("http://", "https://");
            
            Log.i(TAG, "Redirecionando WebView para URL de notificação: " + url);
            
            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                String finalUrl = url; // Variável final para a expressão lambda
                // loadUrl must run on the WebView's thread, and posting also queues it after any
                // work already pending there.
                bridge.getWebView().post(() -> {
                    bridge.getWebView().loadUrl(finalUrl);
                });
            }
        }

        // Builds a payload only when a non-blank push type exists. A notification that carries
        // just a target URL only redirects.
        if (pushType != null && !pushType.trim().isEmpty()) {
            try {
                // The payload holds "type" plus only the extras that were present, under the same
                // key names as the extras.
                JSONObject payload = new JSONObject();
                payload.put("type", pushType);
                if (targetUrl != null)
                    payload.put("target_url", targetUrl);
                if (rideId != null)
                    payload.put("ride_id", rideId);
                if (carpoolId != null)
                    payload.put("carpool_id", carpoolId);

                if (caronaId != null)
                    payload.put("carona_id", caronaId);
                if (bookingId != null)
                    payload.put("booking_id", bookingId);
                if (conversationId != null)
                    payload.put("conversation_id", conversationId);
                if (chatId != null)
                    payload.put("chat_id", chatId);
                if (threadId != null)
                    payload.put("thread_id", threadId);
                if (senderId != null)
                    payload.put("sender_id", senderId);

                // The payload is stored before dispatch. If the page has not yet defined
                // window.onZalleVoPushOpened, it stays pending and is dispatched again when a page
                // under /app/ or index.php finishes loading.
                mPendingPushPayloadJson = payload.toString();
                dispatchPendingPushPayloadIfReady();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Dispara os dados da push pendente para o JavaScript da WebView
     * chamando a função global window.onZalleVoPushOpened()
     */
    public void dispatchPendingPushPayloadIfReady() {
        // Reads the volatile field once, so the script and the later check use the same payload
        // even if the field changes meanwhile.
        final String payloadJson = mPendingPushPayloadJson;
        // No payload is pending, so nothing is sent to the page.
        if (payloadJson == null || payloadJson.isEmpty()) return;

        final Bridge bridge = getBridge();
        // Without a WebView the payload stays pending and is retried on the next call.
        if (bridge == null || bridge.getWebView() == null) return;

        bridge.getWebView().post(() -> {
            // The JSON is embedded as a JavaScript object literal and passed to the page handler.
            // The function returns a marker string so the callback can tell whether the handler
            // existed.
            String script = "(function(){ " +
                            "if (typeof window.onZalleVoPushOpened === 'function') { " +
                            "window.onZalleVoPushOpened(" + payloadJson + "); " +
                            "return 'dispatched'; " +
                            "} " +
                            "return 'pending'; " +
                            "})()";
            // evaluateJavascript hands back the result JSON-encoded, for example the text
            // "dispatched" including its quotes, so the check uses contains rather than equals.
            bridge.getWebView().evaluateJavascript(script, value -> {
                if (value != null && value.contains("dispatched")) {
                    // Cleared only after a confirmed dispatch. A "pending" result keeps the
                    // payload for the next load of an index.php or /app/ page.
                    mPendingPushPayloadJson = null;
                }
            });
        });
    }

    public static boolean isAuthorizedInternalDriverUrl(@Nullable String url) {
        if (url == null) return false;
        url = url.trim();
        // Any ".." anywhere, and scheme-relative URLs starting with "//", are rejected before any
        // parsing.
        if (url.contains("..") || url.startsWith("//")) return false;

        // A relative "/app/" path is accepted without further checks.
        if (url.startsWith("/app/")) return true;

        try {
            android.net.Uri uri = android.net.Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();

            // All four conditions must hold. A missing host or path, as in "mailto:x", fails.
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) &&
                    host != null
                    && (host.equalsIgnoreCase(BASE_DOMAIN) || host.toLowerCase(java.util.Locale.US).endsWith("." + BASE_DOMAIN))
                    && path != null
                    && path.startsWith("/app/")) {
                return true;
            }
        } catch (Throwable e) {
        }
        // Reached for every other input, including inputs whose parsing threw.
        return false;
    }

    // ==========================================================================
    // CLASSE CUSTOMIZADA PARA GESTÃO DE CÂMERA, GPS E VISUALIZAÇÃO WEB
    // ==========================================================================
    public static class ZalleVoWebChromeClient extends BridgeWebChromeClient {

        /**
         * Kept so the client can reach the hosting activity and its Context from WebView
         * callbacks.
         */
        private final Bridge bridgeInstance;

        public ZalleVoWebChromeClient(Bridge bridge) {
            super(bridge);
            this.bridgeInstance = bridge;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The superclass is called first so Capacitor's own progress handling still runs.
            super.onProgressChanged(view, newProgress);

            // Acts only when a load reports 100 percent. The branches are tested in order, so a
            // URL containing both "logout" and "/app/" is handled as a logout.
            if (newProgress == 100 && view != null) {
                String currentUrl = view.getUrl();
                // Only pages on the app's own hosts, as accepted by isAuthorizedUri, can trigger
                // logout, login or session handling.
                if (currentUrl != null && isAuthorizedUri(android.net.Uri.parse(currentUrl))) {

                    if (currentUrl.contains("logout")) {
                        // The hosting activity is checked before the cast, and nothing happens if
                        // it is not a MainActivity.
                        if (bridgeInstance.getActivity() instanceof MainActivity) {
                            ((MainActivity) bridgeInstance.getActivity()).revokeFcmTokenWithBackend();
                        }
                    } else if (currentUrl.contains("login.php") || currentUrl.contains("/login")) {
                        // Tela de login visitada
                        if (bridgeInstance.getActivity() instanceof MainActivity) {
                            // Matches "login.php" or "/login" anywhere in the URL once logout has
                            // been ruled out.
                            DriverLocationController.onLoginScreenVisited((MainActivity) bridgeInstance.getActivity());
                        }
                    } else if (currentUrl.contains("index.php") || currentUrl.contains("/app/")) {
                        if (bridgeInstance.getActivity() instanceof MainActivity) {
                            // Reaching index.php or any /app/ page is taken as proof of an
                            // authenticated session, which clears the logged-out flag before the
                            // syncs below read it.
                            MainActivity mainAct = (MainActivity) bridgeInstance.getActivity();
                            // Ao entrar no Index ou URLs protegidas/seguras após login ou cold start com sessão válida
                            onSessionAuthenticated(mainAct);
                            // This can run on every load of an app page. The session key check in
                            // syncFcmTokenStatic stops repeat posts while the token and cookies
                            // stay the same.
                            mainAct.syncFcmTokenWithBackend();
                            
                            // Sincronizar estado real do switch Online com o servidor
                            DriverFloatingButtonManager.syncRealOnlineStatusAsync(mainAct);
                            
                            // Sincronizar o GPS ao entrar motorista logado
                            DriverLocationController.onSessionAuthenticated(mainAct, mainAct);

                            // Verificar se possui notificação pendente para abrir na tela (Cold Start ou Warm Start)
                            mainAct.dispatchPendingPushPayloadIfReady();
                        }
                    }
                }
            }
        }

        /**
         * Null, blank or unparsable origins are refused.
         */
        private boolean isAuthorizedOrigin(@Nullable String originUrl) {
            if (originUrl == null || originUrl.trim().isEmpty()) return false;
            try {
                return isAuthorizedUri(android.net.Uri.parse(originUrl));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Accepts https for the base host, its subdomains and localhost, and accepts http only for
         * localhost and 127.0.0.1. Every other scheme, and any URI without a host, is refused.
         */
        private boolean isAuthorizedUri(@Nullable android.net.Uri uri) {
            if (uri == null) return false;
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null) return false;

            if ("https".equalsIgnoreCase(scheme)) {
                return host.equalsIgnoreCase(BASE_DOMAIN) ||
                       host.toLowerCase(java.util.Locale.US).endsWith("." + BASE_DOMAIN) ||
                       host.equalsIgnoreCase("localhost");
            }
            if ("http".equalsIgnoreCase(scheme)) {
                // Apenas localhost/127.0.0.1 para dev
                return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1");
            }
            // Schemes such as file or data reach this line and are refused.
            return false;
        }

        // Origem auditada antes de conceder GPS (não basta verificar o sistema)
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Unknown origins are denied at once with retain set to false, so the WebView will ask
            // again next time.
            if (!isAuthorizedOrigin(origin)) {
                Log.w(TAG, "Geolocalização RECUSADA para origem não autorizada: " + origin);
                if (callback != null) {
                    callback.invoke(origin, false, false);
                }
                return;
            }

            boolean coarseGranted = ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean fineGranted = ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // With neither location permission granted, BridgeWebChromeClient handles the prompt.
            // Otherwise the origin is granted directly without being retained.
            if (!coarseGranted && !fineGranted) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            } else if (callback != null) {
                // Conceder a permissão no WebView (já permitida no Android)
                callback.invoke(origin, true, false);
            }
        }

        // Permissão de câmera/microfone com verificação de origem e runOnUiThread
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // A null request is ignored without a deny.
            if (request == null) return;

            android.net.Uri origin = request.getOrigin();
            // Any origin outside isAuthorizedUri is denied before any Android permission is
            // checked.
            if (!isAuthorizedUri(origin)) {
                Log.w(TAG, "Câmera/Microfone RECUSADO para origem não autorizada: " + origin);
                request.deny();
                return;
            }

            // Each requested web resource is mapped to the Android permission it needs. Only video
            // capture, which needs CAMERA, and audio capture, which needs RECORD_AUDIO, are
            // mapped.
            String[] requestedResources = request.getResources();
            java.util.List<String> missingPermissions = new java.util.ArrayList<>();

            for (String r : requestedResources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                    if (ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.CAMERA);
                    }
                }
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                    if (ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
            }

            // When all mapped permissions are already granted, the request is answered directly.
            if (missingPermissions.isEmpty()) {
                // Granting is posted to the UI thread, because the WebView expects the answer on
                // its own thread.
                bridgeInstance.getActivity().runOnUiThread(() -> {
                    try {
                        // Grants the full list the page asked for.
                        request.grant(request.getResources());
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao conceder recursos da WebView: " + e.getMessage());
                    }
                });
            } else {
                // With a permission missing, BridgeWebChromeClient handles the request.
                super.onPermissionRequest(request);
            }
        }
    }

    /**
     * Retorna a URL principal da Auth API.
     */
    public String getPrimaryApiUrl() {
        return PRIMARY_API_URL;
    }

    /**
     * Verifica se o motorista está deslogado globalmente.
     */
    public static boolean isLoggedOut(@Nullable Context context) {
        // A null context counts as logged out.
        if (context == null)
            return true;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    AUTH_PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_IS_LOGGED_OUT, false);
        } catch (Throwable e) {
            // If the preferences cannot be read, the driver is treated as not logged out.
            return false;
        }
    }

    /**
     * Chamado ao autenticar: remove a marca de logout.
     */
    public static void onSessionAuthenticated(@Nullable Context context) {
        if (context == null)
            return;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    AUTH_PREFS_NAME, Context.MODE_PRIVATE);
            // Only the flag is changed here. Cookies and the cached driver id are left as they
            // are.
            prefs.edit().putBoolean(KEY_IS_LOGGED_OUT, false).apply();
        } catch (Throwable e) {
        }
    }

    /**
     * Limpa os cookies de sessão do motorista (Logout Global).
     */
    public static void clearAuthSession(@Nullable Context context) {
        if (context == null)
            return;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    AUTH_PREFS_NAME, Context.MODE_PRIVATE);
            // Removes the saved cookie header and the cached driver id pair, then sets the logout
            // flag. WebView cookies are left untouched, but the flag makes
            // getConsolidatedAuthCookies return an empty string anyway.
            prefs.edit()
                    .remove(KEY_SAVED_COOKIES)
                    .remove(KEY_AUTH_DRIVER_ID)
                    .remove(KEY_AUTH_DRIVER_SESSION_HASH)
                    .putBoolean(KEY_IS_LOGGED_OUT, true)
                    .apply();
        } catch (Throwable e) {
        }
    }

    /**
     * Retorna se existe uma sessão válida autenticada localmente.
     */
    public static boolean hasAuthCredentials(@Nullable Context context) {
        // The logout flag is checked first, so credentials count only when the flag is clear and a
        // non-blank cookie header can be built.
        if (context == null || isLoggedOut(context))
            return false;
        String cookies = getConsolidatedAuthCookies(context);
        return cookies != null && !cookies.trim().isEmpty();
    }

    /**
     * Persiste o ID do motorista autenticado para operações locais baseadas em UserID.
     */
    public static void cacheAuthenticatedDriverId(@Nullable Context context, @Nullable String cookiesHeader, int driverId) {
        // Does nothing for a null context, a non-positive id or a blank header.
        if (context == null || driverId <= 0 || cookiesHeader == null || cookiesHeader.trim().isEmpty())
            return;
        try {
            String token = extractPersistentAuthToken(cookiesHeader);
            // The session key is the auth token when one is found in the header, and the whole
            // header otherwise. Only its hashCode is stored, and
            // getAuthenticatedDriverIdForSession recomputes it the same way.
            String sessionKey = (token != null && !token.isEmpty()) ? token : cookiesHeader;
            context.getApplicationContext()
                    .getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_AUTH_DRIVER_ID, driverId)
                    .putInt(KEY_AUTH_DRIVER_SESSION_HASH, sessionKey.hashCode())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static int getAuthenticatedDriverIdForSession(@Nullable Context context, @Nullable String cookiesHeader) {
        // Returns 0 when the context is null, the header is blank, or the driver is logged out.
        if (context == null || cookiesHeader == null || cookiesHeader.trim().isEmpty() || isLoggedOut(context))
            return 0;
        try {
            String token = extractPersistentAuthToken(cookiesHeader);
            String sessionKey = (token != null && !token.isEmpty()) ? token : cookiesHeader;
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
            int cachedSessionHash = prefs.getInt(KEY_AUTH_DRIVER_SESSION_HASH, 0);
            // 0 means no stored hash, so a session key whose hashCode is 0 never matches. A hash
            // mismatch, meaning another session, also returns 0.
            if (cachedSessionHash == 0 || cachedSessionHash != sessionKey.hashCode()) return 0;
            // Returns 0 if the hash matches but no id was stored.
            return prefs.getInt(KEY_AUTH_DRIVER_ID, 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Consolida os cookies das rotas do motorista no CookieManager, com fallback para os cookies salvos.
     */
    @NonNull
    public static String getConsolidatedAuthCookies(@Nullable Context context) {
        if (context == null)
            return "";

        Context appContext = context.getApplicationContext();
        // The flag defaults to false and prefs stay null if reading fails. In that case nothing is
        // saved and there is no fallback to saved cookies.
        boolean logoutFlag = false;
        SharedPreferences prefs = null;
        try {
            prefs = appContext.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
            logoutFlag = prefs.getBoolean(KEY_IS_LOGGED_OUT, false);
        } catch (Throwable ignored) {
        }

        // LinkedHashMap keeps the order in which names were first seen, while later values replace
        // earlier ones. For example, "a=1; b=2" from "/" then "b=3; c=4" from "/app/driver" gives
        // "a=1; b=3; c=4".
        java.util.LinkedHashMap<String, String> cookieMap = new java.util.LinkedHashMap<>();
        boolean hasFreshCookies = false;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                try {
                    // Flushing writes in-memory cookies to storage. A failure is ignored because
                    // reading can still work.
                    cookieManager.flush();
                } catch (Throwable ignored) {
                }
                // Several paths are queried because cookies scoped to a deeper path are returned
                // only for URLs under that path.
                String[] domainsToCheck = new String[] {
                        "https://" + BASE_DOMAIN + "/",
                        "https://" + BASE_DOMAIN + "/app/",
                        "https://" + BASE_DOMAIN + "/app/driver",
                        "https://" + BASE_DOMAIN + "/app/driver/"
                };

                for (String domain : domainsToCheck) {
                    try {
                        String cookies = cookieManager.getCookie(domain);
                        if (cookies != null && !cookies.trim().isEmpty()) {
                            parseCookiesIntoMap(cookies, cookieMap);
                            hasFreshCookies = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Aviso ao acessar CookieManager em background: " + e.getMessage());
        }

        // Live WebView cookies take priority over the saved copy whenever any were found.
        if (hasFreshCookies && !cookieMap.isEmpty()) {
            String liveCookies = serializeCookieMap(cookieMap);
            // The live header is saved only when the driver is not logged out and the header
            // differs from the saved one.
            if (!logoutFlag && prefs != null && !liveCookies.isEmpty()) {
                try {
                    String previousCookies = prefs.getString(KEY_SAVED_COOKIES, "");
                    if (!liveCookies.equals(previousCookies)) {
                        String previousToken = extractPersistentAuthToken(previousCookies);
                        String currentToken = extractPersistentAuthToken(liveCookies);
                        SharedPreferences.Editor editor = prefs.edit()
                                .putString(KEY_SAVED_COOKIES, liveCookies);
                        // If the auth token changed, the cached driver id and hash are dropped so
                        // an old id is not paired with a new session. There is no previous token
                        // on the first save, so nothing is dropped then.
                        if (previousToken != null && !previousToken.equals(currentToken)) {
                            editor.remove(KEY_AUTH_DRIVER_ID)
                                    .remove(KEY_AUTH_DRIVER_SESSION_HASH);
                        }
                        editor.apply();
                    }
                } catch (Throwable ignored) {
                }
            }
            // Even when live cookies exist, a set logout flag makes the result empty.
            return logoutFlag ? "" : liveCookies;
        }

        // Fallback para shared preferences
        if (!logoutFlag && prefs != null) {
            try {
                String lastCookies = prefs.getString(KEY_SAVED_COOKIES, "");
                return lastCookies != null ? lastCookies.trim() : "";
            } catch (Throwable ignored) {
            }
        }
        // Reached when the flag is set, when prefs could not be read, or when reading the saved
        // value failed.
        return "";
    }

    @NonNull
    private static String serializeCookieMap(@NonNull java.util.LinkedHashMap<String, String> cookieMap) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> entry : cookieMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // Writes the standard Cookie header form "name=value" joined by "; ", in map order.
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    private static void parseCookiesIntoMap(@Nullable String cookieString,
            @NonNull java.util.LinkedHashMap<String, String> cookieMap) {
        if (cookieString == null || cookieString.trim().isEmpty())
            return;

        // Splits on a semicolon followed by any whitespace. Attributes or stray fragments without
        // "=" are skipped below.
        String[] parts = cookieString.split(";\\s*");
        for (String part : parts) {
            if (part == null || part.trim().isEmpty())
                continue;

            int equalsIndex = part.indexOf('=');
            // A positive index skips parts without "=" and parts that start with it, such as
            // "flag" or "=x". The value may be empty, as in "a=".
            if (equalsIndex > 0) {
                String name = part.substring(0, equalsIndex).trim();
                String value = part.substring(equalsIndex + 1).trim();
                if (!name.isEmpty()) {
                    // A name seen again replaces the earlier value.
                    cookieMap.put(name, value);
                }
            }
        }
    }

    /**
     * Extrai o token de autenticação do driver app.
     */
    @Nullable
    public static String extractPersistentAuthToken(@Nullable String cookieString) {
        if (cookieString == null || cookieString.trim().isEmpty())
            return null;

        // The names are tried in this order, so the first listed name wins no matter where it sits
        // in the header. Matching ignores case, and empty values are skipped. For example,
        // "scriptimob_d_token=x; zallevo_d_token=y" yields "y".
        String[] namesToMatch = { "zallevo_d_token", "zallevo_driver_token", "uniapp_d_token", "scriptimob_d_token" };
        // The same split as parseCookiesIntoMap, so both treat headers alike.
        String[] parts = cookieString.split(";\\s*");

        for (String nameToMatch : namesToMatch) {
            for (String part : parts) {
                int equalsIndex = part.indexOf('=');
                if (equalsIndex > 0) {
                    String cookieName = part.substring(0, equalsIndex).trim();
                    String value = part.substring(equalsIndex + 1).trim();

                    if (nameToMatch.equalsIgnoreCase(cookieName) && !value.isEmpty()) {
                        return value;
                    }
                }
            }
        }
        // Returns null when none of the names appear with a non-empty value.
        return null;
    }

    /**
     * Always sets the User-Agent. Returns true if at least one of the Cookie or Authorization
     * headers was also set.
     */
    public static boolean applyAuthHeaders(@Nullable java.net.HttpURLConnection conn, @Nullable Context context) {
        if (conn == null || context == null)
            return false;
        boolean applied = false;

        String packageName = context.getApplicationContext().getPackageName();
        conn.setRequestProperty("User-Agent", "Rides-Android-Native/" + packageName);

        String cookies = getConsolidatedAuthCookies(context);
        // The bearer token comes from the same consolidated header, so both auth headers describe
        // one session.
        String token = extractPersistentAuthToken(cookies);

        // The null check cannot fail here because getConsolidatedAuthCookies never returns null,
        // so only the empty check matters.
        if (cookies != null && !cookies.isEmpty()) {
            conn.setRequestProperty("Cookie", cookies);
            applied = true;
        }

        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
            applied = true;
        }

        return applied;
    }

    /**
     * A status code of 0 means no HTTP response was received, because the request threw before one
     * arrived.
     */
    private static class HttpResult {
        int statusCode = 0;
        String serverMessage = "";
    }

    /**
     * Sends one form-encoded registration POST and returns the status and a short server message.
     * It never throws: failures come back as status 0 with the exception message.
     */
    private static HttpResult executeFcmSyncRequestStatic(@NonNull Context context, @NonNull String apiUrl, @NonNull String fcmToken, @Nullable String cookiesHeader) {
        HttpResult result = new HttpResult();
        java.net.HttpURLConnection conn = null;
        try {
            String authToken = extractPersistentAuthToken(cookiesHeader);
            String packageName = context.getApplicationContext().getPackageName();
            
            String targetUrl = apiUrl;
            // The action query is added only when the URL has no query yet. Both constant URLs get
            // "?action=register_fcm_token", and the body repeats the action.
            if (!targetUrl.contains("?")) {
                targetUrl += "?action=register_fcm_token";
            }

            java.net.URL url = new java.net.URL(targetUrl);
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Eight-second connect and read timeouts bound each attempt. The primary attempt plus
            // a fallback can therefore take roughly thirty-two seconds in the worst case.
            conn.setDoOutput(true);

            // The Cookie header is sent only for a non-empty header. The Authorization header and
            // the auth_token field are added only when a known token cookie is found.
            if (cookiesHeader != null && !cookiesHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookiesHeader);
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Rides-Android-Native/" + packageName);
            
            if (authToken != null && !authToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            // The device model is built from manufacturer and model, for example "Google Pixel 7",
            // and is URL-encoded like every free-text field.
            String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            StringBuilder postData = new StringBuilder();
            postData.append("action=register_fcm_token");
            postData.append("&fcm_token=").append(java.net.URLEncoder.encode(fcmToken, "UTF-8"));
            postData.append("&app_package=").append(java.net.URLEncoder.encode(packageName, "UTF-8"));
            postData.append("&device_platform=android");
            postData.append("&device_model=").append(java.net.URLEncoder.encode(deviceModel, "UTF-8"));
            postData.append("&app_version=").append(java.net.URLEncoder.encode(APP_VERSION, "UTF-8"));
            
            if (authToken != null && !authToken.isEmpty()) {
                postData.append("&auth_token=").append(java.net.URLEncoder.encode(authToken, "UTF-8"));
            }

            // The length is taken from the encoded UTF-8 bytes, so the fixed streaming length
            // matches what is written exactly.
            byte[] postDataBytes = postData.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(postDataBytes.length);

            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(postDataBytes);
                os.flush();
            }

            // Reading the response code completes the request. This line can throw on network
            // errors, which falls through to the catch below.
            result.statusCode = conn.getResponseCode();
            
            // Status codes 200 to 399 read the body stream, and all others read the error stream,
            // which can be null.
            java.io.InputStream is = (result.statusCode >= 200 && result.statusCode < 400) ? conn.getInputStream() : conn.getErrorStream();
            String serverResponse = "";
            if (is != null) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one line.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    serverResponse = sb.toString();
                }
            }

            // Takes the "message" field of a JSON response. A non-JSON body is cut to 120
            // characters plus "...", so a 200-character HTML page yields 123 characters.
            try {
                JSONObject jsonRes = new JSONObject(serverResponse);
                result.serverMessage = jsonRes.optString("message", "");
            } catch (Exception e) {
                result.serverMessage = serverResponse.length() > 120 ? serverResponse.substring(0, 120) + "..." : serverResponse;
            }

        } catch (Exception e) {
            // Status 0 marks a failure before any HTTP status was read.
            result.statusCode = 0;
            result.serverMessage = e.getMessage() != null ? e.getMessage() : "Erro de conexão";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Overwrites the last diagnostic record in the FCM preferences file: code, status text,
     * endpoint, message ("Sem mensagem" when empty) and a local timestamp.
     */
    private static void recordSyncResultStatic(@NonNull SharedPreferences prefs, int code, @NonNull String status, @NonNull String endpoint, @Nullable String message) {
        String timestamp = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
        prefs.edit()
                .putInt("fcm_sync_http_code", code)
                .putString("fcm_sync_status", status)
                .putString("fcm_sync_endpoint", endpoint)
                .putString("fcm_sync_message", message != null && !message.isEmpty() ? message : "Sem mensagem")
                .putString("fcm_sync_time", timestamp)
                .apply();
    }

    /**
     * Sincroniza o token com fallback entre URLs PRIMARY_API_URL e FALLBACK_API_URL.
     */
    public void syncFcmTokenWithBackend() {
        syncFcmTokenWithBackend(false, null);
    }

    /**
     * The caller's callback is wrapped so that it runs on the UI thread, because
     * syncFcmTokenStatic calls it from its worker thread.
     */
    public void syncFcmTokenWithBackend(boolean force, Runnable onCompleted) {
        Runnable localCallback = null;
        if (onCompleted != null) {
            localCallback = () -> {
                try {
                    runOnUiThread(onCompleted);
                } catch (Throwable ignored) {}
            };
        }
        // A null override token makes the sync use the cached token from preferences.
        syncFcmTokenStatic(getApplicationContext(), null, force, localCallback);
    }

    public static void syncFcmTokenStatic(@Nullable Context context, @Nullable String overrideToken, boolean force, @Nullable Runnable onCompleted) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        // Each call starts its own thread. Nothing coordinates two syncs running at once, so both
        // may post before either stores its session key.
        new Thread(() -> {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
                // A non-blank override token is used trimmed. Otherwise the token cached by
                // initializeFcmToken is read.
                String fcmToken = (overrideToken != null && !overrideToken.trim().isEmpty()) ? overrideToken.trim() : prefs.getString("fcm_token", null);

                if (fcmToken == null || fcmToken.trim().isEmpty()) {
                    // With no token, a waiting status is recorded and nothing is sent.
                    recordSyncResultStatic(prefs, 0, "Aguardando Token FCM", PRIMARY_API_URL, "Token do dispositivo ainda não gerado");
                    return;
                }

                String cookiesHeader = getConsolidatedAuthCookies(appContext);
                // With no session cookies, nothing is sent and a waiting-for-login status is
                // recorded.
                if (cookiesHeader == null || cookiesHeader.trim().isEmpty()) {
                    recordSyncResultStatic(prefs, 0, "Sem Cookies de Sessão", PRIMARY_API_URL, "Aguardando login no aplicativo");
                    return;
                }

                // Verificar se já sincronizamos este token com esta mesma sessão
                String sessionKey = fcmToken + "_" + cookiesHeader.hashCode();
                String lastSyncedKey = prefs.getString("last_synced_session_key", "");
                // force skips this check, so a forced call posts even for an unchanged token and
                // session.
                if (!force && sessionKey.equals(lastSyncedKey)) {
                    Log.d(TAG, "Sessão e token já sincronizados anteriormente.");
                    return;
                }

                // 1. Tentar no PRIMARY_API_URL
                HttpResult primaryResult = executeFcmSyncRequestStatic(appContext, PRIMARY_API_URL, fcmToken, cookiesHeader);

                String finalAttemptUrl = PRIMARY_API_URL;
                HttpResult finalResult = primaryResult;

                // 2. Fallback automático se a rota principal falhar com 404
                if (primaryResult.statusCode == 404 && PRIMARY_API_URL.contains("/app/")) {
                    finalAttemptUrl = FALLBACK_API_URL;
                    Log.w(TAG, "Endpoint /app/ retornou 404. Tentando fallback na raiz: " + FALLBACK_API_URL);
                    HttpResult fallbackResult = executeFcmSyncRequestStatic(appContext, FALLBACK_API_URL, fcmToken, cookiesHeader);
                    
                    // The fallback result is used only if it is 200 or 401. Otherwise the primary
                    // 404 is reported against the primary URL.
                    if (fallbackResult.statusCode == 200 || fallbackResult.statusCode == 401) {
                        finalResult = fallbackResult;
                    } else {
                        // Se o fallback também falhar, preservamos o resultado principal
                        finalAttemptUrl = PRIMARY_API_URL;
                    }
                }

                // 3. Registrar o resultado no SharedPreferences para diagnóstico
                if (finalResult.statusCode == 200) {
                    // The session key is stored only after a 200, so a 401 or an error is retried
                    // on the next call with the same token and session.
                    prefs.edit().putString("last_synced_session_key", sessionKey).apply();
                    recordSyncResultStatic(prefs, finalResult.statusCode, "Registrado com sucesso no MySQL", finalAttemptUrl, finalResult.serverMessage);
                    Log.i(TAG, "Token FCM registrado com sucesso para o motorista autenticado!");
                } else if (finalResult.statusCode == 401) {
                    // For a 401 with no server message, a hint to log in is recorded instead.
                    recordSyncResultStatic(prefs, finalResult.statusCode, "Não Autenticado (HTTP 401)", finalAttemptUrl, finalResult.serverMessage.isEmpty() ? "Faça login no app primeiro" : finalResult.serverMessage);
                    Log.d(TAG, "Sessão não autenticada no servidor (HTTP 401).");
                } else {
                    recordSyncResultStatic(prefs, finalResult.statusCode, "Erro HTTP " + finalResult.statusCode, finalAttemptUrl, finalResult.serverMessage);
                    Log.w(TAG, "Sincronização FCM retornou HTTP " + finalResult.statusCode + ": " + finalResult.serverMessage);
                }

            } catch (Throwable e) {
                // Any unexpected failure is recorded as a connection error against the primary
                // URL. Logging is guarded too, so nothing escapes the thread.
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
                    recordSyncResultStatic(prefs, 0, "Erro de Conexão", PRIMARY_API_URL, e.getMessage() != null ? e.getMessage() : "Erro inesperado");
                } catch (Throwable ignored) {}
                try {
                    Log.w(TAG, "Falha na sincronização do token FCM: " + e.getMessage());
                } catch (Throwable ignored) {}
            } finally {
                // Runs on every path, including the early returns inside the try, so a caller
                // waiting for completion is always notified.
                if (onCompleted != null) {
                    try {
                        onCompleted.run();
                    } catch (Throwable ignored) {}
                }
            }
        }).start();
    }

    /**
     * Ao fazer logout, revoga o token FCM no servidor em background.
     */
    public void revokeFcmTokenWithBackend() {
        Context appContext = getApplicationContext();
        // The local session is cleared and GPS stopped synchronously, before any network call. The
        // app is logged out locally even if the revoke request fails.
        clearAuthSession(appContext);
        // Encerrar o GPS persistente
        DriverLocationController.onLogout(appContext);
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
                String fcmToken = prefs.getString("fcm_token", null);

                // Without a cached token nothing is sent and the synced session key is kept.
                if (fcmToken == null || fcmToken.trim().isEmpty()) return;

                // Revocation always goes to the primary URL with no fallback. It sends no cookies
                // or Authorization header; the token travels only in the form body.
                java.net.URL url = new java.net.URL(PRIMARY_API_URL);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Rides-Android-Native/" + appContext.getPackageName());

                // The body carries the action and the URL-encoded token, and its length is fixed
                // from the UTF-8 bytes.
                byte[] postDataBytes = ("action=revoke_fcm_token&fcm_token=" + java.net.URLEncoder.encode(fcmToken, "UTF-8")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(postDataBytes.length);

                try (java.io.OutputStream os = conn.getOutputStream()) {
                    os.write(postDataBytes);
                    os.flush();
                }

                // The status is read only to complete the request and is not checked, so the
                // preferences below are updated for any HTTP status.
                conn.getResponseCode(); // Forçar execução do request

                // Removing the synced session key makes the next sync post again, even for the
                // same token and cookies.
                prefs.edit()
                        .remove("last_synced_session_key")
                        .putString("fcm_sync_status", "Token revogado (Logout)")
                        .apply();
                Log.i(TAG, "Token FCM revogado no backend com sucesso.");

            } catch (Throwable e) {
                try {
                    Log.w(TAG, "Erro ao revogar token FCM: " + e.getMessage());
                } catch (Throwable ignored) {}
            } finally {
                // The connection is released on every path, including after an exception.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
