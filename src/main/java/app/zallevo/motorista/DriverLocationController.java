/*
 * Decides whether the native location service should run, and keeps it in step with login, the
 * auth pause, the online toggle and the active-ride state. Each event handler adjusts the shared
 * static flags and then calls syncTrackingState. That method reads the stored online and ride
 * state, checks location permission, and then starts, updates or stops the service. Three volatile
 * flags carry state between calls: an auth pause that blocks tracking, a pending-start marker for
 * a start that had to wait, and a guard that allows only one automatic permission prompt per
 * session. The event handlers are synchronized on the class, so their flag changes and the sync
 * that follows run as one step.
 */
package app.zallevo.motorista;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Gateway de alto nível e ciclo de vida de rastreamento nativo do Motorista.
 * Gerencia de forma segura as condições de inicialização, as restrições de background no Android,
 * a concessão de permissões e o fluxo automático online/offline/corrida ativa.
 */
public class DriverLocationController {

    private static final String TAG = "ZalleVoLocCtrl";
    /**
     * Passed as the request code to ActivityCompat.requestPermissions so the activity's result
     * callback can tell this prompt apart from others.
     */
    public static final int REQUEST_LOCATION_PERMISSIONS = 2002;
    
    /**
     * Set when tracking is wanted but could not start (no permission, app in background, or the
     * start threw). Cleared once the service runs, when tracking is no longer wanted, and on auth
     * loss, the login screen or logout.
     */
    private static volatile boolean sPendingStartOnForeground = false;
    /**
     * While true, syncTrackingState treats tracking as unwanted even for an online driver.
     * onAuthenticationInvalid sets it. Several handlers clear it, some only when stored
     * credentials look valid and some unconditionally.
     */
    private static volatile boolean sAuthInvalidPaused = false;
    
    // Flag para evitar requestPermissions em loop (uma única requisição automática por sessão)
    private static volatile boolean sPermissionPromptedThisSession = false;

    /**
     * Either fine or coarse is enough here. A null context counts as no permission.
     */
    public static boolean hasLocationPermission(Context context) {
        if (context == null) return false;
        Context appCtx = context.getApplicationContext();
        boolean fine = ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return fine || coarse;
    }

    public static boolean hasFineLocationPermission(Context context) {
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAuthPaused() {
        return sAuthInvalidPaused;
    }

    public static void requestLocationPermissions(Activity activity, boolean triggeredByUserAction) {
        if (activity == null || activity.isFinishing()) return;
        // Automatic prompts happen at most once until onLoginScreenVisited or onLogout resets the
        // flag. User-triggered prompts always go through.
        if (!triggeredByUserAction && sPermissionPromptedThisSession) {
            return;
        }

        List<String> toRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it joins the
        // same dialog only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // If nothing is missing, no dialog is shown and the session flag is left as it was. The
        // flag is set before the call, so an exception from requestPermissions still blocks
        // further automatic retries.
        if (!toRequest.isEmpty()) {
            sPermissionPromptedThisSession = true;
            try {
                ActivityCompat.requestPermissions(
                        activity,
                        toRequest.toArray(new String[0]),
                        REQUEST_LOCATION_PERMISSIONS
                );
            } catch (Throwable t) {
                Log.w(TAG, "Aviso ao solicitar permissões de localização: " + t.getMessage());
            }
        }
    }

    public static synchronized void onDriverOnlineStateChanged(Context context, boolean isOnline, @Nullable Activity activity) {
        if (context == null) return;
        Context appCtx = context.getApplicationContext();
        if (isOnline) {
            // Going online clears the auth pause only when the stored session is logged in and has
            // credentials. Otherwise the pause stays and tracking remains off.
            if (!MainActivity.isLoggedOut(appCtx) && MainActivity.hasAuthCredentials(appCtx)) {
                sAuthInvalidPaused = false;
            }
            if (!hasLocationPermission(appCtx)) {
                // This prompt is user-triggered, so it bypasses the session guard and sets it.
                // When syncTrackingState then makes its automatic attempt, the guard suppresses
                // it, so the driver sees only one dialog.
                if (activity != null && MainActivity.isAppInForeground) {
                    // Solicita ativamente se a ação foi acionada pelo usuário em primeiro plano
                    requestLocationPermissions(activity, true);
                }
            }
        }
        // The isOnline argument is not forwarded. syncTrackingState reads the stored online state
        // instead, so callers must store the new value before calling this.
        syncTrackingState(appCtx, activity);
    }

    public static synchronized void onActiveRideStateChanged(Context context, boolean hasActiveRide, @Nullable Activity activity) {
        if (context == null) return;
        Context appCtx = context.getApplicationContext();
        if (hasActiveRide) {
            if (!MainActivity.isLoggedOut(appCtx) && MainActivity.hasAuthCredentials(appCtx)) {
                sAuthInvalidPaused = false;
            }
        }
        // Ending a ride only stops tracking if the driver is also offline, because
        // syncTrackingState wants tracking for online or activeRide.
        syncTrackingState(appCtx, activity);
    }

    public static synchronized void onServerStateSynced(Context context, boolean isOnline, boolean hasActiveRide) {
        if (context == null) return;
        Context appCtx = context.getApplicationContext();
        // Clears the pause without checking credentials. syncTrackingState still requires a login
        // and credentials, and with a null activity it can never show a prompt.
        sAuthInvalidPaused = false;
        syncTrackingState(appCtx, null);
    }

    public static synchronized void onAppForegrounded(@Nullable Activity activity) {
        if (activity == null) return;
        Context appCtx = activity.getApplicationContext();
        if (sAuthInvalidPaused && !MainActivity.isLoggedOut(appCtx) && MainActivity.hasAuthCredentials(appCtx)) {
            sAuthInvalidPaused = false;
        }
        // Em primeiro plano, o app pode solicitar de forma segura se necessário sem loops
        syncTrackingState(appCtx, activity);
    }

    public static synchronized void onLocationPermissionResult(@Nullable Activity activity, boolean fineGranted) {
        if (activity == null) return;
        Context appCtx = activity.getApplicationContext();
        // Only a fine-location grant triggers a resync. A coarse-only result takes the else branch
        // and stops a running service, even though hasLocationPermission accepts coarse.
        if (fineGranted) {
            syncTrackingState(appCtx, activity);
        } else {
            Log.w(TAG, "Permissão de localização negada pelo usuário. Rastreamento nativo não iniciado.");
            if (DriverLocationService.isRunning()) {
                DriverLocationService.stopTracking(appCtx);
            }
        }
    }

    public static synchronized void onAuthenticationInvalid(Context context) {
        sAuthInvalidPaused = true;
        sPendingStartOnForeground = false;
        Log.w(TAG, "Autenticação inválida detectada. Interrompendo rastreamento nativo até nova sessão válida.");
        // The service can only be stopped with a context. Without one, only its pending requests
        // are cancelled.
        if (context != null) {
            DriverLocationService.stopTracking(context.getApplicationContext());
        } else {
            DriverLocationService.cancelPendingRequests();
        }
    }

    public static synchronized void onSessionAuthenticated(Context context, @Nullable Activity activity) {
        if (context == null) return;
        sAuthInvalidPaused = false;
        syncTrackingState(context.getApplicationContext(), activity);
    }

    public static synchronized void onLoginScreenVisited(Context context) {
        // Resets the prompt guard so the next session may auto-prompt once. It clears the stored
        // online and ride flags so a later sync will not restart tracking. Unlike onLogout, it
        // leaves the auth pause untouched.
        sPendingStartOnForeground = false;
        sPermissionPromptedThisSession = false;
        if (context != null) {
            Context appCtx = context.getApplicationContext();
            DriverFloatingButtonManager.setOnline(appCtx, false);
            DriverOverlayPlugin.setActiveRide(appCtx, false);
            DriverLocationService.stopTracking(appCtx);
        }
    }

    public static synchronized void onLogout(Context context) {
        sAuthInvalidPaused = false;
        sPendingStartOnForeground = false;
        sPermissionPromptedThisSession = false;
        if (context != null) {
            Context appCtx = context.getApplicationContext();
            DriverFloatingButtonManager.setOnline(appCtx, false);
            DriverOverlayPlugin.setActiveRide(appCtx, false);
            DriverLocationService.stopTracking(appCtx);
        }
        Log.i(TAG, "Logout processado: rastreamento nativo interrompido e requisições canceladas.");
    }

    /**
     * Sincroniza o ciclo de vida das regras operacionais de rastreamento.
     */
    public static synchronized void syncTrackingState(Context context, @Nullable Activity activity) {
        if (context == null) return;
        Context appCtx = context.getApplicationContext();

        boolean loggedOut = MainActivity.isLoggedOut(appCtx);
        boolean hasAuth = MainActivity.hasAuthCredentials(appCtx);
        boolean isOnline = DriverFloatingButtonManager.isOnline(appCtx);
        boolean activeRide = DriverOverlayPlugin.hasActiveRide(appCtx);

        // Example: logged in, credentials present, no pause, offline but with a ride gives true,
        // and the service runs in active-ride-only mode.
        boolean shouldTrack = !loggedOut && hasAuth && !sAuthInvalidPaused && (isOnline || activeRide);

        if (shouldTrack) {
            // Validar permissão de localização
            if (!hasLocationPermission(appCtx)) {
                // Marks a pending start so that a later sync, once permission exists, starts the
                // service.
                sPendingStartOnForeground = true;
                if (DriverLocationService.isRunning()) {
                    Log.w(TAG, "Permissão de localização revogada em tempo de execução. Parando serviço com segurança.");
                    DriverLocationService.stopTracking(appCtx);
                }
                // Solicitar apenas se o app estiver em primeiro plano
                if (activity != null && MainActivity.isAppInForeground) {
                    // Automatic prompt: it is suppressed if one was already shown this session,
                    // which prevents a dialog loop on repeated syncs.
                    requestLocationPermissions(activity, false);
                }
                return;
            }

            // Online takes precedence. Online with a ride still uses the radar mode, and ride-only
            // mode applies only when offline.
            String targetMode = isOnline ? DriverLocationService.MODE_RADAR_ONLINE : DriverLocationService.MODE_ACTIVE_RIDE_ONLY;

            if (DriverLocationService.isRunning()) {
                sPendingStartOnForeground = false;
                // A running service only switches mode and is never started a second time.
                DriverLocationService.updateModeIfRunning(appCtx, targetMode);
            } else {
                // Não inicia o Foreground Service com o app em segundo plano; aguarda o retorno ao primeiro plano
                if (!MainActivity.isAppInForeground) {
                    sPendingStartOnForeground = true;
                    Log.i(TAG, "App em segundo plano: aguardando retorno ao primeiro plano para iniciar FGS de localização em conformidade com o Android.");
                    return;
                }

                // Tentar iniciar o serviço com segurança
                try {
                    Intent startIntent = new Intent(appCtx, DriverLocationService.class);
                    startIntent.setAction(DriverLocationService.ACTION_START_TRACKING);
                    startIntent.putExtra(DriverLocationService.EXTRA_TRACKING_MODE, targetMode);

                    // From API 26 a foreground service must be started with
                    // startForegroundService. Older versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(appCtx, startIntent);
                    } else {
                        appCtx.startService(startIntent);
                    }
                    sPendingStartOnForeground = false;
                    Log.i(TAG, "DriverLocationService iniciado com sucesso (modo=" + targetMode + ").");
                } catch (Throwable t) {
                    // A failed start stays pending, so the next sync (for example on return to
                    // foreground) tries again.
                    sPendingStartOnForeground = true;
                    Log.e(TAG, "Falha ao iniciar DriverLocationService (" + t.getClass().getSimpleName() + "): " + t.getMessage());
                }
            }
        } else {
            // When tracking is not wanted, the pending flag is cleared so returning to the
            // foreground does not trigger a start.
            sPendingStartOnForeground = false;
            if (DriverLocationService.isRunning()) {
                Log.i(TAG, "Condição de rastreamento encerrada (loggedOut=" + loggedOut + ", hasAuth=" + hasAuth + ", authPaused=" + sAuthInvalidPaused + ", online=" + isOnline + ", activeRide=" + activeRide + "). Parando serviço.");
                DriverLocationService.stopTracking(appCtx);
            }
        }
    }

    /**
     * Lets the status query report a deferred start to the WebView layer.
     */
    public static boolean isPendingStartOnForeground() {
        return sPendingStartOnForeground;
    }
}
