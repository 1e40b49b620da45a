package com.netease.ntunisdk.modules.permission;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int netease_permissionkit_sdk__cancel = 2131558793;
        public static final int netease_permissionkit_sdk__continue = 2131558794;
        public static final int netease_permissionkit_sdk__goto_settings = 2131558795;
        public static final int netease_permissionkit_sdk__goto_settings_tip = 2131558796;
        public static final int netease_permissionkit_sdk__refuse_tip = 2131558797;

        private string() {
        }
    }

    public static final class layout {
        public static final int netease_permissionkit_sdk__dialog_ui = 2131493175;
        public static final int netease_permissionkit_sdk__toast_layout = 2131493176;

        private layout() {
        }
    }

    public static final class id {
        public static final int dialog_ui_btn_2 = 2131297423;
        public static final int netease_permissionkit_sdk__content = 2131297424;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 2131297425;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 2131297426;
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 2131297427;
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 2131297428;
        public static final int netease_permissionkit_sdk__dialog_ui_cb = 2131297429;
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 2131297430;
        public static final int netease_permissionkit_sdk__dialog_ui_rl = 2131297431;
        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 2131297432;
        public static final int netease_permissionkit_sdk__divide_line = 2131297433;
        public static final int netease_permissionkit_sdk__toast_content = 2131297434;
        public static final int permission_02_selector = 2131297435;
        public static final int permission_btn_01_pressed = 2131297436;
        public static final int permission_btn_02_normal = 2131297437;
        public static final int permission_btn_02_pressed = 2131297438;

        private id() {
        }
    }

    public static final class drawable {
        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 2131231222;
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 2131231223;
        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 2131231224;
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 2131231225;
        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 2131231226;
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 2131231227;
        public static final int netease_permissionkit_sdk__permission_line = 2131231228;
        public static final int netease_permissionkit_sdk__permission_popup_bg = 2131231230;
        public static final int netease_permissionkit_sdk__toast_background = 2131231229;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int netease_permissionkit_sdk__height_15 = 2131165876;
        public static final int netease_permissionkit_sdk__height_35 = 2131165877;
        public static final int netease_permissionkit_sdk__margin_15 = 2131165878;
        public static final int netease_permissionkit_sdk__margin_20 = 2131165879;
        public static final int netease_permissionkit_sdk__margin_minus_2 = 2131165880;
        public static final int netease_permissionkit_sdk__margin_minus_7 = 2131165881;
        public static final int netease_permissionkit_sdk__padding_5 = 2131165882;
        public static final int netease_permissionkit_sdk__text_12 = 2131165883;
        public static final int netease_permissionkit_sdk__text_15 = 2131165884;
        public static final int netease_permissionkit_sdk__width_1 = 2131165885;
        public static final int netease_permissionkit_sdk__width_280 = 2131165886;

        private dimen() {
        }
    }

    public static final class color {
        public static final int netease_permissionkit_sdk__pe_1 = 2131099948;
        public static final int netease_permissionkit_sdk__pe_2 = 2131099949;
        public static final int netease_permissionkit_sdk__pe_3 = 2131099950;
        public static final int netease_permissionkit_sdk__pe_5 = 2131099951;

        private color() {
        }
    }
}
