package sg.talvirix.bigbait.kitchen;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_kitchen = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int loading = 0x7f040006;
        public static int connection_error = 0x7f040002;
        public static int certificate_error = 0x7f040001;
        public static int server_error = 0x7f04000a;
        public static int navigation_error = 0x7f040007;
        public static int renderer_error = 0x7f040008;
        public static int retry = 0x7f040009;
        public static int exit = 0x7f040003;
        public static int stay = 0x7f04000b;
        public static int exit_title = 0x7f040005;
        public static int exit_message = 0x7f040004;

        private string() {
        }
    }

    public static final class style {
        public static int KitchenTheme = 0x7f050000;

        private style() {
        }
    }
}
