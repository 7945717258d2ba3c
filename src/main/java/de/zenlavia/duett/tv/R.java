package de.zenlavia.duett.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int paper = 0x7f02000a;
        public static int ink = 0x7f020007;
        public static int felt = 0x7f020005;
        public static int agent = 0x7f020000;
        public static int icon_bg = 0x7f020006;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_DuettTv = 0x7f0a0008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
    }
}
