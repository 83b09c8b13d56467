package com.fensator.mdlite;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060000;
        public static final int white=0x7f060001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int background_centralframe=0x7f020000;
        public static final int background_main=0x7f020001;
        public static final int background_menuframe=0x7f020002;
        public static final int background_rightframe=0x7f020003;
        public static final int background_rightframe_pressed=0x7f020004;
        public static final int btn1=0x7f020005;
        public static final int btn2=0x7f020006;
        public static final int btn3=0x7f020007;
        public static final int btn4=0x7f020008;
        public static final int btn5=0x7f020009;
        public static final int btn6=0x7f02000a;
        public static final int button1=0x7f02000b;
        public static final int button1_pressed=0x7f02000c;
        public static final int button2=0x7f02000d;
        public static final int button2_pressed=0x7f02000e;
        public static final int button3=0x7f02000f;
        public static final int button3_passive=0x7f020010;
        public static final int button3_pressed=0x7f020011;
        public static final int button4=0x7f020012;
        public static final int button4_pressed=0x7f020013;
        public static final int button5=0x7f020014;
        public static final int button5_pressed=0x7f020015;
        public static final int button6=0x7f020016;
        public static final int button6_passive=0x7f020017;
        public static final int button6_pressed=0x7f020018;
        public static final int camembert_1=0x7f020019;
        public static final int camembert_2=0x7f02001a;
        public static final int camembert_3=0x7f02001b;
        public static final int cle=0x7f02001c;
        public static final int ecran=0x7f02001d;
        public static final int espace=0x7f02001e;
        public static final int foreground_main=0x7f02001f;
        public static final int icon=0x7f020020;
        public static final int interbutton5=0x7f020021;
        public static final int logocrouzet=0x7f020022;
        public static final int logomillenium3=0x7f020023;
        public static final int panneau=0x7f020024;
        public static final int tableborder=0x7f020025;
        public static final int train=0x7f020026;
    }
    public static final class id {
        public static final int EditText01=0x7f09000c;
        public static final int EditText02=0x7f09000d;
        public static final int EditText03=0x7f09000e;
        public static final int EditText04=0x7f09000f;
        public static final int EditText05=0x7f090017;
        public static final int EditText06=0x7f090019;
        public static final int EditText07=0x7f09001b;
        public static final int EditText08=0x7f09001d;
        public static final int EditText09=0x7f09001f;
        public static final int EditText10=0x7f090021;
        public static final int RelativeLayout1=0x7f090008;
        public static final int about=0x7f090029;
        public static final int button_dl_exit=0x7f090006;
        public static final int button_scan=0x7f090005;
        public static final int connect=0x7f090027;
        public static final int container=0x7f090007;
        public static final int doublebutton=0x7f09002a;
        public static final int imageButton1=0x7f090016;
        public static final int imageButton2=0x7f090018;
        public static final int imageButton3=0x7f09001a;
        public static final int imageButton4=0x7f09001c;
        public static final int imageButton5=0x7f09001e;
        public static final int imageButton6=0x7f090020;
        public static final int imageView2=0x7f090009;
        public static final int imageView3=0x7f09000a;
        public static final int imageView4=0x7f09000b;
        public static final int imageView5=0x7f090010;
        public static final int imageView6=0x7f090011;
        public static final int imageView7=0x7f090012;
        public static final int imageView8=0x7f090013;
        public static final int imageView9=0x7f090014;
        public static final int menu=0x7f090015;
        public static final int new_devices=0x7f090004;
        public static final int paired_devices=0x7f090002;
        public static final int preferences=0x7f090028;
        public static final int quit=0x7f09002b;
        public static final int rd_button_cancel=0x7f090026;
        public static final int rd_button_ok=0x7f090025;
        public static final int rd_editText=0x7f090023;
        public static final int rd_linearLayout1=0x7f090024;
        public static final int rename_device_layout=0x7f090022;
        public static final int textViewAbout=0x7f090000;
        public static final int title_new_devices=0x7f090003;
        public static final int title_paired_devices=0x7f090001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int main=0x7f030003;
        public static final int rename_device=0x7f030004;
    }
    public static final class menu {
        public static final int option_menu=0x7f080000;
    }
    public static final class string {
        public static final int about=0x7f070000;
        public static final int about_message_l1=0x7f070001;
        public static final int about_message_l2=0x7f070002;
        public static final int about_message_l3=0x7f070003;
        public static final int about_title=0x7f070004;
        public static final int action_settings=0x7f070005;
        public static final int add_devices=0x7f070006;
        public static final int alert_dialog_no=0x7f070007;
        public static final int alert_dialog_no_bt=0x7f070008;
        public static final int alert_dialog_no_paired=0x7f070009;
        public static final int alert_dialog_ok=0x7f07000a;
        public static final int alert_dialog_turn_on_bt=0x7f07000b;
        public static final int alert_dialog_warning_title=0x7f07000c;
        public static final int alert_dialog_yes=0x7f07000d;
        public static final int app_name=0x7f07000e;
        public static final int beta_expired_dialog_text=0x7f07000f;
        public static final int beta_expired_dialog_title=0x7f070010;
        public static final int bt_bluetooth_pairing=0x7f070011;
        public static final int bt_connection_exit=0x7f070012;
        public static final int bt_connection_ok=0x7f070013;
        public static final int bt_pairing_text=0x7f070014;
        public static final int bt_pairing_title=0x7f070015;
        public static final int bt_request_text=0x7f070016;
        public static final int bt_request_title=0x7f070017;
        public static final int btlicenseaccept=0x7f070018;
        public static final int btlicensedenied=0x7f070019;
        public static final int button_a=0x7f07001a;
        public static final int button_b=0x7f07001b;
        public static final int button_esc=0x7f07001c;
        public static final int button_moins=0x7f07001d;
        public static final int button_ok=0x7f07001e;
        public static final int button_plus=0x7f07001f;
        public static final int button_scan=0x7f070020;
        public static final int cancel=0x7f070021;
        public static final int connect=0x7f070022;
        public static final int connected_to=0x7f070023;
        public static final int connecting_bt_text=0x7f070024;
        public static final int connecting_bt_title=0x7f070025;
        public static final int connecting_text=0x7f070026;
        public static final int connecting_title=0x7f070027;
        public static final int connexionl1=0x7f070028;
        public static final int connexionl2=0x7f070029;
        public static final int connexionl3=0x7f07002a;
        public static final int connexionl4=0x7f07002b;
        public static final int default_mac_adress=0x7f07002c;
        public static final int default_value_vibrate_preference=0x7f07002d;
        public static final int disconnect=0x7f07002e;
        public static final int disconnectl1=0x7f07002f;
        public static final int disconnectl2=0x7f070030;
        public static final int double_button=0x7f070031;
        public static final int exit=0x7f070032;
        public static final int exit_text=0x7f070033;
        public static final int exit_title=0x7f070034;
        public static final int general_preferences=0x7f070035;
        public static final int hello_world=0x7f070036;
        public static final int license_text=0x7f070037;
        public static final int license_title=0x7f070038;
        public static final int menu=0x7f070039;
        public static final int no=0x7f07003a;
        public static final int none_found=0x7f07003b;
        public static final int none_paired=0x7f07003c;
        public static final int ok=0x7f07003d;
        public static final int preferences=0x7f07003e;
        public static final int quit=0x7f07003f;
        public static final int rename_dialog_title=0x7f070040;
        public static final int scanning=0x7f070041;
        public static final int select_device=0x7f070042;
        public static final int slinout=0x7f070043;
        public static final int summary_mac_adress=0x7f070044;
        public static final int summary_version_vibrate=0x7f070045;
        public static final int text_connection=0x7f070046;
        public static final int title_activity_read=0x7f070047;
        public static final int title_activity_read_screen=0x7f070048;
        public static final int title_activity_write=0x7f070049;
        public static final int title_connection=0x7f07004a;
        public static final int title_mac_adress=0x7f07004b;
        public static final int title_other_devices=0x7f07004c;
        public static final int title_paired_devices=0x7f07004d;
        public static final int title_version_vibrate=0x7f07004e;
        public static final int write=0x7f07004f;
        public static final int yes=0x7f070050;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
