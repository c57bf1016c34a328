package de.calsatra;

public final class R {
    private R(){}

    public static final class drawable {
        private drawable(){}
        public static int ic_radio=0x7f040000;
    }

    public static final class style{
        private style(){}
        public static int AppTheme=0x7f090000;
    }
}
