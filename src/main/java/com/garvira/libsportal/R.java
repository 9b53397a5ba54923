package com.garvira.libsportal;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int common_text_color = 2131034168;
        public static final int sportal_color_80000000 = 2131034233;
        public static final int sportal_theme_dongao_getrue = 2131034250;
        public static final int sportal_gray = 2131034234;
        public static final int sportal_gray_lite = 2131034236;
        public static final int sportal_gray_dark = 2131034235;
        public static final int sportal_light_blue = 2131034239;
        public static final int sportal_orange = 2131034242;
        public static final int sportal_hyper_link = 2131034237;
        public static final int sportal_hyper_link_selector = 2131034238;
        public static final int sportal_text_black = 2131034243;
        public static final int sportal_text_content = 2131034244;
        public static final int sportal_text_dark = 2131034245;
        public static final int sportal_text_green = 2131034246;
        public static final int sportal_text_hint = 2131034247;
        public static final int sportal_theme_colorPrimary = 2131034248;
        public static final int sportal_theme_colorPrimaryDark = 2131034249;
        public static final int sportal_theme_windowBackground = 2131034251;
        public static final int sportal_theme_windowBackground_welcome = 2131034252;
        public static final int sportal_transparent = 2131034253;
        public static final int sportal_view_background_dim_color = 2131034254;
        public static final int sportal_view_divider = 2131034255;
        public static final int sportal_wait_dot_solid = 2131034256;
        public static final int sportal_wait_dot_trans = 2131034257;
        public static final int sportal_white = 2131034258;
        public static final int sportal_mask = 2131034240;
        public static final int sportal_mask_selector = 2131034241;

        private color() {
        }
    }

    public static final class dimen {
        public static final int miap_alert_content_layout_max_width = 2131099795;
        public static final int sportal_login_btn_height = 2131099818;
        public static final int sportal_login_icon_width = 2131099819;
        public static final int sportal_login_input_margin = 2131099820;
        public static final int sportal_login_padding = 2131099821;
        public static final int sportal_login_text_divider_margin = 2131099822;
        public static final int sportal_login_text_height = 2131099823;
        public static final int sportal_login_text_padding = 2131099824;
        public static final int sportal_login_text_size = 2131099825;
        public static final int sportal_margin_max = 2131099826;
        public static final int sportal_margin_med = 2131099827;
        public static final int sportal_margin_min = 2131099828;
        public static final int sportal_margin_super = 2131099829;
        public static final int sportal_notify_height = 2131099830;
        public static final int sportal_notify_margin = 2131099831;
        public static final int sportal_notify_width = 2131099832;
        public static final int sportal_padding_large = 2131099833;
        public static final int sportal_padding_max = 2131099834;
        public static final int sportal_padding_med = 2131099835;
        public static final int sportal_padding_min = 2131099836;
        public static final int sportal_padding_super = 2131099837;
        public static final int sportal_text_size_12 = 2131099838;
        public static final int sportal_text_size_between_max_med = 2131099839;
        public static final int sportal_text_size_max = 2131099840;
        public static final int sportal_text_size_med = 2131099841;
        public static final int sportal_text_size_min = 2131099842;
        public static final int sportal_text_size_small = 2131099843;
        public static final int sportal_text_size_smaller = 2131099844;
        public static final int sportal_text_size_super = 2131099845;
        public static final int sportal_text_title = 2131099846;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int face_auth = 2131165515;
        public static final int sportal_common_view_bg = 2131165883;
        public static final int sportal_login_banner = 2131165897;
        public static final int sportal_login_bkgnd = 2131165898;
        public static final int sportal_item_bg = 2131165893;
        public static final int sportal_item_bg_press = 2131165895;
        public static final int sportal_item_bg_normal = 2131165894;
        public static final int sportal_ic_notify = 2131165890;
        public static final int sportal_ic_notify_small = 2131165891;
        public static final int sportal_login_btn = 2131165899;
        public static final int sportal_login_ckbox = 2131165900;
        public static final int sportal_login_ckbox_checked = 2131165901;
        public static final int sportal_login_ckbox_normal = 2131165902;
        public static final int sportal_login_ic_arrow = 2131165903;
        public static final int sportal_login_ic_back = 2131165905;
        public static final int sportal_login_ic_authsvr = 2131165904;
        public static final int sportal_login_ic_passw = 2131165912;
        public static final int sportal_login_ic_uname = 2131165914;
        public static final int sportal_login_ic_mode_uname = 2131165911;
        public static final int sportal_login_secid_normal = 2131165918;
        public static final int sportal_login_secid_pressed = 2131165919;
        public static final int sportal_login_mode_ic_selector = 2131165917;
        public static final int sportal_login_secid_selector = 2131165920;
        public static final int sportal_login_text_bg_disable = 2131165922;
        public static final int sportal_login_text_bg_focus = 2131165923;
        public static final int sportal_login_text_bg_normal = 2131165924;
        public static final int sportal_login_vcode_flag = 2131165925;
        public static final int sportal_waiting_dot = 2131165932;
        public static final int sportal_ic_gesture_close = 2131165889;
        public static final int sportal_login_ic_eye_open = 2131165908;
        public static final int sportal_login_ic_eye_close = 2131165907;
        public static final int sportal_login_ic_eye_selector = 2131165909;
        public static final int sportal_login_ic_mode_secid = 2131165910;
        public static final int sportal_login_ic_phone = 2131165913;
        public static final int sportal_login_ic_email = 2131165906;
        public static final int sportal_login_ic_vpnhost = 2131165915;
        public static final int sportal_login_ic_vpnport = 2131165916;
        public static final int sportal_login_text_bg = 2131165921;
        public static final int sportal_switch_off = 2131165928;
        public static final int sportal_switch_on = 2131165929;
        public static final int sportal_switch_selector = 2131165930;
        public static final int sportal_mask_selector = 2131165926;
        public static final int sportal_ic_qrcode = 2131165892;
        public static final int sportal_ic_fingerprint = 2131165887;
        public static final int sportal_ic_btn_back = 2131165886;
        public static final int sportal_alert_border_normal_bg = 2131165877;
        public static final int sportal_title_bar = 2131165931;
        public static final int sportal_close_normal = 2131165880;
        public static final int sportal_close_pressed = 2131165881;
        public static final int sportal_gesture_cancel_text_color = 2131165885;
        public static final int sportal_gesture_bkgnd = 2131165884;
        public static final int sportal_close_selector = 2131165882;
        public static final int sportal_alert_button_clicked_bg = 2131165878;
        public static final int sportal_alert_click_white_button_bg = 2131165879;
        public static final int sportal_lock_pattern_node_normal = 2131165896;
        public static final int sportal_round_rect = 2131165927;
        public static final int sportal_ic_fingerprint_dongao = 2131165888;

        private drawable() {
        }
    }

    public static final class id {
        public static final int sportal_guesture_container = 2131231352;
        public static final int sportal_guesture_btn_back = 2131231350;
        public static final int sportal_guesture_title_text = 2131231356;
        public static final int sportal_guesture_btn_backex = 2131231351;
        public static final int sportal_guesture_box = 2131231349;
        public static final int sportal_guesture_gplayer = 2131231353;
        public static final int sportal_guesture_hint = 2131231354;
        public static final int sportal_guesture_title_bar = 2131231355;
        public static final int btn_connect_svc = 2131230836;
        public static final int sportal_login_pane_vpnhost = 2131231390;
        public static final int sportal_login_edit_vpnhost = 2131231369;
        public static final int webview = 2131231515;
        public static final int sportal_login_pane_vpnport = 2131231391;
        public static final int sportal_login_edit_vpnport = 2131231370;
        public static final int btn_login_vpn = 2131230852;
        public static final int btn_logout_vpn = 2131230853;
        public static final int face_auth = 2131230970;
        public static final int sportal_login_banner = 2131231357;
        public static final int sportal_login_flipper_mode = 2131231371;
        public static final int sportal_login_pane_mode_uname = 2131231386;
        public static final int sportal_login_img_passmask = 2131231378;
        public static final int sportal_login_edit_password = 2131231366;
        public static final int sportal_login_edit_username = 2131231368;
        public static final int sportal_login_ic_uname_more = 2131231374;
        public static final int sportal_login_btn_login = 2131231359;
        public static final int sportal_login_ic_authsvr_more = 2131231373;
        public static final int sportal_login_pane_authsvr = 2131231381;
        public static final int sportal_login_chk_autologin = 2131231363;
        public static final int sportal_login_pane_mode_qrcode = 2131231385;
        public static final int sportal_login_chk_remmeber = 2131231364;
        public static final int sportal_login_btn_secid = 2131231361;
        public static final int sportal_login_pane_target = 2131231388;
        public static final int sportal_login_edit_target = 2131231367;
        public static final int sportal_login_img_target = 2131231379;
        public static final int sportal_login_pane_code = 2131231382;
        public static final int sportal_login_edit_code = 2131231365;
        public static final int sportal_login_btn_request = 2131231360;
        public static final int sportal_login_txt_notice = 2131231396;
        public static final int sportal_login_prog_waiting = 2131231392;
        public static final int sportal_login_pane_cover = 2131231383;
        public static final int sportal_login_pane_form = 2131231384;
        public static final int sportal_login_pane_username = 2131231389;
        public static final int sportal_login_img_mode_qrcode = 2131231377;
        public static final int sportal_login_txt_authsvr = 2131231393;
        public static final int sportal_login_txt_certfile = 2131231394;
        public static final int sportal_login_btn_connect = 2131231358;
        public static final int sportal_login_pane_password = 2131231387;
        public static final int sportal_login_pane_auth_form = 2131231380;
        public static final int sportal_login_frag_container = 2131231372;
        public static final int sportal_login_img_mode_ic = 2131231376;
        public static final int sportal_login_img_back = 2131231375;
        public static final int sportal_login_btn_validate = 2131231362;
        public static final int sportal_login_txt_mode = 2131231395;
        public static final int sportal_msg_tv = 2131231397;
        public static final int alert_title_tv = 2131230769;
        public static final int sportal_fp_icon = 2131231348;
        public static final int sportal_title_tv = 2131231405;
        public static final int sportal_scroll_detail_layout = 2131231404;
        public static final int alert_message_tv = 2131230768;
        public static final int alert_detail_tv = 2131230767;
        public static final int alert_cancel_btn = 2131230765;
        public static final int alert_confirm_btn = 2131230766;
        public static final int sportal_detail_tv = 2131231344;
        public static final int dialog_close_view = 2131230931;
        public static final int dialog_content_layout = 2131230932;
        public static final int option_content_layout = 2131231198;
        public static final int sportal_fp_config_iv = 2131231346;
        public static final int sportal_fp_config_tv = 2131231347;
        public static final int sportal_fp_config = 2131231345;
        public static final int sportal_notify_clear = 2131231398;
        public static final int sportal_notify_close = 2131231399;
        public static final int sportal_notify_gesture = 2131231400;
        public static final int sportal_notify_tunnel = 2131231401;
        public static final int sportal_notify_tunnel_img = 2131231402;
        public static final int sportal_notify_upgrade = 2131231403;
        public static final int sportal_waiting_pane = 2131231409;
        public static final int sportal_waiting_image_icon0 = 2131231406;
        public static final int sportal_waiting_image_icon1 = 2131231407;
        public static final int sportal_waiting_image_icon2 = 2131231408;
        public static final int sportal_waiting_text_message = 2131231410;
        public static final int edit_address = 2131230949;

        private id() {
        }
    }

    public static final class layout {
        public static final int popup_dialog_view_layout = 2131361912;
        public static final int sportal_activity_login = 2131361936;
        public static final int sportal_activity_notification = 2131361938;
        public static final int sportal_page_login_auth = 2131361941;
        public static final int sportal_page_login_conn = 2131361942;
        public static final int sportal_page_login_valid = 2131361943;
        public static final int sportal_waiting_indicator = 2131361944;
        public static final int sportal_activity_login_v1 = 2131361937;
        public static final int sportal_gesture = 2131361940;
        public static final int test_activity_main = 2131361946;
        public static final int test_activity_sdk_main = 2131361947;
        public static final int sportal_alert_dialog_activity = 2131361939;

        private layout() {
        }
    }

    public static final class string {
        public static final int sportal_gesture_unlock = 2131559116;
        public static final int sportal_gesture_title = 2131559115;
        public static final int sportal_unlock = 2131559124;
        public static final int sportal_cancel = 2131559099;
        public static final int sportal_confirm = 2131559101;
        public static final int sportal_connect_again = 2131559102;
        public static final int sportal_close = 2131559100;
        public static final int sporatl_authData_miss = 2131559098;
        public static final int sportal_empty = 2131559103;
        public static final int sportal_fingerprint_config = 2131559104;
        public static final int sportal_fingerprint_failed = 2131559105;
        public static final int sportal_fingerprint_locked = 2131559106;
        public static final int sportal_gesture_failed = 2131559107;
        public static final int sportal_gesture_input = 2131559108;
        public static final int sportal_gesture_input_again = 2131559109;
        public static final int sportal_gesture_input_dismatch = 2131559110;
        public static final int sportal_gesture_input_invalid = 2131559111;
        public static final int sportal_gesture_input_old = 2131559112;
        public static final int sportal_gesture_input_success = 2131559113;
        public static final int sportal_gesture_open = 2131559114;
        public static final int sportal_passby_voicefp = 2131559118;
        public static final int sportal_login_again = 2131559117;
        public static final int sportal_phone_has_no_fingerprint_device = 2131559119;
        public static final int sportal_phone_has_no_fingerprint_tip_msg = 2131559120;
        public static final int sportal_secure_connect_notify_content_text = 2131559121;
        public static final int sportal_secure_connect_notify_title = 2131559122;
        public static final int sportal_tips = 2131559123;
        public static final int sportal_user_session_changed_tips = 2131559125;
        public static final int sportal_user_session_offline_alert_msg = 2131559126;
        public static final int sportal_vpn_no_available_nc_app_service_msg = 2131559127;
        public static final int sportal_vpn_start_app_failed = 2131559128;
        public static final int sportal_vpn_start_app_launcher_intent_not_found = 2131559129;
        public static final int sportal_vpn_tunnel_changed_tips = 2131559130;
        public static final int sportal_vpn_tunnel_state_error_msg = 2131559131;
        public static final int sportal_vpn_tunnel_state_stopped_msg = 2131559132;
        public static final int ssl_cert_cert_invalid_after = 2131559133;
        public static final int ssl_cert_cert_issuer_cn = 2131559134;
        public static final int ssl_cert_cert_owner_cn = 2131559135;
        public static final int ssl_cert_cert_valid_after = 2131559136;
        public static final int ssl_cert_confirm = 2131559137;
        public static final int ssl_cert_unsafe_cert_prompt = 2131559138;
        public static final int ssl_cert_untrusted_cert_prompt = 2131559139;
        public static final int title_activity_vpn_trust_cert = 2131559174;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme_SPortal = 2131623942;
        public static final int AppTheme_SPortal_Translucent = 2131623943;
        public static final int AppTheme_SPortal_Translucent_noTitle = 2131623944;
        public static final int AppTheme_SPortal_Welcome = 2131623945;
        public static final int SP_Activity_Dialog = 2131624142;
        public static final int SP_Activity_Theme_White_Dim_Dialog = 2131624143;
        public static final int SPortalAppTheme = 2131624144;
        public static final int SPortalKeepAliveStyle = 2131624145;
        public static final int TrustCert_Theme_Dialog = 2131624252;
        public static final int sportal = 2131624354;
        public static final int sportal_login = 2131624355;
        public static final int sportal_login_divider = 2131624356;
        public static final int sportal_login_icon = 2131624357;
        public static final int sportal_login_text = 2131624358;
        public static final int sportal_notify = 2131624359;
        public static final int sportal_notify_text = 2131624360;

        private style() {
        }
    }
}
