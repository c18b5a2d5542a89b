package com.ixleza.watermark;

/**
 * 轻量 R 类：所有资源的 ID 在此定义。
 */
public final class R {
    public static final class string {
        public static int app_name = 2131296270;
        public static int app_title = 2131296271;
        public static int pick_photo = 2131296479;
        public static int open_photo = 2131296473;
        public static int pick_failed = 2131296477;
        public static int save_btn = 2131296519;
        public static int reset_btn = 2131296515;
        public static int ok_btn = 2131296470;
        public static int cancel_btn = 2131296288;
        public static int model = 2131296440;
        public static int tab_glass = 2131296542;
        public static int tab_gloss = 2131296543;
        public static int tab_text = 2131296547;
        public static int layout_classic = 2131296366;
        public static int need_permission = 2131296466;
        public static int vivo_hint = 2131296564;
        public static int vivo_pair_hint = 2131296565;
        public static int export_log = 2131296329;
        public static int export_log_title = 2131296332;
        public static int export_log_done = 2131296331;
        public static int export_log_close = 2131296330;

        public static int datetime_label = 2131296314;
        public static int device_name_label = 2131296320;
        public static int model_code_label = 2131296441;
        public static int show_device_name = 2131296531;

        public static int text_color = 2131296549;
        public static int color_white = 2131296303;
        public static int color_black = 2131296296;
        public static int color_red = 2131296302;
        public static int color_orange = 2131296300;
        public static int color_blue = 2131296297;
        public static int color_yellow = 2131296304;
        public static int color_green = 2131296299;
        public static int color_cyan = 2131296298;
        public static int color_purple = 2131296301;

        public static int refract_a_short = 2131296513;
        public static int refract_h_short = 2131296514;
        public static int blur_short = 2131296273;
        public static int vibrancy_short = 2131296559;
        public static int chromatic_short = 2131296290;
        public static int shadow_short = 2131296525;
        public static int specular_short = 2131296534;
        public static int inner_shadow = 2131296361;
        public static int scale_comp = 2131296522;
        public static int warp_strength = 2131296566;

        public static int glass_section = 2131296352;
        public static int gloss_section = 2131296356;
        public static int text_section = 2131296550;
        public static int glass_tier = 2131296353;
        public static int glass_tier_low = 2131296355;
        public static int glass_tier_high = 2131296354;
        public static int glass_contrast = 2131296351;
        public static int font_contrast = 2131296342;
        public static int highlight_style = 2131296357;
        public static int edge_light = 2131296324;
        public static int border_alpha = 2131296274;
        public static int border_width = 2131296275;

        public static int pos_section = 2131296485;
        public static int pos_x = 2131296486;
        public static int pos_y = 2131296487;

        public static int shape_section = 2131296530;
        public static int shape_rect = 2131296528;
        public static int shape_ellipse = 2131296527;
        public static int shape_rounded_short = 2131296529;
        public static int shape_capsule = 2131296526;

        public static int wm_scale_short = 2131296571;
        public static int font_mode_section = 2131296345;
        public static int font_mode_system = 2131296346;
        public static int font_mode_default = 2131296343;
        public static int font_mode_hint = 2131296344;
        public static int title_size_short = 2131296554;
        public static int sub_size_short = 2131296539;
        public static int pad_h_short = 2131296474;
        public static int pad_v_short = 2131296475;

        public static int user_preset_section = 2131296557;
        public static int preset_section = 2131296501;

        public static int theme_dark_short = 2131296551;
        public static int theme_light_short = 2131296552;
        public static int plan_section = 2131296484;
        public static int plan_classic = 2131296482;
        public static int plan_light = 2131296483;
        public static int reset_plan1 = 2131296516;
        public static int reset_plan2 = 2131296517;

        public static int drag_hint_short = 2131296322;
        public static int preset_crystal_short = 2131296490;
        public static int preset_ios_short = 2131296496;
        public static int preset_xiaomi_short = 2131296507;
        public static int preset_vivo_short = 2131296506;
        public static int preset_huawei_short = 2131296492;
        public static int preset_leica_short = 2131296497;
        public static int preset_vitremark_short = 2131296505;

        public static int software_blur = 2131296533;
        public static int api_auto = 2131296266;
        public static int api_low = 2131296268;
        public static int api_high = 2131296267;

        public static int preset_save = 2131296499;
        public static int preset_save_confirm = 2131296500;
        public static int preset_name_hint = 2131296498;
        public static int preset_import = 2131296493;
        public static int preset_delete = 2131296491;
        public static int preset_share = 2131296502;
        public static int preset_apply_ok = 2131296488;
        public static int preset_cancel = 2131296489;
        public static int preset_import_ok = 2131296495;
        public static int preset_import_fail = 2131296494;
        public static int preset_share_btn = 2131296503;
        public static int preset_share_fail = 2131296504;

        public static int opacity = 2131296471;
        public static int opacity_clear = 2131296472;
        public static int delete_btn = 2131296317;
        public static int api_mode = 2131296269;

        public static int brand_section = 2131296277;
        public static int brand_none = 2131296276;
        public static int brand_size = 2131296278;

        public static int corner_only_rounded = 2131296305;
        public static int wm_rotation = 2131296570;
        public static int wm_length_short = 2131296569;

        public static int language = 2131296365;
        public static int lang_zh = 2131296364;
        public static int lang_hi = 2131296363;
        public static int lang_en = 2131296362;

        public static int anim_webp_hint = 2131296265;

        public static int gif_entry = 2131296347;

        public static int pick_video = 2131296480;

        public static int rotate_photo_90 = 2131296518;

        public static int breath_effect = 2131296279;
        public static int breath_strength = 2131296280;
        public static int fluid_effect = 2131296339;
        public static int fluid_speed = 2131296341;
        public static int fluid_reload = 2131296340;

        public static int gif_loaded = 2131296348;
        public static int gif_truncated = 2131296350;
        public static int gif_long_video_hint = 2131296349;
        public static int motion_cut_5s = 2131296442;

        public static int webp_loaded = 2131296568;
        public static int webp_decode_fail = 2131296567;

        public static int video_loaded = 2131296563;
        public static int video_decode_fail = 2131296561;
        public static int video_cleared = 2131296560;
        public static int video_deleted = 2131296562;
        public static int cover_cleared = 2131296306;

        public static int motion_paired = 2131296450;
        public static int motion_loaded = 2131296449;
        public static int motion_decode_fail = 2131296443;
        public static int motion_decode_fail_saved_static = 2131296445;
        public static int motion_decode_fail_hint = 2131296444;

        public static int export_mode_title = 2131296336;
        public static int export_to_download = 2131296337;
        public static int saved_ok = 2131296521;
        public static int save_fail = 2131296520;

        public static int export_fmt = 2131296328;
        public static int motion_format_label = 2131296447;
        public static int motion_format_google = 2131296446;
        public static int motion_format_vivo = 2131296448;

        public static int no_video_to_delete = 2131296468;

        public static int mp_title = 2131296463;
        public static int mp_pick_image = 2131296458;
        public static int mp_pick_video = 2131296459;
        public static int mp_pick_whole = 2131296460;
        public static int mp_compose = 2131296452;
        public static int mp_saved = 2131296461;
        public static int mp_fail = 2131296454;
        public static int mp_delete = 2131296453;
        public static int mp_missing = 2131296457;
        public static int mp_subtitle = 2131296462;
        public static int mp_image_ok = 2131296455;
        public static int mp_video_ok = 2131296464;
        public static int mp_import_ok_both = 2131296456;
        public static int mp_close = 2131296451;

        public static int logo_shape_title = 2131296381;
        public static int logo_shape_none = 2131296378;
        public static int logo_shape_rect = 2131296379;
        public static int logo_shape_square = 2131296380;
        public static int logo_shape_circle = 2131296377;

        public static int logo_align = 2131296368;
        public static int logo_align_back = 2131296369;
        public static int logo_align_center = 2131296370;
        public static int logo_align_front = 2131296371;
        public static int logo_stretch = 2131296382;

        public static int pick_custom_logo = 2131296476;
        public static int custom_logo_default_name = 2131296307;
        public static int custom_logo_fail = 2131296309;
        public static int custom_logo_saved = 2131296311;
        public static int custom_logo_set = 2131296312;
        public static int custom_logo_import_new = 2131296310;
        public static int custom_logo_delete_active = 2131296308;

        public static int pick_image_delete = 2131296478;
        public static int image_deleted = 2131296358;
        public static int no_image_to_delete = 2131296467;
        public static int pick_video_delete = 2131296481;

        public static int logo_name_title = 2131296376;
        public static int logo_name_hint = 2131296375;

        public static int logo_delete_title = 2131296373;
        public static int logo_delete_confirm = 2131296372;
        public static int logo_deleted = 2131296374;

        public static int show_time_sec = 2131296532;
        public static int live_seconds = 2131296367;
        public static int export_busy = 2131296325;
        public static int exporting = 2131296338;
        public static int export_cancel = 2131296326;
        public static int export_cancelled = 2131296327;
        public static int export_mode_fast = 2131296334;
        public static int export_mode_cpu2 = 2131296333;
        public static int export_mode_hybrid = 2131296335;

        public static int dark_mode = 2131296313;

        public static int tab_pos = 2131296544;
        public static int tab_shape = 2131296546;
        public static int tab_settings = 2131296545;

        public static int settings_section = 2131296524;

        public static int version_info = 2131296558;

        public static int chromatic = 2131296289;
        public static int dispersion = 2131296321;
        public static int tint_strength_lens = 2131296553;

        public static int adv_opt_title = 2131296263;

        public static int adv_collapse = 2131296257;

        public static int adv_expand = 2131296260;

        public static int adv_ca = 2131296256;

        public static int adv_flow = 2131296261;

        public static int adv_edgeglow = 2131296258;

        public static int adv_lens = 2131296262;

        public static int adv_elevation = 2131296259;

        public static int auto_clean_short = 2131296272;

        public static int clean_auto_short = 2131296291;

        public static int cleaning = 2131296293;

        public static int clean_done = 2131296292;

        public static int delete_logs = 2131296318;

        public static int delete_logs_done = 2131296319;

        public static int preview_custom_title = 2131296510;

        public static int preview_custom_set = 2131296509;

        public static int export_btn = 2131296572;
        public static int benchmark = 2131296573;
        public static int preview_custom_clear = 2131296508;

        private string() {}
    }

    public static final class color {
        public static int bg = 2130837508;
        public static int bg_panel = 2130837509;
        public static int bg_panel2 = 2130837510;
        public static int accent = 2130837504;
        public static int accent_soft = 2130837505;
        public static int text_main = 2130837522;
        public static int text_sub = 2130837523;
        public static int stroke = 2130837521;
        public static int warmwhite = 2130837526;
        public static int glow_blue = 2130837514;
        public static int glow_pink = 2130837517;
        public static int glow_green = 2130837516;
        public static int glow_gold = 2130837515;
        public static int glow_purple = 2130837518;
        public static int white = 2130837527;
        public static int black = 2130837511;
        private color() {}
    }

    public static final class style {
        public static int Theme_LiquidGlass = 2131361802;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int thumb_switch = 2130968598;
        public static int track_switch = 2130968599;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {}
    }

    private R() {}
}
