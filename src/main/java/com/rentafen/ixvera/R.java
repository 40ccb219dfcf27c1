package com.rentafen.ixvera;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon = 2131231067;
    }

    public static final class style {
        private style() {
        }

        public static int DCloudActivityTheme = 2131886358;
        public static int DCloudTranslucentTheme = 2131886361;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
        public static int dcloud_privacy_prompt_accept_button_text = 2131820875;
        public static int dcloud_privacy_prompt_message = 2131820877;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131820878;
        public static int dcloud_privacy_prompt_title = 2131820879;
    }
}
