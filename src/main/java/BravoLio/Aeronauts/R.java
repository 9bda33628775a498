package BravoLio.Aeronauts;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int bump03=0x7f030000;
        public static final int electricity01_1=0x7f030001;
        public static final int explosion01=0x7f030002;
        public static final int magnet02=0x7f030003;
        public static final int pad_boost02=0x7f030004;
        public static final int pad_fuel03=0x7f030005;
        public static final int pickup02_1=0x7f030006;
        public static final int shot01=0x7f030007;
        public static final int title=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
