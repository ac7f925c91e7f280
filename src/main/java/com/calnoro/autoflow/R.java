package com.calnoro.autoflow;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                         = 2131558435;
        public static int title_activity_main              = 2131558466;
        public static int package_name                     = 2131558456;
        public static int custom_url_scheme                = 2131558452;
        public static int accessibility_service_label      = 2131558428;
        public static int accessibility_service_description = 2131558427;
        public static int accessibility_service_summary    = 2131558429;
        public static int notification_listener_label      = 2131558455;
        public static int channel_runs                     = 2131558447;
        public static int channel_runs_desc                = 2131558448;
        public static int channel_confirm                  = 2131558443;
        public static int channel_confirm_desc             = 2131558444;
        public static int channel_flow                     = 2131558445;
        public static int channel_flow_desc                = 2131558446;
        public static int action_pause                     = 2131558431;
        public static int action_resume                    = 2131558432;
        public static int action_stop                      = 2131558433;
        public static int action_cancel                    = 2131558430;
        public static int run_state_running                = 2131558463;
        public static int run_state_paused                 = 2131558462;
        public static int run_state_countdown              = 2131558461;
        public static int run_notification_one             = 2131558460;
        public static int run_notification_many            = 2131558459;
        public static int confirm_title                    = 2131558450;
        public static int confirm_yes                      = 2131558451;
        public static int confirm_no                       = 2131558449;
        public static int recording_banner                 = 2131558458;
        public static int halt_button                      = 2131558453;
        public static int pick_point_hint                  = 2131558457;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config     = 2131755008;
        public static int locales_config                   = 2131755012;
        public static int network_security_config          = 2131755013;
        public static int file_paths                       = 2131755011;
        public static int data_extraction_rules            = 2131755010;
        public static int config                           = 2131755009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground           = 2131165281;
        public static int ic_launcher_monochrome           = 2131165282;
        public static int ic_stat_autoflow                 = 2131165283;
    }

    public static final class color {
        private color() {}
        public static int autoflow_bg                      = 2131034142;
        public static int autoflow_primary                 = 2131034143;
        public static int autoflow_accent                  = 2131034141;
        public static int ic_launcher_background           = 2131034171;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher                      = 2131492864;
        public static int ic_launcher_round                = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int AppTheme                         = 2131623941;
        public static int AppTheme_NoActionBar             = 2131623942;
        public static int AppTheme_NoActionBarLaunch       = 2131623943;
    }
}
