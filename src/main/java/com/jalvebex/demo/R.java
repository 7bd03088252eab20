package com.jalvebex.demo;

public final class R {
  private R() {}
  public static final class array {
    public static int quit_message = 0x7f030000;
    private array() {}
  }
  public static final class color {
    public static int black = 0x7f060021;
    public static int color_accent = 0x7f06002a;
    public static int color_primary = 0x7f06002b;
    public static int color_primary_dark = 0x7f06002c;
    public static int ic_launcher_background = 0x7f060037;
    public static int purple_200 = 0x7f06004e;
    public static int purple_500 = 0x7f06004f;
    public static int purple_700 = 0x7f060050;
    public static int teal_200 = 0x7f06005d;
    public static int teal_700 = 0x7f06005e;
    public static int white = 0x7f060061;
    private color() {}
  }
  public static final class drawable {
    public static int button_shape = 0x7f080057;
    public static int dialog_privacy_shape = 0x7f080058;
    public static int ic_launcher = 0x7f080059;
    public static int ic_launcher1 = 0x7f08005a;
    private drawable() {}
  }
  public static final class id {
    public static int btn_agree = 0x7f090041;
    public static int btn_disagree = 0x7f090042;
    public static int ll_btn_bottom = 0x7f090064;
    public static int main = 0x7f090065;
    public static int tv_content = 0x7f0900aa;
    public static int tv_title = 0x7f0900ab;
    public static int webview = 0x7f0900b5;
    private id() {}
  }
  public static final class layout {
    public static int activity_main = 0x7f0c001c;
    public static int dialog_privacy_show = 0x7f0c001e;
    private layout() {}
  }
  public static final class string {
    public static int app_name = 0x7f0d001c;
    public static int privacy_agree = 0x7f0d001d;
    public static int privacy_exit = 0x7f0d001e;
    public static int quit_canale = 0x7f0d001f;
    public static int quit_ok = 0x7f0d0020;
    private string() {}
  }
  public static final class style {
    public static int Base_Theme_demo = 0x7f0e004a;
    public static int Theme_demo = 0x7f0e010b;
    private style() {}
  }
}
