package org.teltevik.eng.passover;

public final class R {
    public static final class anim {
        public static final int fade=0x7f040000;
        public static final int hold=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int exit=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int play=0x7f020003;
        public static final int play_r=0x7f020004;
    }
    public static final class id {
        public static final int play_btn=0x7f060000;
        public static final int videoHolder=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int play=0x7f030001;
        public static final int screen=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bt_cancel=0x7f050014;
        public static final int bt_confirm=0x7f050012;
        public static final int bt_delete=0x7f050013;
        public static final int bt_download=0x7f050010;
        public static final int bt_downplay=0x7f05000d;
        public static final int bt_exist_play=0x7f05000f;
        public static final int bt_no=0x7f050016;
        public static final int bt_ok=0x7f050011;
        public static final int bt_realtime=0x7f05000e;
        public static final int bt_yes=0x7f050015;
        public static final int d_download=0x7f050007;
        public static final int d_loading=0x7f050008;
        public static final int d_select=0x7f050005;
        public static final int d_status_data=0x7f050006;
        public static final int d_update=0x7f050004;
        public static final int err_exist=0x7f05001b;
        public static final int err_file=0x7f05001a;
        public static final int err_network=0x7f050018;
        public static final int err_sd=0x7f050017;
        public static final int err_space=0x7f050019;
        public static final int info_cur_space=0x7f05001d;
        public static final int info_delete=0x7f05001e;
        public static final int info_down_size=0x7f05001c;
        public static final int info_exit=0x7f050020;
        public static final int info_success=0x7f05001f;
        public static final int menu_del=0x7f050021;
        public static final int menu_re=0x7f050022;
        public static final int msg_q_update_app=0x7f05000c;
        public static final int notify_del=0x7f050001;
        public static final int q_del=0x7f05000b;
        public static final int q_download=0x7f050009;
        public static final int q_play=0x7f05000a;
        public static final int t_download=0x7f050003;
        public static final int t_notice=0x7f050002;
    }
}
