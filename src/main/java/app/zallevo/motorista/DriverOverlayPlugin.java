package app.zallevo.motorista;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin nativo de WebView (Bridge do Capacitor) para gerenciar a janela flutuante (SYSTEM_ALERT_WINDOW).
 *
 * Responsável por:
 * - Checar e solicitar a permissão no nível do SO Android.
 * - Exibir modais explicativos de UI para guiar o usuário à tela de permissão.
 * - Disparar uma chamada de teste na janela flutuante.
 * - Destruir a janela flutuante quando a corrida é aceita/recusada na interface do WebView.
 */
@CapacitorPlugin(name = "DriverOverlay")
public class DriverOverlayPlugin extends Plugin {

    private static final String PREFS_NAME = "zallevo_driver_prefs";
    private static final String KEY_ACTIVE_RIDE = "has_active_ride";

    /**
     * Verifica se a permissão está concedida no sistema.
     */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Settings.canDrawOverlays needs API 23 or later. "supported" is always reported as true.
        boolean granted = Settings.canDrawOverlays(getContext());
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        ret.put("supported", true);
        call.resolve(ret);
    }

    /**
     * Direciona o motorista até a página de configurações de sistema para conceder a sobreposição.
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // The settings screen opens only when the permission is missing. "requested" is true in
        // both cases.
        if (!Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        JSObject ret = new JSObject();
        ret.put("requested", true);
        call.resolve(ret);
    }

    /**
     * Verifica se o aplicativo já possui isenção de otimização de bateria do Android.
     */
    @PluginMethod
    public void checkBatteryOptimization(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean isIgnoring = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        JSObject ret = new JSObject();
        ret.put("ignoring", isIgnoring);
        ret.put("supported", true);
        call.resolve(ret);
    }

    /**
     * Abre as configurações de sistema para isentar o ZalleVo Motorista da otimização de bateria.
     */
    @PluginMethod
    public void requestBatteryOptimizationExemption(PluginCall call) {
        // "opened" reports whether either settings screen was launched, not whether the exemption
        // was granted.
        boolean opened = false;
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            opened = true;
        } catch (Throwable t) {
            // Fallback para configurações da aplicação caso a lista geral de bateria não esteja disponível
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                opened = true;
            } catch (Throwable inner) {
                opened = false;
            }
        }
        JSObject ret = new JSObject();
        ret.put("opened", opened);
        call.resolve(ret);
    }

    /**
     * Exibe um diálogo descritivo usando o Views do SO Android para o motorista visualizar
     * de forma clara como autorizar a exibição de chamadas sobrepostas.
     */
    @PluginMethod
    public void showExplanationDialog(PluginCall call) {
        // The call resolves right away with "displayed" true. It does not wait for the dialog or
        // for the driver's choice.
        getActivity().runOnUiThread(() -> {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Receber Chamadas em Segundo Plano")
                    .setMessage("Para que você visualize e aceite novas corridas enquanto utiliza o Waze ou Google Maps, " +
                            "o ZalleVo Motorista precisa de autorização para sobrepor outros aplicativos.\n\n" +
                            "Deseja habilitar agora?")
                    .setPositiveButton("Habilitar Agora", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    })
                    .setNegativeButton("Mais Tarde", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setCancelable(true)
                    .show();
        });
        JSObject ret = new JSObject();
        ret.put("displayed", true);
        call.resolve(ret);
    }

    /**
     * Dispara uma simulação/teste de corrida nativa fazendo a chamada sobreposta chegar instantaneamente.
     */
    @PluginMethod
    public void testOverlay(PluginCall call) {
        Context ctx = getContext();
        if (!Settings.canDrawOverlays(ctx)) {
            call.reject("Permissão de sobreposição não concedida no Android.");
            return;
        }

        // Prepara o payload de teste simulando uma corrida real rica em detalhes
        Intent serviceIntent = new Intent(ctx, DriverOverlayService.class);
        serviceIntent.setAction(DriverOverlayService.ACTION_SHOW_RIDE);
        serviceIntent.putExtra("is_demo", true);
        // The demo extras bypass any real ride. "is_demo" marks the payload for
        // DriverOverlayService.
        serviceIntent.putExtra("ride_id", 9999);
        serviceIntent.putExtra("price", "32,50");
        serviceIntent.putExtra("category", "ZalleVo (DEMO)");
        serviceIntent.putExtra("distance", "1.2");
        serviceIntent.putExtra("origin", "Av. Paulista, 1578 - Bela Vista (DEMO)");
        serviceIntent.putExtra("destination", "Rua Augusta, 1020 - Consolação (DEMO)");
        // Adiciona o timestamp atual em segundos
        serviceIntent.putExtra("timestamp", System.currentTimeMillis() / 1000);

        // From API 26 the service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(ctx, serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }

        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("message", "Janela flutuante de teste disparada com sucesso.");
        call.resolve(ret);
    }

    /**
     * Dispensa a janela flutuante ativa (chamado via WebView quando o motorista interage dentro do App).
     */
    @PluginMethod
    public void dismissOverlay(PluginCall call) {
        DriverOverlayService.dismissActiveOverlay(getContext());
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    /**
     * Minimiza o aplicativo, movendo a tarefa para segundo plano.
     */
    @PluginMethod
    public void minimizeApp(PluginCall call) {
        if (getActivity() != null) {
            // The call resolves before the task is actually moved. The argument true moves the
            // task even when this activity is not its root.
            getActivity().runOnUiThread(() -> {
                getActivity().moveTaskToBack(true);
            });
        }
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    /**
     * Registra o estado de "Online" do motorista e sincroniza o rastreamento de localização.
     * Chamado a partir do Capacitor (JavaScript).
     */
    @PluginMethod
    public void setDriverOnlineState(PluginCall call) {
        // A missing key reads as false, so the driver goes offline.
        Boolean isOnline = call.getBoolean("isOnline", false);
        if (isOnline != null && isOnline) {
            // Runs only when going online. Going offline never calls it.
            MainActivity.onSessionAuthenticated(getContext());
        }
        boolean online = isOnline != null && isOnline;
        // The flag is persisted first because the controller reads the stored state rather than
        // the argument.
        DriverFloatingButtonManager.setOnline(getContext(), online);
        // Notifica o controller nativo de forma síncrona
        DriverLocationController.onDriverOnlineStateChanged(getContext(), online, getActivity());
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("isOnline", online);
        ret.put("locationTrackingActive", DriverLocationService.isRunning());
        ret.put("hasLocationPermission", DriverLocationController.hasLocationPermission(getContext()));
        call.resolve(ret);
    }

    /**
     * Verifica se o aplicativo possui uma corrida ativa.
     */
    public static boolean hasActiveRide(Context context) {
        // A missing key or a null context means no active ride.
        if (context == null) return false;
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACTIVE_RIDE, false);
    }

    /**
     * Salva o estado de corrida ativa do motorista.
     */
    public static void setActiveRide(Context context, boolean hasActiveRide) {
        if (context == null) return;
        // apply() writes to disk asynchronously, but the in-memory value is visible at once to
        // later reads in this process, which the controller relies on.
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ACTIVE_RIDE, hasActiveRide)
                .apply();
    }

    /**
     * Chamado a partir do Capacitor (JavaScript) para registrar se há uma corrida ativa.
     */
    @PluginMethod
    public void setActiveRideState(PluginCall call) {
        Boolean active = call.getBoolean("active", false);
        if (active != null && active) {
            MainActivity.onSessionAuthenticated(getContext());
        }
        boolean hasActive = active != null && active;
        // Saved before the controller call because syncTrackingState reads this preference.
        setActiveRide(getContext(), hasActive);
        // Notifica o controller nativo de forma síncrona
        DriverLocationController.onActiveRideStateChanged(getContext(), hasActive, getActivity());
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("active", hasActive);
        ret.put("locationTrackingActive", DriverLocationService.isRunning());
        call.resolve(ret);
    }

    /**
     * Chamado a partir do Capacitor (JavaScript) para recuperar o estado online salvo no nativo.
     */
    @PluginMethod
    public void getDriverOnlineState(PluginCall call) {
        boolean isOnline = DriverFloatingButtonManager.isOnline(getContext());
        JSObject ret = new JSObject();
        ret.put("isOnline", isOnline);
        ret.put("hasActiveRide", hasActiveRide(getContext()));
        ret.put("locationTrackingActive", DriverLocationService.isRunning());
        ret.put("hasLocationPermission", DriverLocationController.hasLocationPermission(getContext()));
        call.resolve(ret);
    }

    /**
     * Solicita ativamente as permissões de localização (e de notificações, quando aplicável) ao SO Android.
     *
     * Este método é chamado pela bridge do Capacitor a partir do WebView.
     */
    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        if (getActivity() != null) {
            // Passed as a user action, so it prompts even after the automatic session prompt was
            // used.
            DriverLocationController.requestLocationPermissions(getActivity(), true);
        }
        JSObject ret = new JSObject();
        ret.put("requested", true);
        ret.put("hasLocationPermission", DriverLocationController.hasLocationPermission(getContext()));
        call.resolve(ret);
    }

    /**
     * Retorna o status atual do DriverLocationService, das permissões e do estado do motorista.
     */
    @PluginMethod
    public void getLocationTrackingStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("active", DriverLocationService.isRunning());
        ret.put("hasLocationPermission", DriverLocationController.hasLocationPermission(getContext()));
        // Coarse-only grants show true for hasLocationPermission and false here.
        ret.put("hasFineLocationPermission", DriverLocationController.hasFineLocationPermission(getContext()));
        ret.put("isOnline", DriverFloatingButtonManager.isOnline(getContext()));
        ret.put("hasActiveRide", hasActiveRide(getContext()));
        ret.put("authPaused", DriverLocationController.isAuthPaused());
        ret.put("pendingForegroundStart", DriverLocationController.isPendingStartOnForeground());
        call.resolve(ret);
    }

    /**
     * Limpa a sessão de autenticação e encerra o rastreamento nativo ao realizar logout na interface.
     * Chamado pelo WebView através da Bridge Capacitor.
     */
    @PluginMethod
    public void notifyLogout(PluginCall call) {
        MainActivity.clearAuthSession(getContext());
        DriverLocationController.onLogout(getContext());
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }
}
