package cn.ixviro.memos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;

        public static int ic_launcher_background = 2130837509;

        public static int ic_launcher_foreground = 2130837510;

        public static int white = 2130837515;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_account_switch = 2130968606;

        public static int ic_at = 2130968577;

        public static int ic_compose_topic = 2130968584;

        public static int ic_location = 2130968585;

        public static int ic_picture = 2130968586;

        public static int ic_private = 2130968587;

        public static int ic_profile_avatar = 2130968588;

        public static int ic_public = 2130968589;

        public static int ic_topic = 2130968590;

        public static int left = 2130968591;

        public static int right = 2130968605;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int Theme_Mastodon = 2131361800;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;

        public static int data_extraction_rules = 2131492865;
    }
}
