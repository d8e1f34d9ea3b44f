package com.elteto.rica;

public final class R {
    private R() {}

    public static final class animator {
        public static int a01 = 2130837504;
        public static int a02 = 2130837505;
        public static int a03 = 2130837506;
        public static int a04 = 2130837507;
        public static int a05 = 2130837508;
        public static int a06 = 2130837509;
        public static int a07 = 2130837510;
        public static int a08 = 2130837511;
        public static int a09 = 2130837512;
        public static int a10 = 2130837513;
        public static int no = 2130837548;
        public static int o = 2130837549;
        public static int o2 = 2130837550;

        private animator() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034205;
        public static int md_theme_background = 2131034775;
        public static int md_theme_background_highContrast = 2131034776;
        public static int md_theme_background_mediumContrast = 2131034777;
        public static int md_theme_error = 2131034778;
        public static int md_theme_errorContainer = 2131034779;
        public static int md_theme_errorContainer_highContrast = 2131034780;
        public static int md_theme_errorContainer_mediumContrast = 2131034781;
        public static int md_theme_error_highContrast = 2131034782;
        public static int md_theme_error_mediumContrast = 2131034783;
        public static int md_theme_inverseOnSurface = 2131034784;
        public static int md_theme_inverseOnSurface_highContrast = 2131034785;
        public static int md_theme_inverseOnSurface_mediumContrast = 2131034786;
        public static int md_theme_inversePrimary = 2131034787;
        public static int md_theme_inversePrimary_highContrast = 2131034788;
        public static int md_theme_inversePrimary_mediumContrast = 2131034789;
        public static int md_theme_inverseSurface = 2131034790;
        public static int md_theme_inverseSurface_highContrast = 2131034791;
        public static int md_theme_inverseSurface_mediumContrast = 2131034792;
        public static int md_theme_onBackground = 2131034793;
        public static int md_theme_onBackground_highContrast = 2131034794;
        public static int md_theme_onBackground_mediumContrast = 2131034795;
        public static int md_theme_onError = 2131034796;
        public static int md_theme_onErrorContainer = 2131034797;
        public static int md_theme_onErrorContainer_highContrast = 2131034798;
        public static int md_theme_onErrorContainer_mediumContrast = 2131034799;
        public static int md_theme_onError_highContrast = 2131034800;
        public static int md_theme_onError_mediumContrast = 2131034801;
        public static int md_theme_onPrimary = 2131034802;
        public static int md_theme_onPrimaryContainer = 2131034803;
        public static int md_theme_onPrimaryContainer_highContrast = 2131034804;
        public static int md_theme_onPrimaryContainer_mediumContrast = 2131034805;
        public static int md_theme_onPrimaryFixed = 2131034806;
        public static int md_theme_onPrimaryFixedVariant = 2131034807;
        public static int md_theme_onPrimaryFixedVariant_highContrast = 2131034808;
        public static int md_theme_onPrimaryFixedVariant_mediumContrast = 2131034809;
        public static int md_theme_onPrimaryFixed_highContrast = 2131034810;
        public static int md_theme_onPrimaryFixed_mediumContrast = 2131034811;
        public static int md_theme_onPrimary_highContrast = 2131034812;
        public static int md_theme_onPrimary_mediumContrast = 2131034813;
        public static int md_theme_onSecondary = 2131034814;
        public static int md_theme_onSecondaryContainer = 2131034815;
        public static int md_theme_onSecondaryContainer_highContrast = 2131034816;
        public static int md_theme_onSecondaryContainer_mediumContrast = 2131034817;
        public static int md_theme_onSecondaryFixed = 2131034818;
        public static int md_theme_onSecondaryFixedVariant = 2131034819;
        public static int md_theme_onSecondaryFixedVariant_highContrast = 2131034820;
        public static int md_theme_onSecondaryFixedVariant_mediumContrast = 2131034821;
        public static int md_theme_onSecondaryFixed_highContrast = 2131034822;
        public static int md_theme_onSecondaryFixed_mediumContrast = 2131034823;
        public static int md_theme_onSecondary_highContrast = 2131034824;
        public static int md_theme_onSecondary_mediumContrast = 2131034825;
        public static int md_theme_onSurface = 2131034826;
        public static int md_theme_onSurfaceVariant = 2131034827;
        public static int md_theme_onSurfaceVariant_highContrast = 2131034828;
        public static int md_theme_onSurfaceVariant_mediumContrast = 2131034829;
        public static int md_theme_onSurface_highContrast = 2131034830;
        public static int md_theme_onSurface_mediumContrast = 2131034831;
        public static int md_theme_onTertiary = 2131034832;
        public static int md_theme_onTertiaryContainer = 2131034833;
        public static int md_theme_onTertiaryContainer_highContrast = 2131034834;
        public static int md_theme_onTertiaryContainer_mediumContrast = 2131034835;
        public static int md_theme_onTertiaryFixed = 2131034836;
        public static int md_theme_onTertiaryFixedVariant = 2131034837;
        public static int md_theme_onTertiaryFixedVariant_highContrast = 2131034838;
        public static int md_theme_onTertiaryFixedVariant_mediumContrast = 2131034839;
        public static int md_theme_onTertiaryFixed_highContrast = 2131034840;
        public static int md_theme_onTertiaryFixed_mediumContrast = 2131034841;
        public static int md_theme_onTertiary_highContrast = 2131034842;
        public static int md_theme_onTertiary_mediumContrast = 2131034843;
        public static int md_theme_outline = 2131034844;
        public static int md_theme_outlineVariant = 2131034845;
        public static int md_theme_outlineVariant_highContrast = 2131034846;
        public static int md_theme_outlineVariant_mediumContrast = 2131034847;
        public static int md_theme_outline_highContrast = 2131034848;
        public static int md_theme_outline_mediumContrast = 2131034849;
        public static int md_theme_primary = 2131034850;
        public static int md_theme_primaryContainer = 2131034851;
        public static int md_theme_primaryContainer_highContrast = 2131034852;
        public static int md_theme_primaryContainer_mediumContrast = 2131034853;
        public static int md_theme_primaryFixed = 2131034854;
        public static int md_theme_primaryFixedDim = 2131034855;
        public static int md_theme_primaryFixedDim_highContrast = 2131034856;
        public static int md_theme_primaryFixedDim_mediumContrast = 2131034857;
        public static int md_theme_primaryFixed_highContrast = 2131034858;
        public static int md_theme_primaryFixed_mediumContrast = 2131034859;
        public static int md_theme_primary_highContrast = 2131034860;
        public static int md_theme_primary_mediumContrast = 2131034861;
        public static int md_theme_scrim = 2131034862;
        public static int md_theme_scrim_highContrast = 2131034863;
        public static int md_theme_scrim_mediumContrast = 2131034864;
        public static int md_theme_secondary = 2131034865;
        public static int md_theme_secondaryContainer = 2131034866;
        public static int md_theme_secondaryContainer_highContrast = 2131034867;
        public static int md_theme_secondaryContainer_mediumContrast = 2131034868;
        public static int md_theme_secondaryFixed = 2131034869;
        public static int md_theme_secondaryFixedDim = 2131034870;
        public static int md_theme_secondaryFixedDim_highContrast = 2131034871;
        public static int md_theme_secondaryFixedDim_mediumContrast = 2131034872;
        public static int md_theme_secondaryFixed_highContrast = 2131034873;
        public static int md_theme_secondaryFixed_mediumContrast = 2131034874;
        public static int md_theme_secondary_highContrast = 2131034875;
        public static int md_theme_secondary_mediumContrast = 2131034876;
        public static int md_theme_surface = 2131034877;
        public static int md_theme_surfaceBright = 2131034878;
        public static int md_theme_surfaceBright_highContrast = 2131034879;
        public static int md_theme_surfaceBright_mediumContrast = 2131034880;
        public static int md_theme_surfaceContainer = 2131034881;
        public static int md_theme_surfaceContainerHigh = 2131034882;
        public static int md_theme_surfaceContainerHigh_highContrast = 2131034883;
        public static int md_theme_surfaceContainerHigh_mediumContrast = 2131034884;
        public static int md_theme_surfaceContainerHighest = 2131034885;
        public static int md_theme_surfaceContainerHighest_highContrast = 2131034886;
        public static int md_theme_surfaceContainerHighest_mediumContrast = 2131034887;
        public static int md_theme_surfaceContainerLow = 2131034888;
        public static int md_theme_surfaceContainerLow_highContrast = 2131034889;
        public static int md_theme_surfaceContainerLow_mediumContrast = 2131034890;
        public static int md_theme_surfaceContainerLowest = 2131034891;
        public static int md_theme_surfaceContainerLowest_highContrast = 2131034892;
        public static int md_theme_surfaceContainerLowest_mediumContrast = 2131034893;
        public static int md_theme_surfaceContainer_highContrast = 2131034894;
        public static int md_theme_surfaceContainer_mediumContrast = 2131034895;
        public static int md_theme_surfaceDim = 2131034896;
        public static int md_theme_surfaceDim_highContrast = 2131034897;
        public static int md_theme_surfaceDim_mediumContrast = 2131034898;
        public static int md_theme_surfaceVariant = 2131034899;
        public static int md_theme_surfaceVariant_highContrast = 2131034900;
        public static int md_theme_surfaceVariant_mediumContrast = 2131034901;
        public static int md_theme_surface_highContrast = 2131034902;
        public static int md_theme_surface_mediumContrast = 2131034903;
        public static int md_theme_tertiary = 2131034904;
        public static int md_theme_tertiaryContainer = 2131034905;
        public static int md_theme_tertiaryContainer_highContrast = 2131034906;
        public static int md_theme_tertiaryContainer_mediumContrast = 2131034907;
        public static int md_theme_tertiaryFixed = 2131034908;
        public static int md_theme_tertiaryFixedDim = 2131034909;
        public static int md_theme_tertiaryFixedDim_highContrast = 2131034910;
        public static int md_theme_tertiaryFixedDim_mediumContrast = 2131034911;
        public static int md_theme_tertiaryFixed_highContrast = 2131034912;
        public static int md_theme_tertiaryFixed_mediumContrast = 2131034913;
        public static int md_theme_tertiary_highContrast = 2131034914;
        public static int md_theme_tertiary_mediumContrast = 2131034915;

        private color() {}
    }

    public static final class drawable {
        public static int animated_vector = 2131165304;
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
        public static int vector_drawable = 2131165409;

        private drawable() {}
    }

    public static final class id {
        public static int btnSelectFile = 2131230808;
        public static int btnStart = 2131230809;
        public static int btnStop = 2131230810;
        public static int chkBoost = 2131230822;
        public static int chkNoiseCancel = 2131230823;
        public static int chkServerMic = 2131230824;
        public static int content_container = 2131230837;
        public static int editFilePath = 2131230875;
        public static int editIp = 2131230876;
        public static int editPort = 2131230877;
        public static int editWaitSec = 2131230878;
        public static int iv_splash_icon = 2131230929;
        public static int main = 2131230943;
        public static int rbFile = 2131231053;
        public static int rbMic = 2131231054;
        public static int scroll_view = 2131231073;
        public static int seekBoost = 2131231085;
        public static int spinnerMic = 2131231102;
        public static int status_bar_bg = 2131231118;
        public static int tvBoostVal = 2131231169;
        public static int tvBroadcastStatus = 2131231170;
        public static int tvServerStatus = 2131231171;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int ThemeOverlay_AppTheme_HighContrast = 2131821180;
        public static int ThemeOverlay_AppTheme_MediumContrast = 2131821181;
        public static int Theme_Elteto_Starting = 2131821169;
        public static int Theme_RICACasterMobile = 2131821170;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
