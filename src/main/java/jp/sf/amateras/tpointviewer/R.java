package jp.sf.amateras.tpointviewer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int CardLimit=0x7f050008;
        public static final int ConfigSaveButton=0x7f050004;
        public static final int Date=0x7f05000a;
        public static final int Detail=0x7f05000b;
        public static final int HistoryListView=0x7f050009;
        public static final int Message=0x7f050001;
        public static final int Password=0x7f050003;
        public static final int Point=0x7f05000c;
        public static final int PointLimit=0x7f050006;
        public static final int RentalLimit=0x7f050007;
        public static final int TotalPoint=0x7f050005;
        public static final int UserId=0x7f050002;
        public static final int scroller=0x7f050000;
    }
    public static final class layout {
        public static final int config=0x7f030000;
        public static final int main=0x7f030001;
        public static final int rowdata=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
