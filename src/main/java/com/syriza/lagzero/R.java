package com.syriza.lagzero;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050006;
        public static int ic_launcher_source = 0x7f050007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 0x7f0a0001;
        public static int fatal_error_msg = 0x7f0a0009;
        public static int system_libs_prefix = 0x7f0a000b;
        public static int use_local_qt_libs = 0x7f0a000c;

        private string() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 0x7f0d0000;

        private xml() {}
    }
}
