package app.zallevo.motorista;

/**
 * Definição dos recursos nativos do aplicativo ZalleVo Motorista.
 * Estruturada de forma padronizada seguindo o padrão de R.java para o Android.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        // Layout principal do Overlay
        public static int overlayRootLayout = 2131230855;
        public static int btnCloseOverlay = 2131230791;
        
        // Status e cabeçalho superior
        public static int tvStatusMessage = 2131230927;
        public static int dotOnlineIndicator = 2131230812;
        
        // Timer (Cronômetro circular)
        public static int tvTimer = 2131230929;
        
        // Detalhes da corrida
        public static int tvCategory = 2131230921;
        public static int tvPrice = 2131230926;
        public static int tvDistance = 2131230923;
        public static int tvPaymentMethod = 2131230925;
        public static int tvOrigin = 2131230924;
        public static int tvDestination = 2131230922;
        
        // Paradas intermediárias
        public static int llStopsContainer = 2131230843;
        public static int tvStopsBadge = 2131230928;
        
        // Botões de ação (Aceitar / Recusar)
        public static int btnDecline = 2131230792;
        public static int btnCenter = 2131230790;
        public static int btnAccept = 2131230789;

        // Botão/Círculo Flutuante Arrastável de Segundo Plano
        public static int floatingBubbleRoot = 2131230822;
        public static int floatingBubbleCircle = 2131230821;
        public static int imgBubbleIcon = 2131230834;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int layout_driver_overlay = 2131427362;
        public static int layout_driver_floating_button = 2131427361;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_notification = 2131165313;
        public static int ic_launcher_background = 2131165311;
        public static int ic_launcher_foreground = 2131165312;
        public static int splash = 2131165328;
        
        // Backgrounds canônicos do Overlay
        public static int bg_driver_overlay_card = 2131165270;
        public static int bg_driver_overlay_timer_circle = 2131165271;
        public static int bg_driver_overlay_btn_accept_circle = 2131165266;
        public static int bg_driver_overlay_btn_decline_circle = 2131165269;
        public static int bg_driver_overlay_btn_accept = 2131165265;
        public static int bg_driver_overlay_btn_decline = 2131165268;
        public static int bg_driver_overlay_btn_center_circle = 2131165267;
        public static int bg_driver_overlay_badge = 2131165264;
        public static int bg_floating_bubble = 2131165272;
        public static int bg_floating_online_dot = 2131165273;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class raw {
        private raw() {}
        public static int nova_corrida = 2131558401;
        public static int toque_zallevo_motorista = 2131558402;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int colorAccent = 2131034155;
        public static int notification_accent_color = 2131034192;
        public static int ic_launcher_background = 2131034179;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int firebase_database_url = 2131623992;
        public static int gcm_defaultSenderId = 2131623993;
        public static int google_api_key = 2131623994;
        public static int google_app_id = 2131623995;
        public static int google_crash_reporting_api_key = 2131623996;
        public static int google_storage_bucket = 2131623997;
        public static int title_activity_main = 2131624003;
        public static int package_name = 2131623999;
        public static int project_id = 2131624000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820545;
        public static int config = 2131820544;
    }
}
