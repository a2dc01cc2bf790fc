package com.melbedex.proyecttech;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        private string() { }
    }

    public static final class drawable {
        public static int ic_cyfort_logo = 0x7f060079;
        public static int ic_launcher = 0x7f06007a;
        public static int ic_launcher_background = 0x7f06007b;
        public static int ic_launcher_foreground = 0x7f06007c;
        public static int ic_launcher_round = 0x7f06007d;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        private mipmap() { }
    }

    public static final class style {
        public static int Theme_ProyecttechM = 0x7f0d010c;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
        private xml() { }
    }
}
