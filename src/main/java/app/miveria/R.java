package app.miveria;

public final class R {
    private R() {}

    public static final class color {
        public static int background_dark = 0x7f020002;
        public static int background_light = 0x7f020003;
        public static int brand_deep_green = 0x7f020004;
        public static int brand_fresh_green = 0x7f020005;
        public static int splash_background = 0x7f02000a;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_logo_mark = 0x7f04000b;
        public static int ic_splash_logo = 0x7f04000c;
        public static int ic_stat_truck = 0x7f04000d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_back = 0x7f090000;
        public static int action_back_step = 0x7f090001;
        public static int action_continue = 0x7f090002;
        public static int app_name = 0x7f090004;
        public static int brand_tagline = 0x7f090005;
        public static int channel_call = 0x7f09000d;
        public static int channel_call_hint = 0x7f09000e;
        public static int channel_notification = 0x7f09000f;
        public static int channel_notification_hint = 0x7f090010;
        public static int channel_whatsapp = 0x7f090011;
        public static int channel_whatsapp_hint = 0x7f090012;
        public static int common_close = 0x7f090015;
        public static int common_minutes_short = 0x7f090016;
        public static int driver_active_note = 0x7f090019;
        public static int driver_code_hint = 0x7f09001a;
        public static int driver_code_title = 0x7f09001b;
        public static int driver_confirm_note = 0x7f09001c;
        public static int driver_confirm_title = 0x7f09001d;
        public static int driver_continue = 0x7f09001e;
        public static int driver_end_route = 0x7f09001f;
        public static int driver_error_location_permission = 0x7f090020;
        public static int driver_error_network = 0x7f090021;
        public static int driver_error_server = 0x7f090022;
        public static int driver_keypad_clear = 0x7f090023;
        public static int driver_keypad_delete = 0x7f090024;
        public static int driver_last_signal = 0x7f090025;
        public static int driver_no_signal_yet = 0x7f090026;
        public static int driver_notice_route_ended = 0x7f090027;
        public static int driver_route_label = 0x7f090028;
        public static int driver_sending_location = 0x7f090029;
        public static int driver_start_route = 0x7f09002a;
        public static int driver_time_on_route = 0x7f09002b;
        public static int driver_time_unknown = 0x7f09002c;
        public static int driver_title = 0x7f09002d;
        public static int driver_vehicle_label = 0x7f09002e;
        public static int driver_vehicle_summary = 0x7f09002f;
        public static int notif_channel_alerts_desc = 0x7f09006e;
        public static int notif_channel_alerts_name = 0x7f09006f;
        public static int notif_channel_driver_desc = 0x7f090070;
        public static int notif_channel_driver_name = 0x7f090071;
        public static int notif_channel_watch_desc = 0x7f090072;
        public static int notif_channel_watch_name = 0x7f090073;
        public static int notif_service_text = 0x7f090074;
        public static int notif_service_title = 0x7f090075;
        public static int notif_watch_stop = 0x7f090076;
        public static int notif_watch_text = 0x7f090077;
        public static int notif_watch_title = 0x7f090078;
        public static int onboarding_activate = 0x7f090079;
        public static int onboarding_channels_title = 0x7f09007a;
        public static int onboarding_default_name = 0x7f09007b;
        public static int onboarding_edit_note = 0x7f09007c;
        public static int onboarding_error_channels = 0x7f09007d;
        public static int onboarding_error_coordinates = 0x7f09007e;
        public static int onboarding_error_phone = 0x7f09007f;
        public static int onboarding_lead_10_hint = 0x7f090080;
        public static int onboarding_lead_20_hint = 0x7f090081;
        public static int onboarding_lead_30_hint = 0x7f090082;
        public static int onboarding_locating = 0x7f090083;
        public static int onboarding_location_denied = 0x7f090084;
        public static int onboarding_location_unavailable = 0x7f090085;
        public static int onboarding_map_hint = 0x7f090086;
        public static int onboarding_map_talkback = 0x7f090087;
        public static int onboarding_name_label = 0x7f090088;
        public static int onboarding_name_placeholder = 0x7f090089;
        public static int onboarding_phone_hint = 0x7f09008a;
        public static int onboarding_phone_label = 0x7f09008b;
        public static int onboarding_phone_placeholder = 0x7f09008c;
        public static int onboarding_save = 0x7f09008d;
        public static int onboarding_step1_body = 0x7f09008e;
        public static int onboarding_step1_title = 0x7f09008f;
        public static int onboarding_step2_body = 0x7f090090;
        public static int onboarding_step2_title = 0x7f090091;
        public static int onboarding_title = 0x7f090092;
        public static int onboarding_use_my_location = 0x7f090093;
        public static int role_about = 0x7f090096;
        public static int role_about_url = 0x7f090097;
        public static int role_driver_card_body = 0x7f090098;
        public static int role_driver_card_title = 0x7f090099;
        public static int role_server = 0x7f09009a;
        public static int role_user_card_body = 0x7f09009b;
        public static int role_user_card_title = 0x7f09009c;
        public static int server_dialog_body = 0x7f09009e;
        public static int server_dialog_title = 0x7f09009f;
        public static int server_option_default = 0x7f0900a0;
        public static int server_option_local = 0x7f0900a1;
        public static int server_option_prod = 0x7f0900a2;
        public static int truck_status_approaching = 0x7f0900ac;
        public static int truck_status_not_started = 0x7f0900ad;
        public static int truck_status_on_route = 0x7f0900ae;
        public static int truck_status_passing_now = 0x7f0900af;
        public static int truck_status_unknown = 0x7f0900b0;
        public static int user_alerts_start_error = 0x7f0900b1;
        public static int user_change_address = 0x7f0900b2;
        public static int user_delete_action = 0x7f0900b3;
        public static int user_delete_cancel = 0x7f0900b4;
        public static int user_delete_confirm = 0x7f0900b5;
        public static int user_delete_message = 0x7f0900b6;
        public static int user_delete_title = 0x7f0900b7;
        public static int user_keep_alerts_subtitle = 0x7f0900b8;
        public static int user_keep_alerts_title = 0x7f0900b9;
        public static int user_status_arriving = 0x7f0900ba;
        public static int user_status_not_started_hint = 0x7f0900bb;
        public static int user_status_passing = 0x7f0900bc;
        public static int user_status_title = 0x7f0900bd;
        public static int user_status_unknown = 0x7f0900be;
        public static int user_status_updated = 0x7f0900bf;
        public static int user_status_updated_with_distance = 0x7f0900c0;
        public static int user_status_vehicle = 0x7f0900c1;
        public static int user_status_waiting = 0x7f0900c2;
        public static int user_status_waiting_update = 0x7f0900c3;
        private string() {}
    }

    public static final class style {
        public static int Theme_MiveRia = 0x7f0a0011;
        public static int Theme_MiveRia_Main = 0x7f0a0012;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }
}
