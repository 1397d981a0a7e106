/*
 * Shows and hides a draggable overlay bubble for the driver app and keeps a cached online flag
 * that decides whether the bubble may appear. The flag is loaded once from SharedPreferences, then
 * changed through setOnline, which stores it and shows or hides the bubble. Every add or remove of
 * the bubble view runs on the main thread through a shared handler, and show re-checks the online
 * flag, foreground state, ride overlay and overlay permission when its task runs. A tap brings
 * MainActivity forward and removes the bubble, and a drag saves the new position. A background
 * sync asks the server for the real online and ride state and feeds it back through setOnline.
 */
package app.zallevo.motorista;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gerencia a exibição de um botão flutuante (bolha) no app ZalleVo Motorista.
 * Mostra apenas se estiver ONLINE, pode ser arrastado
 * e persiste a posição via SharedPreferences.
 *
 * Ele é escondido automaticamente ao entrar no app ou se o motorista ficar offline.
 * Ao tocar, traz o app para a frente.
 */
public class DriverFloatingButtonManager {

    private static final String TAG = "ZalleVoFloatingButton";
    /**
     * One preferences file holds both the online flag and the saved bubble position.
     */
    private static final String PREFS_NAME = "zallevo_driver_prefs";
    private static final String KEY_IS_ONLINE = "is_driver_online";
    private static final String KEY_BUBBLE_X = "bubble_x";
    private static final String KEY_BUBBLE_Y = "bubble_y";

    /**
     * Bound to the main looper, so show and hide can be called from any thread, the sync thread
     * included, and their tasks run in the order they were posted.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the bubble is treated as attached; show checks it with getParent to avoid a
     * second add, and hide clears it.
     */
    private static View sBubbleView;
    /**
     * The touch listener changes x and y on this same object while the bubble is dragged.
     */
    private static WindowManager.LayoutParams sLayoutParams;
    /**
     * Mirrors the stored flag after the first load; afterwards only setOnline changes it, and
     * reads never go back to disk.
     */
    private static boolean sIsOnlineCached = false;
    private static boolean sIsInitialized = false;
    /** Evita sincronizações simultâneas com o servidor. */
    private static final AtomicBoolean sSyncInFlight = new AtomicBoolean(false);

    /** Inicializa o estado online síncrono do SharedPreferences na primeira chamada. */
    private static synchronized void initIfNeeded(Context context) {
        // With a null context nothing loads and isOnline returns the default false; a later call
        // that has a context still performs the first load.
        if (!sIsInitialized && context != null) {
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sIsOnlineCached = prefs.getBoolean(KEY_IS_ONLINE, false);
            sIsInitialized = true;
        }
    }

    /** Consulta se o motorista está online (síncrono, rápido, sem rede). */
    public static boolean isOnline(Context context) {
        initIfNeeded(context);
        return sIsOnlineCached;
    }

    /** Atualiza o status online persistente e reflete mudança de visibilidade do botão. */
    public static void setOnline(Context context, boolean online) {
        // Loading first matters: if the first load ran after the assignment, it would overwrite
        // the new value with the old stored one.
        initIfNeeded(context);
        sIsOnlineCached = online;
        
        if (context != null) {
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes in the background, but the cache is already updated, so readers see the
            // new value at once.
            prefs.edit().putBoolean(KEY_IS_ONLINE, online).apply();
            Log.i(TAG, "Estado online do motorista atualizado: " + (online ? "ONLINE" : "OFFLINE"));
            
            // Going offline always removes the bubble; going online shows it only while the app is
            // not in the foreground.
            if (!online) {
                hide();
            } else if (!MainActivity.isAppInForeground) {
                show(context);
            }
        }
    }

    /**
     * Mostra o botão flutuante na tela se o motorista estiver online e NÃO estiver na frente.
     */
    public static void show(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        initIfNeeded(appContext);

        // The checks run when the main thread handles this task, so they see the state at that
        // moment, not at call time.
        sMainHandler.post(() -> {
            try {
                // 1. Não exibir se o motorista estiver offline
                if (!sIsOnlineCached) {
                    Log.d(TAG, "Motorista OFFLINE. Botão flutuante não exibido.");
                    hide();
                    return;
                }

                // 2. Não exibir se o app estiver em primeiro plano (aberto)
                if (MainActivity.isAppInForeground) {
                    Log.d(TAG, "Aplicativo em primeiro plano. Ocultando botão flutuante.");
                    hide();
                    return;
                }

                // 2.5 Nunca exibir quando já existe modal de nova corrida ativo.
                // Assim o motorista não fica com janelas sobrepostas.
                if (DriverOverlayService.isOverlayShowing()) {
                    Log.d(TAG, "Modal de nova corrida ativo. Botão flutuante mantido oculto.");
                    hide();
                    return;
                }

                // 3. Verificar permissão de sobreposição (SYSTEM_ALERT_WINDOW)
                if (!android.provider.Settings.canDrawOverlays(appContext)) {
                    Log.w(TAG, "Permissão SYSTEM_ALERT_WINDOW não concedida. Botão flutuante cancelado.");
                    hide();
                    return;
                }

                // 4. Verificar se o botão já está exibido
                if (sBubbleView != null && sBubbleView.getParent() != null) {
                    // Returning here avoids adding the same view to the window manager twice.
                    return;
                }

                WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) return;

                // 5. Configurar layout params de sobreposição global
                int windowType;
                // TYPE_APPLICATION_OVERLAY is the overlay type for API 26 and up; older versions
                // use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // WRAP_CONTENT sizes the window to the bubble, NOT_FOCUSABLE leaves key input to
                // the app underneath, and LAYOUT_NO_LIMITS lets the bubble be placed partly off
                // screen.
                sLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );

                // TOP and START gravity make x and y plain offsets from the top-left corner, so
                // drag deltas in raw screen pixels can be added directly.
                sLayoutParams.gravity = Gravity.TOP | Gravity.START;
                
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                android.util.DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
                
                // Posição padrão: lado direito, a 35% da altura da tela
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                // Example: at density 2.75, dpToPx(70) is 193, so on a 1080 by 2340 screen the
                // default is x = 887 and y = (int)(2340 × 0.35) = 819.
                int defaultX = screenWidth - dpToPx(appContext, 70);
                int defaultY = (int) (screenHeight * 0.35);

                // A saved position, in absolute pixels, takes precedence over the defaults.
                sLayoutParams.x = prefs.getInt(KEY_BUBBLE_X, defaultX);
                sLayoutParams.y = prefs.getInt(KEY_BUBBLE_Y, defaultY);

                // 6. Inflar o layout XML
                LayoutInflater inflater = LayoutInflater.from(appContext);
                // Inflated with no parent because the window manager becomes its parent when the
                // view is added.
                sBubbleView = inflater.inflate(R.layout.layout_driver_floating_button, null);

                // 7. Configurar listener de arrasto e clique
                attachTouchListener(appContext, sBubbleView, windowManager, sLayoutParams);

                // 8. Adicionar view na WindowManager
                windowManager.addView(sBubbleView, sLayoutParams);
                Log.i(TAG, "Botão flutuante do ZalleVo Motorista anexado com sucesso à tela.");
            } catch (Exception e) {
                Log.e(TAG, "Erro ao exibir botão flutuante: " + e.getMessage());
                // Clearing the reference means the next show does not take the already-shown
                // return and tries again.
                sBubbleView = null;
            }
        });
    }

    /** Esconde o botão flutuante da tela de forma segura. */
    public static void hide() {
        // Posted like show, so a hide queued after a show removes the bubble that show added.
        sMainHandler.post(() -> {
            if (sBubbleView != null) {
                try {
                    // Takes the window manager from the bubble's own context, so hide needs no
                    // context argument.
                    WindowManager windowManager = (WindowManager) sBubbleView.getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null && sBubbleView.getParent() != null) {
                        windowManager.removeView(sBubbleView);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Aviso ao remover botão flutuante: " + e.getMessage());
                }
                // Cleared even when removal threw, so the next show builds a fresh bubble.
                sBubbleView = null;
            }
        });
    }

    /** Verifica se a bolha está visivelmente no sistema. */
    public static boolean isBubbleShowing() {
        // Not posted: this reads the field on the caller's thread, and isAttachedToWindow is false
        // once the view has been removed.
        return sBubbleView != null && sBubbleView.isAttachedToWindow();
    }

    /**
     * Conecta um OnTouchListener para arrasto movimentando o WindowManager e captura de clique.
     */
    private static void attachTouchListener(Context context, View bubble, WindowManager windowManager, WindowManager.LayoutParams params) {
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // These fields keep the start of the current gesture between its DOWN, MOVE and UP
            // events.
            private int initialX;
            private int initialY;
            private float touchX;
            private float touchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Returning true on DOWN is what makes the view receive the following MOVE and
                    // UP events.
                    initialX = params.x;
                    initialY = params.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    touchStartTime = System.currentTimeMillis();
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Example: a window at x = 887 with a finger moved from raw x 900 to 700 gives
                    // 887 + (700 − 900) = 687.
                    params.x = initialX + (int) (event.getRawX() - touchX);
                    params.y = initialY + (int) (event.getRawY() - touchY);
                    try {
                        // Errors here, such as the view being removed during a drag, are ignored
                        // and the drag goes on.
                        windowManager.updateViewLayout(bubble, params);
                    } catch (Exception ignored) {}
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // Example: DOWN at (500, 800), UP at (510, 806) after 200 ms gives deltas 10
                    // and 6, both under 15, so it counts as a tap; UP at (540, 800) gives 40 and
                    // is saved as a drag.
                    long touchDuration = System.currentTimeMillis() - touchStartTime;
                    float deltaX = Math.abs(event.getRawX() - touchX);
                    float deltaY = Math.abs(event.getRawY() - touchY);

                    // Se o motorista tocou (sem arrastar muito > 15px) por < 350ms, considera um toque explícito.
                    if (deltaX < 15f && deltaY < 15f && touchDuration < 350) {
                        Log.i(TAG, "Toque explícito detectado no botão flutuante. Retornando ao ZalleVo Motorista...");
                        bringAppToForeground(context);
                        hide(); // Escondemos imediatamente
                    } else {
                        // Foi um arraste: salvar a posição XY para persistir
                        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(KEY_BUBBLE_X, params.x);
                        editor.putInt(KEY_BUBBLE_Y, params.y);
                        editor.apply();
                    }
                    return true;
                }
                // Other actions, such as CANCEL, are not consumed.
                return false;
            }
        });
    }

    /** Traz o ZalleVo Motorista para a frente, se estiver em background. */
    private static void bringAppToForeground(Context context) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context;
            // REORDER_TO_FRONT and SINGLE_TOP bring forward an existing MainActivity instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao abrir tela principal a partir do botão flutuante: " + e.getMessage());
        }
    }

    /**
     * Sincroniza silenciosamente o status online real consultando a API.
     */
    public static void syncRealOnlineStatusAsync(Context context) {
        if (context == null) return;
        // Only one sync runs at a time; calls made while one is running return at once and are not
        // queued.
        if (!sSyncInFlight.compareAndSet(false, true)) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        // The network call runs on its own thread, off the main thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://driver-api.example/app/api/driver.php?action=get_available_rides");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(4500);
                conn.setReadTimeout(4500);

                // When auth headers cannot be applied, the driver is treated as logged out: no
                // active ride, offline (setOnline also hides the bubble), and the location
                // controller is told.
                if (!MainActivity.applyAuthHeaders(conn, appContext)) {
                    DriverOverlayPlugin.setActiveRide(appContext, false);
                    setOnline(appContext, false);
                    DriverLocationController.onAuthenticationInvalid(appContext);
                    return;
                }

                // getResponseCode sends the request and waits for the status, bounded by the 4.5 s
                // timeouts.
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(response.toString());
                    String error = json.optString("error", "").trim();
                    // A reply without success true, or with a non-blank error, leaves all local
                    // state as it was.
                    if (!json.optBoolean("success", false) || !error.isEmpty()) {
                        return;
                    }

                    // The driver id is cached only when it is positive; a missing field yields 0
                    // and is skipped.
                    int driverId = json.optInt("driver_id", 0);
                    if (driverId > 0) {
                        String cookies = MainActivity.getConsolidatedAuthCookies(appContext);
                        MainActivity.cacheAuthenticatedDriverId(appContext, cookies, driverId);
                    }

                    boolean realOnline = json.optBoolean("is_online", false);
                    JSONArray activeRides = json.optJSONArray("active_rides");
                    // A missing or empty active_rides array counts as no active ride.
                    boolean hasActiveRide = activeRides != null && activeRides.length() > 0;
                    DriverOverlayPlugin.setActiveRide(appContext, hasActiveRide);
                    // Through setOnline, a true value may also show the bubble when the app is in
                    // the background.
                    setOnline(appContext, realOnline);

                    if (!realOnline) {
                        hide();
                    }
                    DriverLocationController.onServerStateSynced(appContext, realOnline, hasActiveRide);
                } else if (code == 401 || code == 403) {
                    DriverOverlayPlugin.setActiveRide(appContext, false);
                    setOnline(appContext, false);
                    hide();
                    DriverLocationController.onAuthenticationInvalid(appContext);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Aviso ao sincronizar status online real: " + t.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Reset in finally so the next call can start a sync even after a failure.
                sSyncInFlight.set(false);
            }
        }).start();
    }

    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 70 × 2.75 + 0.5 = 193.0
        // gives 193.
        return (int) (dp * density + 0.5f);
    }
}
