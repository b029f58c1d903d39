package com.symbol.mxmf.csp.bugreportmgr;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_av_mic=0x7f020000;
        public static final int ic_av_mnone=0x7f020001;
        public static final int ic_av_moff=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_mic_off_black=0x7f020004;
        public static final int vr_start=0x7f020005;
        public static final int vr_stop=0x7f020006;
        public static final int vr_stop_mic=0x7f020007;
    }
    public static final class id {
        public static final int button1=0x7f070000;
        public static final int button2=0x7f070001;
        public static final int editText1=0x7f070002;
        public static final int editText2=0x7f070004;
        public static final int separator=0x7f070003;
        public static final int txtView1=0x7f070005;
    }
    public static final class layout {
        public static final int customdialog=0x7f030000;
    }
    public static final class string {
        public static final int Done=0x7f050009;
        public static final int app_name=0x7f050000;
        public static final int audio_format=0x7f050006;
        public static final int bug_report_add_error_details=0x7f05000c;
        public static final int choose_format_title=0x7f050007;
        public static final int format=0x7f050008;
        public static final int recordVoice=0x7f050003;
        public static final int record_audio=0x7f050001;
        public static final int start_recording=0x7f050004;
        public static final int stop_recording=0x7f050005;
        public static final int submit=0x7f050002;
        public static final int write_error_description=0x7f05000b;
        public static final int write_error_name=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int Theme_Translucent=0x7f060003;
        public static final int Theme_Transparent=0x7f060002;
    }
    public static final class xml {
        public static final int filepaths=0x7f040000;
    }
}
