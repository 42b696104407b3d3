package com.bravorix.driver;

public final class R {

  private R() {}

  /** Color values. */
  public static final class color {
    public static int black = 2130837506;

    public static int purple_200 = 2130837522;

    public static int purple_500 = 2130837523;

    public static int purple_700 = 2130837524;

    public static int teal_200 = 2130837525;

    public static int teal_700 = 2130837526;

    public static int white = 2130837529;

    private color() {}
  }

  /** Drawable values. */
  public static final class drawable {
    public static int ic_launcher_background = 2130968603;

    public static int ic_launcher_foreground = 2130968604;

    public static int ic_launcher_foreground_src = 2130968605;

    private drawable() {}
  }

  /** Font values. */
  public static final class font {
    public static int iransans_bold = 2131034112;

    public static int iransans_regular = 2131034113;

    private font() {}
  }

  /** Mipmap values. */
  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;

    private mipmap() {}
  }

  /** String values. */
  public static final class string {
    public static int account_inactive_cell_label = 2131361792;

    public static int account_inactive_logout = 2131361793;

    public static int account_inactive_message = 2131361794;

    public static int account_inactive_retry = 2131361795;

    public static int account_inactive_title = 2131361796;

    public static int app_name = 2131361800;

    public static int download_failed = 2131361830;

    public static int download_started = 2131361831;

    public static int driver_info_android_version = 2131361832;

    public static int driver_info_android_version_value = 2131361833;

    public static int driver_info_back = 2131361834;

    public static int driver_info_device = 2131361835;

    public static int driver_info_installation_id = 2131361836;

    public static int driver_info_location_service = 2131361837;

    public static int driver_info_network = 2131361838;

    public static int driver_info_offline = 2131361839;

    public static int driver_info_online = 2131361840;

    public static int driver_info_open = 2131361841;

    public static int driver_info_pending_count = 2131361842;

    public static int driver_info_pending_sync = 2131361843;

    public static int driver_info_refresh = 2131361844;

    public static int driver_info_running = 2131361845;

    public static int driver_info_section_app = 2131361846;

    public static int driver_info_section_device = 2131361847;

    public static int driver_info_section_sync = 2131361848;

    public static int driver_info_section_trip = 2131361849;

    public static int driver_info_server_trip_id = 2131361850;

    public static int driver_info_server_trip_id_pending = 2131361851;

    public static int driver_info_stopped = 2131361852;

    public static int driver_info_sync_clear = 2131361853;

    public static int driver_info_sync_ok = 2131361854;

    public static int driver_info_sync_partial = 2131361855;

    public static int driver_info_sync_ready = 2131361856;

    public static int driver_info_sync_state = 2131361857;

    public static int driver_info_sync_waiting_network = 2131361858;

    public static int driver_info_sync_waiting_trip_id = 2131361859;

    public static int driver_info_title = 2131361860;

    public static int driver_info_trip_active = 2131361861;

    public static int driver_info_trip_active_chip = 2131361862;

    public static int driver_info_trip_duration = 2131361863;

    public static int driver_info_trip_inactive = 2131361864;

    public static int driver_info_trip_status = 2131361865;

    public static int driver_info_version_label = 2131361866;

    public static int location_disabled_dismiss = 2131361870;

    public static int location_disabled_open_settings = 2131361871;

    public static int location_disabled_start_message = 2131361872;

    public static int location_disabled_title = 2131361873;

    public static int location_disabled_trip_message = 2131361874;

    public static int navigation_app_not_found = 2131361941;

    public static int navigation_chooser_title = 2131361942;

    public static int no_internet_message = 2131361944;

    public static int no_internet_title = 2131361945;

    public static int no_internet_trip_pending_message = 2131361946;

    public static int page_load_error_message = 2131361948;

    public static int page_load_error_title = 2131361949;

    public static int press_back_again_to_exit = 2131361950;

    public static int retry = 2131361953;

    public static int setup_background_location_desc = 2131361955;

    public static int setup_background_location_guide = 2131361956;

    public static int setup_background_location_title = 2131361957;

    public static int setup_battery_desc = 2131361958;

    public static int setup_battery_guide = 2131361959;

    public static int setup_battery_title = 2131361960;

    public static int setup_complete_remaining = 2131361961;

    public static int setup_confirm_done = 2131361962;

    public static int setup_enter_panel = 2131361963;

    public static int setup_grant_permission = 2131361964;

    public static int setup_guide_generic = 2131361965;

    public static int setup_guide_honor = 2131361966;

    public static int setup_guide_huawei = 2131361967;

    public static int setup_guide_oneplus = 2131361968;

    public static int setup_guide_oppo = 2131361969;

    public static int setup_guide_samsung = 2131361970;

    public static int setup_guide_vivo = 2131361971;

    public static int setup_guide_xiaomi = 2131361972;

    public static int setup_info_close = 2131361973;

    public static int setup_info_content_description = 2131361974;

    public static int setup_location_desc = 2131361975;

    public static int setup_location_guide = 2131361976;

    public static int setup_location_title = 2131361977;

    public static int setup_manufacturer_desc = 2131361978;

    public static int setup_manufacturer_title = 2131361979;

    public static int setup_notifications_desc = 2131361980;

    public static int setup_notifications_guide = 2131361981;

    public static int setup_notifications_title = 2131361982;

    public static int setup_open_settings = 2131361983;

    public static int setup_permission_open_settings = 2131361984;

    public static int setup_progress = 2131361985;

    public static int setup_screen_subtitle = 2131361986;

    public static int setup_screen_title = 2131361987;

    public static int setup_settings_open_failed = 2131361988;

    public static int setup_show_guide = 2131361989;

    public static int setup_step_done = 2131361990;

    public static int trip_action_loading = 2131362001;

    public static int trip_control_info_label = 2131362002;

    public static int trip_control_ready = 2131362003;

    public static int trip_end = 2131362004;

    public static int trip_end_pending_sync = 2131362005;

    public static int trip_notification_channel = 2131362006;

    public static int trip_notification_channel_desc = 2131362007;

    public static int trip_notification_text = 2131362008;

    public static int trip_notification_text_offline = 2131362009;

    public static int trip_notification_text_offline_pending = 2131362010;

    public static int trip_notification_title = 2131362011;

    public static int trip_server_id_missing_toast = 2131362012;

    public static int trip_start = 2131362013;

    public static int trip_start_offline_queued = 2131362014;

    private string() {}
  }

  /** Style values. */
  public static final class style {
    public static int Theme_BravoRixCo = 2131427337;

    private style() {}
  }

  /** XML values. */
  public static final class xml {
    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int network_security_config = 2131558402;

    private xml() {}
  }
}
