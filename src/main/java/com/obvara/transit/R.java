package com.obvara.transit;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2131034140;
        public static int fade_out = 2131034141;

        private anim() {
        }
    }

    public static final class animator {
        public static int anim_fade = 2130837504;

        private animator() {
        }
    }

    public static final class array {
        public static int supported_languages = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int actionbar_background = 2131099675;
        public static int background_alert = 2131099678;
        public static int background_light_grey = 2131099681;
        public static int background_white = 2131099684;
        public static int bubble_short_name_text_color = 2131099691;
        public static int colorPrimary = 2131099700;
        public static int colorPrimaryDark = 2131099701;
        public static int empty_hint_text = 2131099764;
        public static int favourite_pager_indicator = 2131099767;
        public static int ic_launcher_background = 2131099772;
        public static int list_divider = 2131099773;
        public static int map_highlighted_route_outline_stroke = 2131100209;
        public static int map_route_color = 2131100210;
        public static int primary_color = 2131100433;
        public static int tab_text = 2131100454;
        public static int textPrimary = 2131100455;
        public static int textSecondary = 2131100456;
        public static int text_dark = 2131100457;
        public static int text_dark_grey = 2131100458;
        public static int text_grey = 2131100459;
        public static int text_light_grey = 2131100460;
        public static int transparent_text_color = 2131100463;
        public static int trip_circle_background = 2131100464;
        public static int type0 = 2131100465;
        public static int type2 = 2131100466;
        public static int type3 = 2131100467;
        public static int type4 = 2131100468;
        public static int type800 = 2131100469;
        public static int white = 2131100480;

        private color() {
        }
    }

    public static final class dimen {
        public static int alert_max_height = 2131165265;
        public static int list_item_about_min_height = 2131165355;
        public static int list_item_about_text = 2131165356;
        public static int list_item_default_padding = 2131165357;
        public static int list_item_height_text_only = 2131165358;
        public static int list_item_min_height = 2131165359;
        public static int map_top_padding = 2131165748;
        public static int minwidth_route_shortname = 2131165786;
        public static int rounded_corner_radius_small = 2131166000;
        public static int search_bar_height = 2131166001;
        public static int search_bar_left_right_margin = 2131166002;
        public static int search_bar_top_bottom_margin = 2131166003;
        public static int size_20 = 2131166004;
        public static int size_def = 2131166005;
        public static int size_def_0 = 2131166006;
        public static int size_def_2 = 2131166007;
        public static int toolbar_title_text_size = 2131166012;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int arrow_big_gray_right = 2131230839;
        public static int arrow_big_white_right = 2131230840;
        public static int arrow_left = 2131230841;
        public static int arrow_left_white = 2131230842;
        public static int bg_stopdata = 2131230845;
        public static int close = 2131230854;
        public static int dashed_stroke_grey_bg = 2131230874;
        public static int dots_vertical = 2131230880;
        public static int grey_circle_small = 2131230883;
        public static int ic_alert = 2131230884;
        public static int ic_clock = 2131230893;
        public static int ic_dashed_line = 2131230895;
        public static int ic_dashed_line_bottom = 2131230896;
        public static int ic_dashed_line_top = 2131230897;
        public static int ic_launcher_foreground = 2131230899;
        public static int ic_location = 2131230900;
        public static int ic_realtime_inside = 2131230908;
        public static int ic_realtime_outside = 2131230909;
        public static int ic_schedule = 2131230910;
        public static int ic_star_badge = 2131230912;
        public static int ic_star_menu = 2131230913;
        public static int ic_star_menu_selected = 2131230914;
        public static int ic_star_normal = 2131230915;
        public static int ic_star_selected = 2131230916;
        public static int ic_stop = 2131230917;
        public static int ic_stop_highlighted = 2131230918;
        public static int ic_transport_icon = 2131230919;
        public static int magnifying_glass = 2131230932;
        public static int realtime_indicator = 2131230994;
        public static int selector_favourite_star = 2131230995;
        public static int selector_tab_page_indicator = 2131230996;
        public static int shape_light_rounded_corners = 2131230997;
        public static int tab_page_indicator_selected_bg = 2131230998;
        public static int transparent_container_button = 2131231002;
        public static int transparent_container_button_disabled = 2131231003;
        public static int transparent_container_button_normal = 2131231004;
        public static int transparent_container_button_pressed = 2131231005;

        private drawable() {
        }
    }

    public static final class id {
        public static int background = 2131296340;
        public static int btn_cancel = 2131296348;
        public static int btn_menu = 2131296349;
        public static int btn_search = 2131296350;
        public static int btn_up = 2131296351;
        public static int checkbox_favourite = 2131296363;
        public static int containerContent = 2131296375;
        public static int container_fragment = 2131296376;
        public static int content_container = 2131296379;
        public static int dashed_line = 2131296389;
        public static int empty_text = 2131296423;
        public static int favourites_pager = 2131296434;
        public static int header_container = 2131296458;
        public static int indicator_ads_gallery = 2131296474;
        public static int input_search_string = 2131296476;
        public static int ivFavouriteBadge = 2131296481;
        public static int ivRouteShortName = 2131296482;
        public static int ivRouteShortNameContainer = 2131296483;
        public static int ivSchedule = 2131296484;
        public static int llDepartureTime = 2131296498;
        public static int llInfoWindow = 2131296499;
        public static int lvList = 2131296500;
        public static int map_container = 2131296502;
        public static int menu_about = 2131296528;
        public static int menu_favorite = 2131296529;
        public static int menu_language = 2131296530;
        public static int menu_route_location = 2131296531;
        public static int menu_stop_location = 2131296532;
        public static int piIndicator = 2131296610;
        public static int realtime_indicator_inner = 2131296619;
        public static int realtime_indicator_outer = 2131296620;
        public static int rlTripHolder = 2131296628;
        public static int search_box = 2131296644;
        public static int search_container_fragment = 2131296647;
        public static int svAlertText = 2131296690;
        public static int tabs = 2131296692;
        public static int title = 2131296724;
        public static int toolbar = 2131296728;
        public static int toolbar_container = 2131296729;
        public static int toolbar_inc_container = 2131296730;
        public static int toolbar_shadow = 2131296731;
        public static int transport_type_icon = 2131296745;
        public static int tvAlert = 2131296747;
        public static int tvDepartureDelay = 2131296748;
        public static int tvDepartureStopName = 2131296749;
        public static int tvDepartureTime = 2131296750;
        public static int tvHour = 2131296751;
        public static int tvLine = 2131296752;
        public static int tvLines = 2131296753;
        public static int tvLinesForStop = 2131296754;
        public static int tvMinutes = 2131296755;
        public static int tvNoResults = 2131296756;
        public static int tvRealtimeIndicator = 2131296757;
        public static int tvRouteLongName = 2131296758;
        public static int tvSeparator = 2131296759;
        public static int tvStopListName = 2131296760;
        public static int tvStopName = 2131296761;
        public static int tvSubtitle = 2131296762;
        public static int tvTripLongName = 2131296763;
        public static int tvTripTimes = 2131296764;
        public static int tvUntilDeparture = 2131296765;
        public static int vServiceAlert = 2131296772;
        public static int vpPager = 2131296780;

        private id() {
        }
    }

    public static final class integer {
        public static int lines_favourite_stop_pager_title = 2131361807;
        public static int menu_favourite_order = 2131361844;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int fragment_favourite_item = 2131492909;
        public static int fragment_favourites = 2131492910;
        public static int fragment_listview = 2131492911;
        public static int fragment_map = 2131492912;
        public static int fragment_schedules_pager = 2131492913;
        public static int fragment_search = 2131492914;
        public static int include_toolbar = 2131492917;
        public static int list_header_about = 2131492918;
        public static int list_item_about = 2131492919;
        public static int list_item_departure = 2131492920;
        public static int list_item_route = 2131492921;
        public static int list_item_schedule = 2131492922;
        public static int list_item_schedule_time = 2131492923;
        public static int list_item_search_route = 2131492924;
        public static int list_item_search_stop = 2131492925;
        public static int list_item_trip = 2131492926;
        public static int list_item_trip_departure = 2131492927;
        public static int toolbar_activity = 2131492998;
        public static int toolbar_with_tabs_activity = 2131492999;
        public static int view_service_alert = 2131493000;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_activity_menu = 2131623936;
        public static int schedule_times_activity_menu = 2131623937;
        public static int stop_activity_menu = 2131623938;
        public static int trip_activity_menu = 2131623939;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886128;
        public static int default_web_client_id = 2131886148;
        public static int error_downloading_database = 2131886152;
        public static int error_unknown_stop_id = 2131886154;
        public static int firebase_database_url = 2131886166;
        public static int gcm_defaultSenderId = 2131886167;
        public static int google_api_key = 2131886168;
        public static int google_app_id = 2131886169;
        public static int google_crash_reporting_api_key = 2131886170;
        public static int google_maps_key = 2131886171;
        public static int google_storage_bucket = 2131886172;
        public static int label_cancel = 2131886177;
        public static int label_choose_language = 2131886178;
        public static int label_holyday = 2131886179;
        public static int label_ok = 2131886180;
        public static int label_saturday = 2131886181;
        public static int label_workday = 2131886182;
        public static int line_nr_x = 2131886183;
        public static int menu_about_screen = 2131886226;
        public static int menu_choose_language = 2131886227;
        public static int menu_favourite = 2131886228;
        public static int menu_location = 2131886229;
        public static int menu_tab_favourites = 2131886230;
        public static int menu_tab_map = 2131886231;
        public static int menu_tab_schedule = 2131886232;
        public static int project_id = 2131886304;
        public static int search_hint = 2131886307;
        public static int text_about_client_desc = 2131886316;
        public static int text_about_client_title = 2131886317;
        public static int text_about_data_desc = 2131886318;
        public static int text_about_data_link_url = 2131886319;
        public static int text_about_data_title = 2131886320;
        public static int text_about_database_updated = 2131886321;
        public static int text_about_dev_desc = 2131886322;
        public static int text_about_dev_link_url = 2131886323;
        public static int text_about_dev_title = 2131886324;
        public static int text_about_icon_descriptions = 2131886325;
        public static int text_about_notice = 2131886326;
        public static int text_about_realtime_desc = 2131886327;
        public static int text_about_realtime_link_url = 2131886328;
        public static int text_about_realtime_title = 2131886329;
        public static int text_about_version = 2131886330;
        public static int text_delay_hours_minutes = 2131886332;
        public static int text_delay_minutes = 2131886333;
        public static int text_delay_now = 2131886334;
        public static int text_departure_section_header = 2131886335;
        public static int text_downloading_file = 2131886336;
        public static int text_error_communication_with_server_failed = 2131886337;
        public static int text_error_could_not_write_data_to_device = 2131886338;
        public static int text_error_downloading_database = 2131886339;
        public static int text_error_reading_data = 2131886340;
        public static int text_error_server_data_invalid = 2131886341;
        public static int text_error_server_url_invalid = 2131886342;
        public static int text_lines = 2131886343;
        public static int text_no_current_departures = 2131886344;
        public static int text_no_database = 2131886345;
        public static int text_no_departures = 2131886346;
        public static int text_no_departures_in_24_hours = 2131886347;
        public static int text_no_results_found = 2131886348;
        public static int text_now = 2131886349;
        public static int title_add_as_favourite = 2131886350;
        public static int title_add_favourite = 2131886351;
        public static int title_map_activity = 2131886354;
        public static int title_no_database = 2131886355;
        public static int title_routes = 2131886356;
        public static int title_stops = 2131886357;
        public static int type0 = 2131886358;
        public static int type2 = 2131886359;
        public static int type3 = 2131886360;
        public static int type4 = 2131886361;
        public static int type800 = 2131886362;

        private string() {
        }
    }

    public static final class style {
        public static int ActionBar = 2131951616;
        public static int AppTheme = 2131951628;
        public static int AppTheme_Base = 2131951629;
        public static int CustomCirclePageIndicator = 2131951909;
        public static int CustomTabPageIndicator = 2131951910;
        public static int CustomTabPageIndicator_Text = 2131951911;
        public static int ListSectionHeader = 2131951912;
        public static int ListSectionHeader_Departure = 2131951913;
        public static int MainTab = 2131951914;
        public static int OverFlow = 2131951935;
        public static int ServiceAlert = 2131951967;
        public static int TextAbout = 2131952030;
        public static int TextSubTitle = 2131952157;
        public static int TextTitle = 2131952158;
        public static int ToolbarSubtitleTextStyle = 2131952379;
        public static int ToolbarTitleTextStyle = 2131952380;

        private style() {
        }
    }

    public static final class xml {
        public static int analytics = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int full_backup_content = 2132082690;

        private xml() {
        }
    }
}
