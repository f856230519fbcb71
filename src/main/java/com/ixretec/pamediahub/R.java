package com.ixretec.pamediahub;

public final class R {
    private R() {}

    public static final class animator {
        public static int focus_pop = 2130837507;

        private animator() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int border = 2131034147;
        public static int charcoal = 2131034160;
        public static int focus_ring = 2131034205;
        public static int ic_launcher_background = 2131034210;
        public static int on_accent = 2131034864;
        public static int primary = 2131034865;
        public static int primary_focus = 2131034868;
        public static int primary_pressed = 2131034871;
        public static int secondary = 2131034878;
        public static int secondary_focus = 2131034879;
        public static int status_connected = 2131034884;
        public static int status_error = 2131034885;
        public static int surface = 2131034886;
        public static int surface_focus = 2131034887;
        public static int text_muted = 2131034894;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 2131165305;
        public static int bg_btn_primary = 2131165306;
        public static int bg_btn_secondary = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_edit_text = 2131165309;
        public static int bg_menu_item = 2131165310;
        public static int ic_connected = 2131165327;
        public static int ic_disconnected = 2131165328;
        public static int ic_launcher = 2131165330;
        public static int step_dot_active = 2131165410;
        public static int step_dot_inactive = 2131165411;

        private drawable() {}
    }

    public static final class id {
        public static int btnCancelScan = 2131230808;
        public static int btnDisplayNameBack = 2131230809;
        public static int btnDisplayNameNext = 2131230810;
        public static int btnGetStarted = 2131230811;
        public static int btnManualBack = 2131230812;
        public static int btnManualConnect = 2131230813;
        public static int btnOpenSettings = 2131230814;
        public static int btnReconnect = 2131230815;
        public static int btnReset = 2131230816;
        public static int btnSaveDisplayName = 2131230817;
        public static int btnSaveServer = 2131230818;
        public static int btnScanNetwork = 2131230819;
        public static int btnStartDisplay = 2131230820;
        public static int connectedServer = 2131230841;
        public static int currentDisplayName = 2131230850;
        public static int currentServerUrl = 2131230851;
        public static int editDisplayName = 2131230884;
        public static int editServerUrl = 2131230885;
        public static int infoClientId = 2131230932;
        public static int infoDeviceType = 2131230933;
        public static int inputDisplayName = 2131230934;
        public static int inputServerUrl = 2131230935;
        public static int manualError = 2131230953;
        public static int menuDisplay = 2131230978;
        public static int menuInfo = 2131230979;
        public static int menuServer = 2131230980;
        public static int menuStartup = 2131230981;
        public static int optionManual = 2131231046;
        public static int optionScanNetwork = 2131231047;
        public static int panelDisplay = 2131231051;
        public static int panelInfo = 2131231052;
        public static int panelServer = 2131231053;
        public static int panelStartup = 2131231054;
        public static int rowAutoStart = 2131231081;
        public static int rowExtraStart = 2131231082;
        public static int rowStartupCheck = 2131231083;
        public static int scanCurrentIp = 2131231089;
        public static int serverStatusIcon = 2131231109;
        public static int serverStatusText = 2131231110;
        public static int setupScreen = 2131231111;
        public static int statusContainer = 2131231140;
        public static int statusIcon = 2131231141;
        public static int statusText = 2131231142;
        public static int step1Dot = 2131231143;
        public static int step2Dot = 2131231144;
        public static int step3Dot = 2131231145;
        public static int stepComplete = 2131231146;
        public static int stepConnect = 2131231147;
        public static int stepDisplayName = 2131231148;
        public static int stepManual = 2131231149;
        public static int stepScanning = 2131231150;
        public static int stepWelcome = 2131231151;
        public static int summaryDisplayName = 2131231156;
        public static int summaryServer = 2131231157;
        public static int switchAutoStart = 2131231158;
        public static int switchExtraStart = 2131231159;
        public static int webView = 2131231218;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_setup_wizard = 2131427358;
        public static int wizard_step_complete = 2131427436;
        public static int wizard_step_connect = 2131427437;
        public static int wizard_step_display_name = 2131427438;
        public static int wizard_step_manual = 2131427439;
        public static int wizard_step_scanning = 2131427440;
        public static int wizard_step_welcome = 2131427441;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int status_connected = 2131689632;
        public static int status_disconnected = 2131689633;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }
}
