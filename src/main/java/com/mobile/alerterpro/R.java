package com.mobile.alerterpro;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adUnitId = 2130771969;
        public static final int cameraBearing = 2130771971;
        public static final int cameraTargetLat = 2130771972;
        public static final int cameraTargetLng = 2130771973;
        public static final int cameraTilt = 2130771974;
        public static final int cameraZoom = 2130771975;
        public static final int mapType = 2130771970;
        public static final int uiCompass = 2130771976;
        public static final int uiRotateGestures = 2130771977;
        public static final int uiScrollGestures = 2130771978;
        public static final int uiTiltGestures = 2130771979;
        public static final int uiZoomControls = 2130771980;
        public static final int uiZoomGestures = 2130771981;
        public static final int useViewLifecycle = 2130771982;
        public static final int zOrderOnTop = 2130771983;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131099657;
        public static final int common_signin_btn_dark_text_default = 2131099648;
        public static final int common_signin_btn_dark_text_disabled = 2131099650;
        public static final int common_signin_btn_dark_text_focused = 2131099651;
        public static final int common_signin_btn_dark_text_pressed = 2131099649;
        public static final int common_signin_btn_default_background = 2131099656;
        public static final int common_signin_btn_light_text_default = 2131099652;
        public static final int common_signin_btn_light_text_disabled = 2131099654;
        public static final int common_signin_btn_light_text_focused = 2131099655;
        public static final int common_signin_btn_light_text_pressed = 2131099653;
        public static final int common_signin_btn_text_dark = 2131099658;
        public static final int common_signin_btn_text_light = 2131099659;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361792;
        public static final int activity_vertical_margin = 2131361793;
    }

    public static final class drawable {
        public static final int add_contact_ava = 2130837504;
        public static final int arrow_down = 2130837505;
        public static final int arrow_up = 2130837506;
        public static final int back = 2130837507;
        public static final int bg = 2130837508;
        public static final int btn_add_pressed = 2130837509;
        public static final int btn_addfriend = 2130837510;
        public static final int btn_call = 2130837511;
        public static final int btn_cancel_pressed = 2130837512;
        public static final int btn_info = 2130837513;
        public static final int btn_location = 2130837514;
        public static final int btn_msg = 2130837515;
        public static final int btn_settings = 2130837516;
        public static final int checked = 2130837517;
        public static final int chk_bg = 2130837518;
        public static final int chk_pressed_bg = 2130837519;
        public static final int common_signin_btn_icon_dark = 2130837520;
        public static final int common_signin_btn_icon_disabled_dark = 2130837521;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837522;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837523;
        public static final int common_signin_btn_icon_disabled_light = 2130837524;
        public static final int common_signin_btn_icon_focus_dark = 2130837525;
        public static final int common_signin_btn_icon_focus_light = 2130837526;
        public static final int common_signin_btn_icon_light = 2130837527;
        public static final int common_signin_btn_icon_normal_dark = 2130837528;
        public static final int common_signin_btn_icon_normal_light = 2130837529;
        public static final int common_signin_btn_icon_pressed_dark = 2130837530;
        public static final int common_signin_btn_icon_pressed_light = 2130837531;
        public static final int common_signin_btn_text_dark = 2130837532;
        public static final int common_signin_btn_text_disabled_dark = 2130837533;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837534;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837535;
        public static final int common_signin_btn_text_disabled_light = 2130837536;
        public static final int common_signin_btn_text_focus_dark = 2130837537;
        public static final int common_signin_btn_text_focus_light = 2130837538;
        public static final int common_signin_btn_text_light = 2130837539;
        public static final int common_signin_btn_text_normal_dark = 2130837540;
        public static final int common_signin_btn_text_normal_light = 2130837541;
        public static final int common_signin_btn_text_pressed_dark = 2130837542;
        public static final int common_signin_btn_text_pressed_light = 2130837543;
        public static final int custom_checkbox = 2130837544;
        public static final int default_profile = 2130837545;
        public static final int delete = 2130837546;
        public static final int dots = 2130837547;
        public static final int down = 2130837548;
        public static final int green = 2130837549;
        public static final int group = 2130837550;
        public static final int groups = 2130837551;
        public static final int ic_launcher = 2130837552;
        public static final int ic_plusone_medium_off_client = 2130837553;
        public static final int ic_plusone_small_off_client = 2130837554;
        public static final int ic_plusone_standard_off_client = 2130837555;
        public static final int ic_plusone_tall_off_client = 2130837556;
        public static final int icon = 2130837557;
        public static final int icon6 = 2130837558;
        public static final int mail = 2130837559;
        public static final int off = 2130837560;
        public static final int on = 2130837561;
        public static final int pencil = 2130837562;
        public static final int pin = 2130837563;
        public static final int red = 2130837564;
        public static final int save = 2130837565;
        public static final int settings_checked = 2130837566;
        public static final int settings_field_bg = 2130837567;
        public static final int settings_unchecked = 2130837568;
        public static final int top_bar = 2130837569;
        public static final int top_bar_icon = 2130837570;
        public static final int txt_area_small = 2130837571;
        public static final int unchecked = 2130837572;
        public static final int up = 2130837573;
    }

    public static final class id {
        public static final int action_settings = 2131165278;
        public static final int btnCancel = 2131165273;
        public static final int btnCopy = 2131165271;
        public static final int btnDone = 2131165274;
        public static final int btnDownload = 2131165270;
        public static final int btnInfo = 2131165272;
        public static final int btnLogin = 2131165228;
        public static final int btnRegister = 2131165229;
        public static final int button1 = 2131165208;
        public static final int button2 = 2131165190;
        public static final int button3 = 2131165209;
        public static final int circularImageView1 = 2131165277;
        public static final int editText1 = 2131165198;
        public static final int editText2 = 2131165200;
        public static final int editText3 = 2131165202;
        public static final int editText4 = 2131165204;
        public static final int editText5 = 2131165207;
        public static final int editText6 = 2131165235;
        public static final int gridView1 = 2131165219;
        public static final int hybrid = 2131165188;
        public static final int imageView1 = 2131165191;
        public static final int imageView2 = 2131165193;
        public static final int imageView3 = 2131165196;
        public static final int imageView4 = 2131165223;
        public static final int imgAdd = 2131165212;
        public static final int imgAddFriend = 2131165218;
        public static final int imgAlert = 2131165241;
        public static final int imgBack = 2131165192;
        public static final int imgCall = 2131165215;
        public static final int imgInfo = 2131165214;
        public static final int imgLocation = 2131165217;
        public static final int imgMail = 2131165224;
        public static final int imgMenu = 2131165267;
        public static final int imgMsg = 2131165216;
        public static final int imgPrevent = 2131165266;
        public static final int imgRemoteMap = 2131165244;
        public static final int imgSave = 2131165194;
        public static final int imgSettings = 2131165211;
        public static final int imgUpdateLocation = 2131165249;
        public static final int imgVibrate = 2131165247;
        public static final int layoutDismiss = 2131165259;
        public static final int layoutEmergency = 2131165242;
        public static final int layoutFirst = 2131165226;
        public static final int layoutIntro = 2131165220;
        public static final int layoutIntro1 = 2131165221;
        public static final int layoutIntro2 = 2131165222;
        public static final int layoutLogin = 2131165230;
        public static final int layoutMain = 2131165237;
        public static final int layoutMapCode = 2131165245;
        public static final int layoutMenu = 2131165269;
        public static final int layoutOverlay = 2131165268;
        public static final int layoutSettingPin = 2131165262;
        public static final int layoutSignup = 2131165233;
        public static final int layoutSound = 2131165253;
        public static final int layoutSoundCategory = 2131165250;
        public static final int layoutVolume = 2131165256;
        public static final int listView1 = 2131165189;
        public static final int map = 2131165225;
        public static final int none = 2131165184;
        public static final int normal = 2131165185;
        public static final int numberPicker1 = 2131165275;
        public static final int relativeLayout1 = 2131165206;
        public static final int satellite = 2131165186;
        public static final int scrollView1 = 2131165195;
        public static final int terrain = 2131165187;
        public static final int textView1 = 2131165210;
        public static final int textView10 = 2131165257;
        public static final int textView11 = 2131165258;
        public static final int textView12 = 2131165236;
        public static final int textView13 = 2131165243;
        public static final int textView14 = 2131165260;
        public static final int textView15 = 2131165261;
        public static final int textView16 = 2131165239;
        public static final int textView17 = 2131165240;
        public static final int textView18 = 2131165251;
        public static final int textView19 = 2131165252;
        public static final int textView2 = 2131165197;
        public static final int textView21 = 2131165248;
        public static final int textView3 = 2131165199;
        public static final int textView31 = 2131165263;
        public static final int textView32 = 2131165238;
        public static final int textView33 = 2131165264;
        public static final int textView34 = 2131165265;
        public static final int textView4 = 2131165201;
        public static final int textView5 = 2131165203;
        public static final int textView6 = 2131165205;
        public static final int textView7 = 2131165246;
        public static final int textView8 = 2131165254;
        public static final int textView9 = 2131165255;
        public static final int txtLabel1 = 2131165231;
        public static final int txtLabel2 = 2131165234;
        public static final int txtLostPassword = 2131165232;
        public static final int txtMsg = 2131165276;
        public static final int txtNoGroups = 2131165213;
        public static final int txtThanks = 2131165227;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296256;
    }

    public static final class layout {
        public static final int action_response_dialog = 2130903040;
        public static final int activity_adduser = 2130903041;
        public static final int activity_group = 2130903042;
        public static final int activity_info = 2130903043;
        public static final int activity_main = 2130903044;
        public static final int activity_map = 2130903045;
        public static final int activity_message = 2130903046;
        public static final int activity_register = 2130903047;
        public static final int activity_settings = 2130903048;
        public static final int activity_splash = 2130903049;
        public static final int add_group_dialog = 2130903050;
        public static final int alert_category_dialog = 2130903051;
        public static final int alert_category_select_dialog = 2130903052;
        public static final int dialog = 2130903053;
        public static final int dismiss_dialog = 2130903054;
        public static final int input_dialog = 2130903055;
        public static final int list_group_item = 2130903056;
        public static final int list_item = 2130903057;
        public static final int message_dialog = 2130903058;
        public static final int message_list_item = 2130903059;
        public static final int password_dialog = 2130903060;
    }

    public static final class menu {
        public static final int main = 2131492864;
    }

    public static final class raw {
        public static final int alarm = 2131034112;
        public static final int bell = 2131034113;
        public static final int ringtone = 2131034114;
        public static final int siren = 2131034115;
    }

    public static final class string {
        public static final int accept_request = 2131230777;
        public static final int action_settings = 2131230747;
        public static final int alert_sound = 2131230757;
        public static final int alert_sound_category = 2131230758;
        public static final int alert_volume = 2131230759;
        public static final int already_added = 2131230767;
        public static final int already_joined = 2131230790;
        public static final int app_name = 2131230746;
        public static final int auth_client_needs_enabling_title = 2131230741;
        public static final int auth_client_needs_installation_title = 2131230742;
        public static final int auth_client_needs_update_title = 2131230743;
        public static final int auth_client_play_services_err_notification_msg = 2131230744;
        public static final int auth_client_requested_by_msg = 2131230745;
        public static final int auth_client_using_bad_version_title = 2131230740;
        public static final int backend_url = 2131230803;
        public static final int check_version = 2131230793;
        public static final int common_google_play_services_enable_button = 2131230726;
        public static final int common_google_play_services_enable_text = 2131230725;
        public static final int common_google_play_services_enable_title = 2131230724;
        public static final int common_google_play_services_install_button = 2131230723;
        public static final int common_google_play_services_install_text_phone = 2131230721;
        public static final int common_google_play_services_install_text_tablet = 2131230722;
        public static final int common_google_play_services_install_title = 2131230720;
        public static final int common_google_play_services_invalid_account_text = 2131230732;
        public static final int common_google_play_services_invalid_account_title = 2131230731;
        public static final int common_google_play_services_network_error_text = 2131230730;
        public static final int common_google_play_services_network_error_title = 2131230729;
        public static final int common_google_play_services_unknown_issue = 2131230733;
        public static final int common_google_play_services_unsupported_date_text = 2131230736;
        public static final int common_google_play_services_unsupported_text = 2131230735;
        public static final int common_google_play_services_unsupported_title = 2131230734;
        public static final int common_google_play_services_update_button = 2131230737;
        public static final int common_google_play_services_update_text = 2131230728;
        public static final int common_google_play_services_update_title = 2131230727;
        public static final int common_signin_button_text = 2131230738;
        public static final int common_signin_button_text_long = 2131230739;
        public static final int confirm_close = 2131230776;
        public static final int confirm_delete = 2131230781;
        public static final int confirm_delete_group = 2131230783;
        public static final int confirm_delete_user = 2131230782;
        public static final int confirm_download_category = 2131230795;
        public static final int copied_clipboard = 2131230786;
        public static final int dismiss_alert = 2131230761;
        public static final int emergency_code = 2131230760;
        public static final int enable_alerter = 2131230752;
        public static final int enable_remotemap = 2131230753;
        public static final int enable_update_location = 2131230756;
        public static final int enable_vibrate = 2131230755;
        public static final int got_shared = 2131230785;
        public static final int gps_off = 2131230769;
        public static final int hello_world = 2131230748;
        public static final int incorrect_code = 2131230774;
        public static final int incorrect_email = 2131230792;
        public static final int incorrect_pin = 2131230775;
        public static final int info_text = 2131230787;
        public static final int intro1 = 2131230798;
        public static final int intro2 = 2131230799;
        public static final int invalid_user = 2131230766;
        public static final int message = 2131230773;
        public static final int mynumber = 2131230751;
        public static final int numeric_value = 2131230765;
        public static final int parse_application_id = 2131230800;
        public static final int parse_client_key = 2131230801;
        public static final int parse_server = 2131230802;
        public static final int please_wait = 2131230749;
        public static final int prevent_uninstall = 2131230763;
        public static final int register_phone = 2131230750;
        public static final int remote_map = 2131230754;
        public static final int remotemap_not_enabled = 2131230770;
        public static final int select_category_download = 2131230794;
        public static final int select_one = 2131230768;
        public static final int server_error = 2131230804;
        public static final int select_one_action = 2131230796;
        public static final int select_only_one = 2131230779;
        public static final int setting_pin = 2131230762;
        public static final int share_code = 2131230784;
        public static final int success_save = 2131230764;
        public static final int success_send = 2131230772;
        public static final int thanks = 2131230797;
        public static final int type_code = 2131230791;
        public static final int type_email = 2131230788;
        public static final int type_message = 2131230771;
        public static final int type_password = 2131230789;
        public static final int waiting_user = 2131230780;
        public static final int what_enhance = 2131230778;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int[] MapAttrs = new int[]{R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }

    public static final class xml {
        public static final int device_admin_sample = 2130968576;
    }
}
