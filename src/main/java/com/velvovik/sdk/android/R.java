package com.velvovik.sdk.android;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int bannerSize = 2130968671;
    }
    public static final class drawable {
        private drawable() {}

        public static final int cas_bg_panel = 2131230963;
        public static final int cas_file = 2131230964;
        public static final int cas_heart = 2131230965;
        public static final int cas_ip_bg_blue_gradient = 2131230966;
        public static final int cas_ip_bg_card = 2131230967;
        public static final int cas_ip_cat = 2131230968;
        public static final int cas_ip_config = 2131230969;
        public static final int cas_ip_config_pause = 2131230970;
        public static final int cas_ip_ic_arrow_back = 2131230971;
        public static final int cas_ip_ic_arrow_right = 2131230972;
        public static final int cas_ip_ic_circle_close = 2131230973;
        public static final int cas_ip_ic_circle_green_check = 2131230974;
        public static final int cas_ip_ic_circle_orange_alert = 2131230975;
        public static final int cas_ip_ic_circle_red_error = 2131230976;
        public static final int cas_ip_ic_click = 2131230977;
        public static final int cas_logo_short = 2131230978;
        public static final int cas_megaphone = 2131230979;
        public static final int cas_protection_data = 2131230993;
        public static final int cas_rounded_button = 2131230994;
        public static final int cas_rounded_button_black = 2131230995;
        public static final int cas_rounded_text_view_border = 2131230996;
    }
    public static final class id {
        private id() {}

        public static final int Adaptive = 2131361793;
        public static final int Leaderboard728x90 = 2131361796;
        public static final int MediumRectangle300x250 = 2131361798;
        public static final int SmartBanner = 2131361802;
        public static final int Standard320x50 = 2131361803;
        public static final int cas_consent_accept = 2131361967;
        public static final int cas_consent_agrees = 2131361968;
        public static final int cas_consent_body = 2131361969;
        public static final int cas_consent_decline = 2131361970;
        public static final int cas_consent_logo = 2131361971;
        public static final int cas_container = 2131361972;
        public static final int cas_ip_back = 2131361973;
        public static final int cas_ip_background = 2131361974;
        public static final int cas_ip_check_integrated = 2131361975;
        public static final int cas_ip_close = 2131361976;
        public static final int cas_ip_container_header = 2131361977;
        public static final int cas_ip_content = 2131361978;
        public static final int cas_ip_displaying_test_ad = 2131361979;
        public static final int cas_ip_logo = 2131361980;
        public static final int cas_ip_main_title = 2131361981;
        public static final int cas_ip_nice_job = 2131361982;
        public static final int cas_ip_root = 2131361983;
        public static final int cas_native_ad_badge = 2131361984;
        public static final int cas_native_ad_choices = 2131361985;
        public static final int cas_native_advertiser = 2131361986;
        public static final int cas_native_body = 2131361987;
        public static final int cas_native_body_divider = 2131361988;
        public static final int cas_native_cancel = 2131361989;
        public static final int cas_native_cta = 2131361990;
        public static final int cas_native_headline = 2131361991;
        public static final int cas_native_icon = 2131361992;
        public static final int cas_native_icon_and_text_layout = 2131361993;
        public static final int cas_native_media_content = 2131361994;
        public static final int cas_native_price = 2131361995;
        public static final int cas_native_rating = 2131361996;
        public static final int cas_native_reviews = 2131361997;
        public static final int cas_native_store = 2131361998;
        public static final int container = 2131362028;
        public static final int coordinator = 2131362032;
        public static final int touch_outside = 2131362459;
    }
    public static final class layout {
        private layout() {}

        public static final int cas_consent_layout = 2131558448;
        public static final int cas_design_bottom_sheet_dialog = 2131558449;
        public static final int cas_ip_activity = 2131558450;
        public static final int cas_ip_fragment_main = 2131558451;
        public static final int cas_native_ad_banner_view = 2131558452;
        public static final int cas_native_ad_info_line = 2131558453;
        public static final int cas_native_ad_mrec_view = 2131558454;
        public static final int cas_native_ad_small_view = 2131558455;
        public static final int cas_powered_mark = 2131558456;
        public static final int csa_last_page_ad_activity = 2131558461;
    }
    public static final class string {
        private string() {}

        public static final int cas_ad_close_btn = 2131886185;
        public static final int cas_ad_open_btn = 2131886186;
        public static final int cas_consent_accept = 2131886187;
        public static final int cas_consent_agree_title = 2131886188;
        public static final int cas_consent_decline = 2131886189;
        public static final int cas_consent_decline_description = 2131886190;
        public static final int cas_consent_do_not_sell = 2131886191;
        public static final int cas_consent_headline = 2131886192;
    }
    public static final class style {
        private style() {}

        public static final int VelvoVikDivider = 2131951814;
        public static final int com_velvovik_Borderless = 2131952062;
        public static final int com_velvovik_ButtonBar = 2131952063;
        public static final int com_velvovik_Dialog = 2131952064;
        public static final int com_velvovik_DialogWindowTitle = 2131952065;
        public static final int com_velvovik_DialogWindowTitleBackground = 2131952066;
        public static final int com_velvovik_nativeAds_AutoScrollingTextView = 2131952067;
        public static final int com_velvovik_nativeAds_AutoScrollingTextView_Title = 2131952068;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] CASBannerView = { R.attr.bannerSize };
        public static final int CASBannerView_bannerSize = 0;
    }
}
