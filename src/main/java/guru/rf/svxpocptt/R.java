package guru.rf.svxpocptt;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_helper_badge = 2130968582;
        public static int ic_launcher_composed = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int accessibility_description = 2131296256;
        public static int accessibility_label = 2131296257;
        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {}

        public static int Theme_SvxPocPtt = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2131492864;
    }
}
