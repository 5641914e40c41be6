package bg.zaldalix.viewer;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_launcher_artwork = 2131165300;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034187;

        private color() {
        }
    }

    public static final class raw {
        public static int msal_auth_config = 2131558400;

        private raw() {
        }
    }
}
