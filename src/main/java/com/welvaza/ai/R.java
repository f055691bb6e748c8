package com.welvaza.ai;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int white = 0x7f050317;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a6;

    public static int ic_launcher_foreground = 0x7f0700a7;
  }

  public static final class id {
    private id() {}

    public static int main = 0x7f0800e8;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int admin = 0x7f10001b;

    public static int admin_applying = 0x7f10001c;

    public static int admin_block = 0x7f10001d;

    public static int admin_disable_provider = 0x7f10001e;

    public static int admin_enable_provider = 0x7f10001f;

    public static int admin_failed_job_prefix = 0x7f100020;

    public static int admin_full_panel = 0x7f100021;

    public static int admin_no_access = 0x7f100022;

    public static int admin_open_external = 0x7f100023;

    public static int admin_overview = 0x7f100024;

    public static int admin_panel_subtitle = 0x7f100025;

    public static int admin_refresh = 0x7f100026;

    public static int admin_set_free = 0x7f100027;

    public static int admin_set_premium = 0x7f100028;

    public static int admin_subtitle = 0x7f100029;

    public static int admin_unblock = 0x7f10002a;

    public static int app_name = 0x7f10002c;

    public static int auth_create_account_title = 0x7f10002e;

    public static int auth_create_new = 0x7f10002f;

    public static int auth_have_account = 0x7f100030;

    public static int auth_loading = 0x7f100031;

    public static int auth_subtitle = 0x7f100032;

    public static int auth_welcome_title = 0x7f100033;

    public static int available_models = 0x7f100034;

    public static int back = 0x7f100035;

    public static int back_to_app = 0x7f100036;

    public static int buy_premium = 0x7f10003d;

    public static int cancel_job = 0x7f100045;

    public static int choose_file = 0x7f100049;

    public static int continue_guest = 0x7f10005f;

    public static int create_file_now = 0x7f100061;

    public static int create_from_scratch_subtitle = 0x7f100062;

    public static int create_from_scratch_title = 0x7f100063;

    public static int done_subtitle = 0x7f100066;

    public static int done_title = 0x7f100067;

    public static int download = 0x7f100068;

    public static int edit_file = 0x7f10006a;

    public static int email = 0x7f10006b;

    public static int free_limit_message = 0x7f100074;

    public static int history = 0x7f100076;

    public static int history_subtitle = 0x7f100077;

    public static int home_subtitle = 0x7f100078;

    public static int login = 0x7f10007d;

    public static int logout = 0x7f10007e;

    public static int model_image_unsupported = 0x7f1000de;

    public static int no_models_available = 0x7f10011e;

    public static int none_value = 0x7f10011f;

    public static int onboarding_title = 0x7f100121;

    public static int open_admin_tools = 0x7f100122;

    public static int open_page = 0x7f100123;

    public static int password = 0x7f100124;

    public static int plan_label = 0x7f10012a;

    public static int premium = 0x7f10012b;

    public static int premium_admin_text = 0x7f10012c;

    public static int premium_admin_title = 0x7f10012d;

    public static int premium_screen_subtitle = 0x7f10012e;

    public static int premium_screen_title = 0x7f10012f;

    public static int processing = 0x7f100130;

    public static int processing_subtitle = 0x7f100131;

    public static int profile_subtitle = 0x7f100132;

    public static int progress_title = 0x7f100133;

    public static int quick_actions = 0x7f100134;

    public static int quick_change_excel = 0x7f100135;

    public static int quick_fix_word = 0x7f100136;

    public static int quick_remove_background = 0x7f100137;

    public static int quick_sign_pdf = 0x7f100138;

    public static int refresh_models = 0x7f10013b;

    public static int register = 0x7f10013c;

    public static int result_ttl = 0x7f10013d;

    public static int role_label = 0x7f10013e;

    public static int selected_file = 0x7f100144;

    public static int share = 0x7f100145;

    public static int share_result = 0x7f100146;

    public static int stage_label = 0x7f100149;

    public static int submit_job = 0x7f10014e;

    public static int submitting = 0x7f10014f;

    public static int tab_history = 0x7f100152;

    public static int tab_home = 0x7f100153;

    public static int tab_premium = 0x7f100154;

    public static int tab_profile = 0x7f100155;

    public static int target_file_name = 0x7f100156;

    public static int target_file_type = 0x7f100157;

    public static int temporary_file_message = 0x7f100159;

    public static int usage_files = 0x7f10015c;

    public static int usage_today = 0x7f10015d;

    public static int usage_tokens = 0x7f10015e;

    public static int warnings_label = 0x7f10015f;

    public static int what_to_edit = 0x7f100160;

    public static int write_command = 0x7f100161;
  }

  public static final class style {
    private style() {}

    public static int Theme_WelvaZaAI = 0x7f11022c;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130002;
  }
}
