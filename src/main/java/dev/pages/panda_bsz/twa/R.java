package dev.pages.panda_bsz.twa;

public final class R {
  private R() {}
  public static final class bool {
    private bool() {}
    public static int panda_ota_enabled = 2130968578;
    public static int panda_play_build = 2130968579;
  }
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2131034179;
    public static int panda_call_bg = 2131034194;
    public static int panda_green = 2131034195;
    public static int panda_green_dark = 2131034196;
    public static int panda_launcher_background = 2131034197;
    public static int panda_splash_bg = 2131034198;
  }
  public static final class drawable {
    private drawable() {}
    public static int bg_call_accept = 2131165265;
    public static int bg_call_avatar = 2131165266;
    public static int bg_call_decline = 2131165267;
    public static int bg_call_message = 2131165268;
    public static int bg_incoming_call = 2131165269;
    public static int ic_buzz_heart = 2131165301;
    public static int ic_call_end_white = 2131165308;
    public static int ic_call_white = 2131165309;
    public static int ic_launcher_background = 2131165310;
    public static int ic_launcher_foreground = 2131165311;
    public static int ic_launcher_panda_fg = 2131165312;
    public static int ic_message_white = 2131165313;
    public static int ic_stat_panda = 2131165314;
    public static int ic_videocam_white = 2131165316;
    public static int panda_launcher_bg = 2131165331;
    public static int panda_launcher_fg = 2131165332;
    public static int panda_launcher_mono = 2131165333;
    public static int panda_splash_icon = 2131165334;
    public static int panda_splash_logo = 2131165335;
    public static int splash = 2131165336;
  }
  public static final class id {
    private id() {}
    public static int buzz_heart = 2131230790;
    public static int buzz_text = 2131230791;
    public static int buzz_title = 2131230792;
    public static int call_accept = 2131230793;
    public static int call_avatar = 2131230794;
    public static int call_decline = 2131230795;
    public static int call_initial = 2131230796;
    public static int call_lock = 2131230797;
    public static int call_message = 2131230798;
    public static int call_message_box = 2131230799;
    public static int call_name = 2131230800;
    public static int call_photo = 2131230801;
    public static int call_sub = 2131230802;
  }
  public static final class layout {
    private layout() {}
    public static int activity_incoming_call = 2131427356;
    public static int activity_main = 2131427357;
    public static int notif_buzz_big = 2131427363;
    public static int notif_buzz_small = 2131427364;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int custom_url_scheme = 2131623990;
    public static int gcm_defaultSenderId = 2131623992;
    public static int google_api_key = 2131623993;
    public static int google_app_id = 2131623994;
    public static int google_crash_reporting_api_key = 2131623995;
    public static int google_storage_bucket = 2131623996;
    public static int package_name = 2131623998;
    public static int panda_accept = 2131623999;
    public static int panda_call_encrypted = 2131624000;
    public static int panda_call_message = 2131624001;
    public static int panda_decline = 2131624002;
    public static int panda_incoming_call = 2131624003;
    public static int project_id = 2131624004;
    public static int title_activity_main = 2131624007;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
    public static int PandaCallTheme = 2131689643;
  }
  public static final class xml {
    private xml() {}
    public static int config = 2131820545;
    public static int file_paths = 2131820546;
  }
}
