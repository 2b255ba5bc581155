package tech.brinobex.gearbeeper;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int white = 2131034204;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_cassette = 2131165277;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class string {
        private string() {}
        public static int alert_cassette_end = 2131558427;
        public static int app_copyright = 2131558429;
        public static int app_name = 2131558430;
        public static int app_subtitle = 2131558431;
        public static int extension_name = 2131558439;
        public static int settings_alert_effective_large_cog = 2131558441;
        public static int settings_alert_effective_small_cog = 2131558442;
        public static int settings_alert_large_cog = 2131558443;
        public static int settings_alert_small_cog = 2131558444;
        public static int settings_alerts_section = 2131558445;
        public static int settings_config_active = 2131558446;
        public static int settings_config_auto_detected = 2131558447;
        public static int settings_config_hint = 2131558448;
        public static int settings_config_no_detection = 2131558449;
        public static int settings_config_section = 2131558450;
        public static int settings_custom_combos = 2131558451;
        public static int settings_custom_hint = 2131558452;
        public static int settings_custom_input_hint = 2131558453;
        public static int settings_reset = 2131558454;
        public static int settings_subtitle = 2131558455;
        public static int settings_test_beeps = 2131558456;
        public static int settings_test_section = 2131558457;
        public static int settings_title = 2131558458;
        public static int settings_tone_high = 2131558459;
        public static int settings_tone_hint = 2131558460;
        public static int settings_tone_low = 2131558461;
        public static int settings_tone_mid = 2131558462;
        public static int settings_tone_section = 2131558463;
        public static int settings_use_custom = 2131558464;
        public static int settings_volume_hint = 2131558465;
        public static int settings_volume_section = 2131558466;
        public static int status_connected = 2131558468;
        public static int status_disconnected = 2131558469;
        public static int status_monitoring = 2131558470;
        public static int status_no_shifting = 2131558471;
    }
    public static final class xml {
        private xml() {}
        public static int extension_info = 2131755008;
    }
}
