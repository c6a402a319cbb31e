package kr.pridabex.radom;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int average_time_entries = 2130903040;
        public static int average_time_values = 2130903041;
        public static int name_title_entries = 2130903042;
        public static int name_title_values = 2130903043;
        public static int purpose_title_entries = 2130903044;
        public static int purpose_title_values = 2130903045;
        public static int record_unit_entries = 2130903046;
        public static int record_unit_values = 2130903047;
        public static int send_period_entries = 2130903048;
        public static int send_period_values = 2130903049;
        public static int threshold_unit_entries = 2130903050;
        public static int threshold_unit_values = 2130903051;
    }

    public static final class attr {
        private attr() {
        }

        public static int fullscreenBackgroundColor = 2130969158;
        public static int fullscreenTextColor = 2130969159;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099681;
        public static int black_overlay = 2131099682;
        public static int colorAccent = 2131099695;
        public static int colorCompanyName = 2131099696;
        public static int colorDanger = 2131099697;
        public static int colorNotificationText = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int colorProductName = 2131099701;
        public static int colorRadiance = 2131099702;
        public static int colorRadiation = 2131099703;
        public static int colorReviewTabActive = 2131099704;
        public static int colorReviewTabDeactive = 2131099705;
        public static int colorSafe = 2131099706;
        public static int colorWatch = 2131099707;
        public static int ic_launcher_background = 2131099769;
        public static int light_blue_600 = 2131099771;
        public static int light_blue_900 = 2131099772;
        public static int light_blue_A200 = 2131099773;
        public static int light_blue_A400 = 2131099774;
        public static int purple_200 = 2131100410;
        public static int purple_500 = 2131100411;
        public static int purple_700 = 2131100412;
        public static int teal_200 = 2131100425;
        public static int teal_700 = 2131100426;
        public static int white = 2131100429;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int button_rounded = 2131230849;
        public static int ci_jstw = 2131230850;
        public static int ci_licht_icon = 2131230851;
        public static int ci_radeus_1 = 2131230852;
        public static int ci_radiance = 2131230853;
        public static int device_all = 2131230878;
        public static int device_all_gp = 2131230879;
        public static int device_all_gray = 2131230880;
        public static int device_all_rade = 2131230881;
        public static int device_all_rpdpen = 2131230882;
        public static int device_all_rpdwatch = 2131230883;
        public static int device_all_rrpd = 2131230884;
        public static int ic_baseline_auto_mode_24 = 2131230889;
        public static int ic_baseline_battery_0_bar_24 = 2131230890;
        public static int ic_baseline_battery_1_bar_24 = 2131230891;
        public static int ic_baseline_battery_2_bar_24 = 2131230892;
        public static int ic_baseline_battery_3_bar_24 = 2131230893;
        public static int ic_baseline_battery_4_bar_24 = 2131230894;
        public static int ic_baseline_battery_5_bar_24 = 2131230895;
        public static int ic_baseline_battery_6_bar_24 = 2131230896;
        public static int ic_baseline_battery_alert_24 = 2131230897;
        public static int ic_baseline_battery_charging_full_24 = 2131230898;
        public static int ic_baseline_battery_full_24 = 2131230899;
        public static int ic_baseline_bluetooth_24 = 2131230900;
        public static int ic_baseline_bluetooth_searching_24 = 2131230901;
        public static int ic_baseline_chair_24 = 2131230902;
        public static int ic_baseline_chat_bubble_outline_24 = 2131230903;
        public static int ic_baseline_email_24 = 2131230904;
        public static int ic_baseline_face_24 = 2131230905;
        public static int ic_baseline_insert_chart_outlined_48 = 2131230906;
        public static int ic_baseline_person_24 = 2131230907;
        public static int ic_baseline_photo_camera_24 = 2131230908;
        public static int ic_baseline_place_24 = 2131230909;
        public static int ic_baseline_play_arrow_96 = 2131230910;
        public static int ic_baseline_schedule_send_24 = 2131230911;
        public static int ic_baseline_search_24 = 2131230912;
        public static int ic_baseline_search_48 = 2131230913;
        public static int ic_baseline_send_24 = 2131230914;
        public static int ic_baseline_settings_24 = 2131230915;
        public static int ic_baseline_subject_24 = 2131230916;
        public static int ic_baseline_sync_24 = 2131230917;
        public static int ic_baseline_title_24 = 2131230918;
        public static int ic_launcher_background = 2131230922;
        public static int ic_launcher_foreground = 2131230923;
        public static int intro_gp_c = 2131230932;
        public static int intro_pen_c = 2131230933;
        public static int intro_rade_c = 2131230934;
        public static int intro_watch_c = 2131230935;
        public static int product_rpd_band = 2131231009;
        public static int product_rpd_card = 2131231010;
        public static int product_rpd_clip = 2131231011;
        public static int product_rpd_pen = 2131231012;
        public static int product_rpd_pen_o = 2131231013;
        public static int product_rpd_square = 2131231014;
        public static int round_box_bg = 2131231015;
        public static int ucs_thumb = 2131231019;
        public static int ucs_track = 2131231020;
        public static int unknown_device = 2131231021;
    }

    public static final class id {
        private id() {
        }

        public static int addr = 2131296330;
        public static int avgCustButton = 2131296350;
        public static int buttonAuthCode = 2131296362;
        public static int buttonCancel = 2131296363;
        public static int buttonCapture = 2131296364;
        public static int buttonClear = 2131296365;
        public static int buttonDay = 2131296366;
        public static int buttonHour = 2131296367;
        public static int buttonMailSend = 2131296368;
        public static int buttonMonth = 2131296369;
        public static int buttonOK = 2131296370;
        public static int buttonRecord = 2131296372;
        public static int buttonScanScan = 2131296373;
        public static int buttonSearch = 2131296374;
        public static int buttonStart = 2131296375;
        public static int buttonYear = 2131296376;
        public static int cardViewFood = 2131296380;
        public static int cardViewHospital = 2131296381;
        public static int cardViewPersonal = 2131296382;
        public static int cardViewScan = 2131296383;
        public static int date = 2131296420;
        public static int divider = 2131296441;
        public static int divider2 = 2131296442;
        public static int editTextAuthCode = 2131296457;
        public static int gps = 2131296488;
        public static int graphViewRad = 2131296490;
        public static int image = 2131296508;
        public static int imageButtonCamera = 2131296509;
        public static int imageButtonChange = 2131296510;
        public static int imageButtonNext = 2131296511;
        public static int imageButtonPrev = 2131296512;
        public static int imageButtonSendMail = 2131296513;
        public static int imageButtonSetting = 2131296514;
        public static int imageViewBattery = 2131296515;
        public static int imageViewDevice = 2131296516;
        public static int imageViewLicht = 2131296517;
        public static int imageViewLogo = 2131296518;
        public static int layout = 2131296530;
        public static int linearLayout = 2131296538;
        public static int linearLayoutBase = 2131296539;
        public static int linearLayoutDisplay = 2131296540;
        public static int linearLayoutInfo = 2131296541;
        public static int linearLayoutPanel = 2131296542;
        public static int linearLayoutScan = 2131296543;
        public static int progressBarScan = 2131296664;
        public static int rad = 2131296667;
        public static int recyclerViewDevices = 2131296671;
        public static int recyclerViewRadiation = 2131296672;
        public static int recyclerViewRec = 2131296673;
        public static int recyclerViewWarn = 2131296674;
        public static int settings = 2131296710;
        public static int switchUnit = 2131296750;
        public static int text = 2131296766;
        public static int textView = 2131296773;
        public static int textView10 = 2131296774;
        public static int textView12Months = 2131296775;
        public static int textView12MonthsUnit = 2131296776;
        public static int textView2 = 2131296777;
        public static int textView3 = 2131296778;
        public static int textView4 = 2131296779;
        public static int textView5 = 2131296780;
        public static int textView6 = 2131296781;
        public static int textView7 = 2131296782;
        public static int textView8 = 2131296783;
        public static int textView9 = 2131296784;
        public static int textViewAlarmAndSum = 2131296785;
        public static int textViewAppFull = 2131296786;
        public static int textViewCompany = 2131296787;
        public static int textViewDecimal = 2131296788;
        public static int textViewDeviceModel = 2131296789;
        public static int textViewDeviceName = 2131296790;
        public static int textViewDot = 2131296791;
        public static int textViewEmpty = 2131296792;
        public static int textViewGpsCoord = 2131296793;
        public static int textViewInt = 2131296794;
        public static int textViewLocation = 2131296795;
        public static int textViewModel = 2131296796;
        public static int textViewMsg = 2131296797;
        public static int textViewSubRad = 2131296798;
        public static int textViewSubUnit = 2131296799;
        public static int textViewTabAlarm = 2131296800;
        public static int textViewTabSum = 2131296801;
        public static int textViewTitle = 2131296802;
        public static int textViewTradeMark = 2131296803;
        public static int textViewUnitBqpcm2 = 2131296804;
        public static int textViewUnitCPS = 2131296805;
        public static int textViewUnitUsvph = 2131296806;
        public static int textViewUserName = 2131296807;
        public static int title = 2131296818;
        public static int unit = 2131296835;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_intro = 2131492892;
        public static int activity_intro_done = 2131492893;
        public static int activity_intro_use = 2131492894;
        public static int activity_monitor = 2131492895;
        public static int activity_monitor_land = 2131492896;
        public static int activity_review = 2131492897;
        public static int activity_setting_threshold = 2131492898;
        public static int activity_settings = 2131492899;
        public static int ble_device_item = 2131492900;
        public static int dialog_ble_scan = 2131492917;
        public static int dialog_email_confirm = 2131492918;
        public static int pref_average_cust = 2131492978;
        public static int radiation_item = 2131492995;
        public static int radiation_notification = 2131492996;
        public static int radiation_notification_expanded = 2131492997;
        public static int record_alarm_item = 2131492998;
        public static int record_item = 2131492999;
        public static int record_item_left = 2131493000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int DAY = 2131755008;
        public static int Daily = 2131755009;
        public static int Day = 2131755010;
        public static int HOUR = 2131755011;
        public static int Hourly = 2131755012;
        public static int MONTH = 2131755013;
        public static int Month = 2131755014;
        public static int Monthly = 2131755015;
        public static int Off = 2131755016;
        public static int Sixty_seconds = 2131755017;
        public static int Week = 2131755018;
        public static int YEAR = 2131755019;
        public static int Yearly = 2131755020;
        public static int activation_summary_off = 2131755048;
        public static int activation_summary_on = 2131755049;
        public static int alarm = 2131755050;
        public static int app_name = 2131755052;
        public static int app_name_full = 2131755053;
        public static int attachment_title = 2131755055;
        public static int auth_code_expire = 2131755056;
        public static int auto_capture = 2131755057;
        public static int average = 2131755058;
        public static int average_header = 2131755059;
        public static int cancel = 2131755066;
        public static int click_button = 2131755071;
        public static int code = 2131755072;
        public static int company_name = 2131755091;
        public static int company_name_short = 2131755092;
        public static int danger_threshold_title = 2131755094;
        public static int device_not_found = 2131755095;
        public static int device_not_selected = 2131755096;
        public static int email_authorization = 2131755097;
        public static int email_report = 2131755098;
        public static int email_subject_title = 2131755099;
        public static int email_test = 2131755100;
        public static int exposure = 2131755105;
        public static int food = 2131755108;
        public static int hospital = 2131755110;
        public static int last_12_months = 2131755116;
        public static int location_not_deter = 2131755117;
        public static int menu_capture = 2131755156;
        public static int menu_clear = 2131755157;
        public static int menu_device = 2131755158;
        public static int menu_record = 2131755159;
        public static int menu_start = 2131755160;
        public static int my_loc = 2131755223;
        public static int name_title_title = 2131755224;
        public static int no_username = 2131755225;
        public static int not_set = 2131755226;
        public static int ok = 2131755227;
        public static int personal = 2131755233;
        public static int pref_header = 2131755234;
        public static int product_name = 2131755236;
        public static int purpose_selection_title = 2131755237;
        public static int purpose_title = 2131755238;
        public static int quit_dialog_message = 2131755239;
        public static int quit_dialog_no = 2131755240;
        public static int quit_dialog_title = 2131755241;
        public static int quit_dialog_yes = 2131755242;
        public static int radiance_name = 2131755243;
        public static int radiance_short = 2131755244;
        public static int scan = 2131755246;
        public static int select_device = 2131755251;
        public static int send = 2131755252;
        public static int send_cc_email_title = 2131755253;
        public static int send_email_title = 2131755254;
        public static int send_header = 2131755255;
        public static int send_period_title = 2131755256;
        public static int send_summary = 2131755257;
        public static int settings_activation_header = 2131755258;
        public static int show_becquerel = 2131755259;
        public static int sync_title = 2131755264;
        public static int title_activity_intro = 2131755265;
        public static int title_activity_monitor = 2131755266;
        public static int title_activity_settings = 2131755267;
        public static int trade_mark = 2131755268;
        public static int try_again = 2131755269;
        public static int unit = 2131755270;
        public static int user_belongto_title = 2131755271;
        public static int user_defined = 2131755272;
        public static int user_department_title = 2131755273;
        public static int user_header = 2131755274;
        public static int user_id_title = 2131755275;
        public static int user_name_title = 2131755276;
        public static int user_summary = 2131755277;
        public static int warning = 2131755280;
        public static int warning_threshold_header = 2131755281;
        public static int watch_threshold_title = 2131755282;
    }

    public static final class style {
        private style() {
        }

        public static int Alert_Button_Negative = 2131820544;
        public static int Alert_Button_Positive = 2131820545;
        public static int MyActionBar = 2131820857;
        public static int MyActionBarTitleText = 2131820858;
        public static int NegativeButtonStyle = 2131820859;
        public static int PositiveButtonStyle = 2131820874;
        public static int Theme_RADOM = 2131821207;
        public static int Theme_RADOM_FinishDialogTheme = 2131821208;
        public static int Theme_RADOM_Fullscreen = 2131821209;
        public static int Theme_RADOM_PopupDialogTheme = 2131821210;
        public static int UnitChangeSwitch = 2131821325;
        public static int Widget_Theme_RADOM_ActionBar_Fullscreen = 2131821703;
        public static int Widget_Theme_RADOM_ButtonBar_Fullscreen = 2131821704;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] FullscreenAttrs = { 2130969158, 2130969159 };
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;
    }

    public static final class xml {
        private xml() {
        }

        public static int root_preferences = 2131951616;
    }
}
