package com.velvovik.adapters.promo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int cas_promo_bg_bottom_line = 2131230980;
        public static final int cas_promo_bg_rectangle = 2131230981;
        public static final int cas_promo_bg_rectangle_gray = 2131230982;
        public static final int cas_promo_close = 2131230983;
        public static final int cas_promo_gp = 2131230984;
        public static final int cas_promo_install = 2131230985;
        public static final int cas_promo_install2 = 2131230986;
        public static final int cas_promo_logo_short = 2131230987;
        public static final int cas_promo_play = 2131230988;
        public static final int cas_promo_progress = 2131230989;
        public static final int cas_promo_rectangle = 2131230990;
        public static final int cas_promo_volume = 2131230991;
        public static final int cas_promo_volume_off = 2131230992;
    }
    public static final class id {
        private id() {}

        public static final int RootLayout = 2131361799;
        public static final int cas_promo_app_icon = 2131361999;
        public static final int cas_promo_app_name = 2131362000;
        public static final int cas_promo_bg = 2131362001;
        public static final int cas_promo_bottom_panel = 2131362002;
        public static final int cas_promo_close = 2131362003;
        public static final int cas_promo_close_icon = 2131362004;
        public static final int cas_promo_close_timer = 2131362005;
        public static final int cas_promo_controls = 2131362006;
        public static final int cas_promo_free_text = 2131362007;
        public static final int cas_promo_install = 2131362008;
        public static final int cas_promo_market_icon = 2131362009;
        public static final int cas_promo_mute = 2131362010;
        public static final int cas_promo_mute_icon = 2131362011;
        public static final int cas_promo_progress = 2131362012;
        public static final int cas_promo_rating = 2131362013;
        public static final int cas_promo_store_info = 2131362014;
    }
    public static final class layout {
        private layout() {}

        public static final int cas_promo_banner = 2131558457;
        public static final int cas_promo_interstitial = 2131558458;
        public static final int cas_promo_mrec = 2131558459;
    }
    public static final class style {
        private style() {}

        public static final int CASPromoProgressBar = 2131951812;
        public static final int CASPromoTextShadow = 2131951813;
    }
}
