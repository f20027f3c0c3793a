package net.aldeto.cardscaneye;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7F040020;
        public static int white = 0x7F040061;
        public static int purple_200 = 0x7F04004C;
        public static int purple_500 = 0x7F04004D;
        public static int purple_700 = 0x7F04004E;
        public static int ic_launcher_background = 0x7F040035;
        public static int teal_200 = 0x7F04005B;
        public static int teal_700 = 0x7F04005C;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F060065;
        public static int ic_launcher_foreground = 0x7F060066;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0B0000;
        public static int ic_launcher_foreground = 0x7F0B0001;
        public static int ic_launcher_round = 0x7F0B0002;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_CardScanEye = 0x7F0D010D;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F0C001C;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7F0F0000;
        public static int data_extraction_rules = 0x7F0F0001;

        private xml() {
        }
    }
}
