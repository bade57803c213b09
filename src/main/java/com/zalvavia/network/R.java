package com.zalvavia.network;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bootsplash_background = 2131034146;
    }

    public static final class drawable {
        private drawable() {}

        public static int src_images_logo = 2131165469;
        public static int icon_cactus_small = 2131165377;
        public static int bootsplash_logo = 2131165317;
        public static int rn_edit_text_material = 2131165466;
        public static int src_images_avatar = 2131165468;
        public static int __node_modules_pnpm_reactnavigationelements2940_reactnavigationnative7318_reactnative0870__22daa168092f988d8facee6aa3dbdbf0_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165224;
        public static int __node_modules_pnpm_reactnavigationelements2940_reactnavigationnative7318_reactnative0870__22daa168092f988d8facee6aa3dbdbf0_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165225;
        public static int __node_modules_pnpm_reactnavigationelements2940_reactnavigationnative7318_reactnative0870__22daa168092f988d8facee6aa3dbdbf0_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165226;
        public static int __node_modules_pnpm_reactnavigationelements2940_reactnavigationnative7318_reactnative0870__22daa168092f988d8facee6aa3dbdbf0_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165227;
        public static int __node_modules_pnpm_reactnavigationelements2940_reactnavigationnative7318_reactnative0870__22daa168092f988d8facee6aa3dbdbf0_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165228;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_airbnbstar = 2131165229;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_airbnbstarselected = 2131165230;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_bell = 2131165231;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_heart = 2131165232;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_rocket = 2131165233;
        public static int __node_modules_pnpm_rneuibase500_256891fd4ea0416492bc6c8296199304_node_modules_rneui_base_dist_airbnbrating_images_star = 2131165234;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_48ecbd943fdac272bd6d0083c055da98_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165400;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_48ecbd943fdac272bd6d0083c055da98_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165401;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_48ecbd943fdac272bd6d0083c055da98_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165402;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_48ecbd943fdac272bd6d0083c055da98_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165403;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnavigationelements2945_reactnavigationnative751_reactnative0881_b_48ecbd943fdac272bd6d0083c055da98_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165404;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_airbnbstar = 2131165405;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_airbnbstarselected = 2131165406;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_bell = 2131165407;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_heart = 2131165408;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_rocket = 2131165409;
        public static int metrowatchfolders_1_node_modules_pnpm_rneuibase500_fd557f8dd025cb153f34563260467a9e_node_modules_rneui_base_dist_airbnbrating_images_star = 2131165410;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131296326;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131689475;
        public static int __node_modules_pnpm_reactnativevectoriconsionicons1313_expoconfigplugins5709_supportscolor8_bbc378bd5f3e501483bc2b3f552d862d_node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 2131689472;
        public static int __node_modules_pnpm_reactnativevectoriconsmaterialdesignicons1313_expoconfigplugins5709_sup_d13bdd83fe182a74d65b17cd7b73490f_node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131689474;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnativevectoriconsionicons1400_reactnativeassetsregistry0881_reactn_ecdef4e7eabfb6bce01855a5ba6225c6_node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 2131689476;
        public static int metrowatchfolders_1_node_modules_pnpm_reactnativevectoriconsmaterialdesignicons1400_reactnativeassetsregistry0_fca12d109972b7eb4b5a1ffb3f7b66a8_node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131689477;
        public static int __node_modules_pnpm_reactnativevectoriconsmaterialdesignicons1313_expoconfigplugins5709_sup_95d585ce040a6216e41435437e189d38_node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755240;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820557;
        public static int BootTheme = 2131820837;
    }
}
