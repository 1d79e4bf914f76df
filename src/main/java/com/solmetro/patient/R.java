package com.solmetro.patient;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;
        public static int ic_launcher_foreground = 0x7f020010;
        public static int sehat_accent = 0x7f020013;
        public static int sehat_ink = 0x7f020014;
        public static int sehat_surface = 0x7f020015;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f04001f;
        public static int ic_launcher_background = 0x7f04001e;
        public static int brand_logo = 0x7f040001;
        public static int brand_logo_night = 0x7f040002;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Sehat = 0x7f0b000a;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0005;
        public static int tagline = 0x7f0a013e;
        public static int continue_btn = 0x7f0a0045;
        public static int language_saved = 0x7f0a0065;
        public static int urdu = 0x7f0a014f;
        public static int english = 0x7f0a0054;
        public static int choose_language = 0x7f0a002e;
        public static int auth_welcome = 0x7f0a0008;
        public static int auth_welcome_body = 0x7f0a0009;
        public static int sign_in = 0x7f0a0123;
        public static int sign_up = 0x7f0a0125;
        public static int register = 0x7f0a0100;
        public static int reset_password = 0x7f0a0110;
        public static int forgot_password = 0x7f0a0056;
        public static int forgot_password_hint = 0x7f0a0057;
        public static int email = 0x7f0a0050;
        public static int phone = 0x7f0a00ef;
        public static int password = 0x7f0a00dd;
        public static int new_password = 0x7f0a00cd;
        public static int show_password = 0x7f0a0122;
        public static int hide_password = 0x7f0a0061;
        public static int send_reset_code = 0x7f0a011f;
        public static int otp_code = 0x7f0a00dc;
        public static int name = 0x7f0a00cb;
        public static int send_code = 0x7f0a011e;
        public static int verify_continue = 0x7f0a0151;
        public static int login_welcome_back = 0x7f0a0067;
        public static int login_new_to_sehat = 0x7f0a0066;
        public static int hello_name = 0x7f0a0060;
        public static int activity_minutes = 0x7f0a0000;
        public static int pulse = 0x7f0a00f4;
        public static int weight = 0x7f0a0152;
        public static int spo2 = 0x7f0a0128;
        public static int temperature = 0x7f0a0140;
        public static int glucose = 0x7f0a0059;
        public static int systolic = 0x7f0a013c;
        public static int diastolic = 0x7f0a004e;
        public static int nothing_today = 0x7f0a00cf;
        public static int cart_with_count = 0x7f0a0027;
        public static int assigned_carer = 0x7f0a0006;
        public static int assigned_carers = 0x7f0a0007;
        public static int taken = 0x7f0a013f;
        public static int skipped = 0x7f0a0126;
        public static int snooze = 0x7f0a0127;
        public static int check_update = 0x7f0a0029;
        public static int update_banner = 0x7f0a0149;
        public static int update_now = 0x7f0a014e;
        public static int update_later = 0x7f0a014d;
        public static int update_downloading = 0x7f0a014a;
        public static int update_install_prompt = 0x7f0a014c;
        public static int update_failed = 0x7f0a014b;
        public static int update_allow_installs = 0x7f0a0146;
        public static int update_available_title = 0x7f0a0148;
        public static int update_available_body = 0x7f0a0147;
        public static int build_label = 0x7f0a000d;
        public static int personalized_empty_title = 0x7f0a00ec;
        public static int personalized_empty_body = 0x7f0a00eb;
        public static int personalized_later = 0x7f0a00ee;
        public static int carer_med_allow = 0x7f0a001f;
        public static int carer_med_allowed = 0x7f0a0020;
        public static int carer_med_blocked = 0x7f0a0021;
        public static int carer_med_consent_ok = 0x7f0a0022;
        public static int carer_med_revoke = 0x7f0a0023;
        public static int back = 0x7f0a000b;
        public static int save = 0x7f0a0111;
        public static int dashboard = 0x7f0a004a;
        public static int my_stock = 0x7f0a00ca;
        public static int medications = 0x7f0a00a6;
        public static int care_notes = 0x7f0a0015;
        public static int care_notes_empty = 0x7f0a0016;
        public static int care_notes_from = 0x7f0a0017;
        public static int care_notes_preview = 0x7f0a0018;
        public static int shop = 0x7f0a0120;
        public static int orders = 0x7f0a00db;
        public static int records = 0x7f0a00ff;
        public static int reports = 0x7f0a010f;
        public static int preferences = 0x7f0a00f1;
        public static int profile = 0x7f0a00f3;
        public static int cart = 0x7f0a0026;
        public static int sign_out = 0x7f0a0124;
        public static int generate_report = 0x7f0a0058;
        public static int report_pending = 0x7f0a010b;
        public static int report_ready = 0x7f0a010c;
        public static int report_hint = 0x7f0a0108;
        public static int report_history = 0x7f0a0109;
        public static int report_empty = 0x7f0a0104;
        public static int report_type_monthly = 0x7f0a010e;
        public static int report_type_annual = 0x7f0a010d;
        public static int report_format_pdf = 0x7f0a0107;
        public static int report_format_excel = 0x7f0a0106;
        public static int report_format_both = 0x7f0a0105;
        public static int report_download = 0x7f0a0103;
        public static int report_open_failed = 0x7f0a010a;
        public static int report_created = 0x7f0a0102;
        public static int med_alarm_channel_name = 0x7f0a00a3;
        public static int med_alarm_channel_desc = 0x7f0a00a2;
        public static int meds_alarm_title = 0x7f0a00b2;
        public static int meds_alarm_title_generic = 0x7f0a00b3;
        public static int meds_alarm_body = 0x7f0a00ab;
        public static int meds_alarm_body_dose = 0x7f0a00ac;
        public static int meds_alarm_body_generic = 0x7f0a00ad;
        public static int meds_alarm_slot = 0x7f0a00ae;
        public static int med_alarm_open = 0x7f0a00a4;
        public static int med_alarm_snoozed_toast = 0x7f0a00a5;
        public static int perm_needed_title = 0x7f0a00e8;
        public static int perm_needed_body = 0x7f0a00e7;
        public static int perm_exact_alarm_title = 0x7f0a00e5;
        public static int perm_exact_alarm_body = 0x7f0a00e4;
        public static int perm_allow = 0x7f0a00e3;
        public static int perm_later = 0x7f0a00e6;
        public static int consent_health = 0x7f0a0044;
        public static int meds_due_today = 0x7f0a00b9;
        public static int meds_adherence = 0x7f0a00aa;
        public static int meds_done_today = 0x7f0a00b7;
        public static int meds_missed = 0x7f0a00bc;
        public static int meds_no_due = 0x7f0a00be;
        public static int meds_action_ok = 0x7f0a00a7;
        public static int meds_prescribed_at = 0x7f0a00c1;
        public static int meds_scheduled_at = 0x7f0a00c5;
        public static int meds_snooze_until = 0x7f0a00c7;
        public static int meds_edit = 0x7f0a00ba;
        public static int meds_plans = 0x7f0a00c0;
        public static int meds_edit_plan = 0x7f0a00bb;
        public static int meds_save_plan = 0x7f0a00c4;
        public static int meds_update_plan = 0x7f0a00c9;
        public static int meds_cancel_edit = 0x7f0a00b4;
        public static int meds_remove_plan = 0x7f0a00c2;
        public static int meds_snooze_count = 0x7f0a00c6;
        public static int meds_no_events = 0x7f0a00bf;
        public static int meds_name = 0x7f0a00bd;
        public static int meds_status = 0x7f0a00c8;
        public static int meds_dose = 0x7f0a00b8;
        public static int meds_disclaimer = 0x7f0a00b6;
        public static int guidance = 0x7f0a005b;
        public static int guidance_search = 0x7f0a005f;
        public static int guidance_open = 0x7f0a005e;
        public static int guidance_empty = 0x7f0a005d;
        public static int guidance_disclaimer = 0x7f0a005c;
        public static int personalized = 0x7f0a00e9;
        public static int personalized_from = 0x7f0a00ed;
        public static int personalized_disclaimer = 0x7f0a00ea;
        public static int order_timeline = 0x7f0a00d9;
        public static int order_step_done = 0x7f0a00d6;
        public static int order_step_current = 0x7f0a00d5;
        public static int order_step_upcoming = 0x7f0a00d8;
        public static int order_step_skipped = 0x7f0a00d7;
        public static int order_step_cancelled = 0x7f0a00d4;
        public static int meds_alarm_times = 0x7f0a00af;
        public static int meds_alarm_times_hint = 0x7f0a00b1;
        public static int meds_alarm_times_empty = 0x7f0a00b0;
        public static int meds_add_time = 0x7f0a00a9;
        public static int meds_remove_time = 0x7f0a00c3;
        public static int meds_add_plan = 0x7f0a00a8;
        public static int meds_change_time = 0x7f0a00b5;
        public static int push_channel_name = 0x7f0a00f6;
        public static int push_channel_desc = 0x7f0a00f5;
        public static int push_permission_needed = 0x7f0a00f8;
        public static int push_test_body = 0x7f0a00f9;
        public static int push_checkup_body = 0x7f0a00f7;
        public static int theme_toggle = 0x7f0a0142;
        public static int save_weight = 0x7f0a0117;
        public static int stock_qty = 0x7f0a0139;
        public static int today_entries = 0x7f0a0143;
        public static int stock_home_low = 0x7f0a0133;
        public static int reorder_soon = 0x7f0a0101;
        public static int empty_stock = 0x7f0a0053;
        public static int empty_cart = 0x7f0a0051;
        public static int shop_coming_soon = 0x7f0a0121;
        public static int empty_orders = 0x7f0a0052;
        public static int validate_cart = 0x7f0a0150;
        public static int checkout = 0x7f0a002a;
        public static int delivery = 0x7f0a004d;
        public static int payment_later = 0x7f0a00e1;
        public static int stock_add_existing = 0x7f0a012e;
        public static int stock_add_existing_hint = 0x7f0a012f;
        public static int stock_add_more = 0x7f0a0130;
        public static int add_another = 0x7f0a0001;
        public static int stock_save_opening = 0x7f0a013a;
        public static int stock_added_ok = 0x7f0a0131;
        public static int stock_need_product_qty = 0x7f0a0137;
        public static int stock_balance = 0x7f0a0132;
        public static int mark_used = 0x7f0a00a1;
        public static int choose_qty = 0x7f0a002f;
        public static int available_qty = 0x7f0a000a;
        public static int stock_pick_product = 0x7f0a0138;
        public static int stock_low_notify_title = 0x7f0a0136;
        public static int stock_low_notify_body = 0x7f0a0134;
        public static int stock_low_notify_multi = 0x7f0a0135;
        public static int payment_method = 0x7f0a00e2;
        public static int bill_total = 0x7f0a000c;
        public static int place_order = 0x7f0a00f0;
        public static int pay_place_order = 0x7f0a00e0;
        public static int pay_cod = 0x7f0a00df;
        public static int pay_card_mock = 0x7f0a00de;
        public static int order_id = 0x7f0a00d1;
        public static int order_total = 0x7f0a00da;
        public static int order_payment = 0x7f0a00d3;
        public static int order_items_count = 0x7f0a00d2;
        public static int add_to_cart = 0x7f0a0002;
        public static int added_to_cart = 0x7f0a0003;
        public static int in_cart_qty = 0x7f0a0062;
        public static int qty_minus = 0x7f0a00fa;
        public static int qty_plus = 0x7f0a00fb;
        public static int section_care = 0x7f0a011a;
        public static int section_shop = 0x7f0a011c;
        public static int section_account = 0x7f0a0119;
        public static int section_optional = 0x7f0a011b;
        public static int prices_placeholder = 0x7f0a00f2;
        public static int offline = 0x7f0a00d0;
        public static int start_checkup = 0x7f0a0129;
        public static int recheck = 0x7f0a00fe;
        public static int checkup_start_sub = 0x7f0a002d;
        public static int checkup_complete = 0x7f0a002b;
        public static int checkup_complete_sub = 0x7f0a002c;
        public static int save_activity = 0x7f0a0112;
        public static int save_glucose = 0x7f0a0114;
        public static int glucose_context = 0x7f0a005a;
        public static int ctx_fasting = 0x7f0a0048;
        public static int ctx_before_meal = 0x7f0a0047;
        public static int ctx_after_meal = 0x7f0a0046;
        public static int ctx_random = 0x7f0a0049;
        public static int save_temp = 0x7f0a0116;
        public static int save_spo2 = 0x7f0a0115;
        public static int save_bp = 0x7f0a0113;
        public static int saved_ok = 0x7f0a0118;
        public static int carer_empty = 0x7f0a001c;
        public static int carer_degree = 0x7f0a001b;
        public static int carer_specialty = 0x7f0a0024;
        public static int carer_experience = 0x7f0a001d;
        public static int carer_license = 0x7f0a001e;
        public static int carer_certificate = 0x7f0a0019;
        public static int carer_certificate_on_file = 0x7f0a001a;
        public static int carer_view_certificate = 0x7f0a0025;
        public static int change_language = 0x7f0a0028;

        public static int action_done = 0x7f0a0153;
        public static int action_skip = 0x7f0a0154;
        public static int btn_continue = 0x7f0a0155;
        public static int btn_ok = 0x7f0a0156;
        public static int exact_alarm_title = 0x7f0a0157;
        public static int exact_alarm_body = 0x7f0a0158;
        public static int field_qty = 0x7f0a0159;
        public static int med_pending_synced = 0x7f0a015a;
        public static int meds_snooze_30 = 0x7f0a015b;
        public static int perm_allow_alarms = 0x7f0a015c;
        public static int perm_body = 0x7f0a015d;
        public static int perm_not_now = 0x7f0a015e;
        public static int perm_title = 0x7f0a015f;
        public static int stock_adjust = 0x7f0a0160;
        public static int stock_field_product = 0x7f0a0161;
        public static int stock_field_qty = 0x7f0a0162;
        public static int stock_product = 0x7f0a0163;
        public static int stock_restock = 0x7f0a0164;
        public static int update_ok = 0x7f0a0165;
        public static int update_up_to_date_title = 0x7f0a0166;
        public static int update_up_to_date_body = 0x7f0a0167;

        private string() {}
    }
}
