package cloud.ixvoro.mobile;

public final class R {

    private R() {
    }

    public static final class array {
        public static int ixvoro_bridge_origins = 2130903044;
        public static int ixvoro_peers = 2130903045;

        private array() {
        }
    }

    public static final class bool {
        public static int ixvoro_notify = 2131034117;
        public static int ixvoro_phone = 2131034118;
        public static int ixvoro_ring = 2131034119;
        public static int ixvoro_sms = 2131034120;
        public static int ixvoro_store = 2131034121;
        public static int ixvoro_wallet = 2131034122;

        private bool() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_deep = 2131099674;
        public static int window_background = 2131100618;

        private color() {
        }
    }

    public static final class drawable {
        public static int car_home = 2131230849;
        public static int car_maneuver_depart = 2131230850;
        public static int car_maneuver_destination = 2131230851;
        public static int car_maneuver_ferry = 2131230852;
        public static int car_maneuver_keep_left = 2131230853;
        public static int car_maneuver_keep_right = 2131230854;
        public static int car_maneuver_merge = 2131230855;
        public static int car_maneuver_roundabout_ccw = 2131230856;
        public static int car_maneuver_roundabout_cw = 2131230857;
        public static int car_maneuver_sharp_left = 2131230858;
        public static int car_maneuver_sharp_right = 2131230859;
        public static int car_maneuver_slight_left = 2131230860;
        public static int car_maneuver_slight_right = 2131230861;
        public static int car_maneuver_straight = 2131230862;
        public static int car_maneuver_turn_left = 2131230863;
        public static int car_maneuver_turn_right = 2131230864;
        public static int car_maneuver_uturn_left = 2131230865;
        public static int car_maneuver_uturn_right = 2131230866;
        public static int car_overview = 2131230867;
        public static int car_place = 2131230868;
        public static int car_recent = 2131230869;
        public static int car_recenter = 2131230870;
        public static int car_search = 2131230871;
        public static int car_star = 2131230872;
        public static int car_stop = 2131230873;
        public static int car_voice_off = 2131230874;
        public static int car_voice_on = 2131230875;
        public static int car_work = 2131230876;
        public static int car_zoom_in = 2131230877;
        public static int car_zoom_out = 2131230878;
        public static int ic_call_add = 2131230910;
        public static int ic_call_answer = 2131230911;
        public static int ic_call_bluetooth = 2131230915;
        public static int ic_call_end = 2131230918;
        public static int ic_call_hold = 2131230919;
        public static int ic_call_keypad = 2131230920;
        public static int ic_call_merge = 2131230921;
        public static int ic_call_message = 2131230922;
        public static int ic_call_missed = 2131230923;
        public static int ic_call_mute = 2131230924;
        public static int ic_call_notification = 2131230925;
        public static int ic_call_person = 2131230926;
        public static int ic_call_speaker = 2131230927;
        public static int ic_call_swap = 2131230928;
        public static int ic_shortcut_scan = 2131230943;
        public static int ic_sms_notification = 2131230944;
        public static int ic_sms_reply = 2131230945;
        public static int ic_stat_ixvoro = 2131230946;
        public static int splash = 2131231021;
        public static int splash_icon = 2131231022;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int call_add = 2131820579;
        public static int call_answer = 2131820580;
        public static int call_back = 2131820581;
        public static int call_bluetooth = 2131820582;
        public static int call_calling = 2131820583;
        public static int call_channel_incoming = 2131820584;
        public static int call_channel_missed = 2131820585;
        public static int call_channel_ongoing = 2131820586;
        public static int call_conference = 2131820587;
        public static int call_decline = 2131820588;
        public static int call_earpiece = 2131820589;
        public static int call_ended = 2131820590;
        public static int call_hang_up = 2131820591;
        public static int call_held_banner = 2131820592;
        public static int call_hide = 2131820593;
        public static int call_hold = 2131820594;
        public static int call_incoming = 2131820595;
        public static int call_keypad = 2131820596;
        public static int call_merge = 2131820597;
        public static int call_message = 2131820598;
        public static int call_missed = 2131820599;
        public static int call_missed_many = 2131820600;
        public static int call_mute = 2131820601;
        public static int call_on_hold = 2131820609;
        public static int call_ongoing = 2131820610;
        public static int call_resume = 2131820611;
        public static int call_speaker = 2131820612;
        public static int call_swap = 2131820613;
        public static int call_unknown = 2131820614;
        public static int car_allow = 2131820615;
        public static int car_arrived = 2131820617;
        public static int car_favorites = 2131820618;
        public static int car_guidance = 2131820619;
        public static int car_guidance_channel = 2131820620;
        public static int car_guidance_to = 2131820621;
        public static int car_home = 2131820622;
        public static int car_location = 2131820623;
        public static int car_no_places = 2131820624;
        public static int car_no_results = 2131820625;
        public static int car_recents = 2131820626;
        public static int car_rerouting = 2131820627;
        public static int car_retry = 2131820628;
        public static int car_saved = 2131820629;
        public static int car_search_hint = 2131820630;
        public static int car_signed_out = 2131820631;
        public static int car_stop = 2131820632;
        public static int car_unavailable = 2131820633;
        public static int car_work = 2131820634;
        public static int custom_url_scheme = 2131820659;
        public static int home_url = 2131820681;
        public static int notify_channel_default = 2131820792;
        public static int notify_channel_default_text = 2131820793;
        public static int notify_channel_quiet = 2131820794;
        public static int notify_channel_quiet_text = 2131820795;
        public static int notify_channel_urgent = 2131820796;
        public static int notify_channel_urgent_text = 2131820797;
        public static int notify_count = 2131820798;
        public static int notify_hidden = 2131820799;
        public static int notify_mark_read = 2131820800;
        public static int notify_url = 2131820801;
        public static int package_name = 2131820802;
        public static int ring_channel_incoming = 2131820808;
        public static int ring_channel_missed = 2131820809;
        public static int ring_channel_waiting = 2131820810;
        public static int ring_incoming_audio = 2131820811;
        public static int ring_incoming_video = 2131820812;
        public static int ring_missed = 2131820813;
        public static int ring_waiting = 2131820814;
        public static int sms_auto_channel = 2131820821;
        public static int sms_auto_sent = 2131820822;
        public static int sms_channel = 2131820823;
        public static int sms_link_active = 2131820824;
        public static int sms_link_channel = 2131820825;
        public static int sms_link_off = 2131820826;
        public static int sms_mark_read = 2131820827;
        public static int sms_mms = 2131820828;
        public static int sms_mms_failed = 2131820829;
        public static int sms_photo = 2131820830;
        public static int sms_reply = 2131820831;
        public static int sms_reply_failed = 2131820832;
        public static int sms_you = 2131820833;
        public static int store_updates_channel = 2131820835;
        public static int store_updates_installed = 2131820836;
        public static int store_updates_more = 2131820837;
        public static int store_updates_waiting = 2131820838;
        public static int title_activity_main = 2131820840;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;
        public static int CallTheme = 2131886383;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2132017152;
        public static int config = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int network_security_config = 2132017161;

        private xml() {
        }
    }
}
