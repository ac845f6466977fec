package zw.co.ambassador.pos;

public final class R {
  private R() {}

  public static final class color {
    public static int ambassador_slate=0x7f030000;
    public static int ambassador_slate_muted=0x7f030001;
    public static int ambassador_teal=0x7f030002;
    public static int ambassador_teal_tint=0x7f030003;
    public static int ic_launcher_background=0x7f030008;

    private color() {}
  }

  public static final class drawable {
    public static int ambassador_background_phone=0x7f050000;
    public static int ambassador_logo=0x7f050001;
    public static int ambassador_wordmark=0x7f050002;
    public static int ic_ambassador_bars=0x7f050003;
    public static int ic_ambassador_box=0x7f050004;
    public static int ic_ambassador_camera=0x7f050005;
    public static int ic_ambassador_cart=0x7f050006;
    public static int ic_ambassador_chat_phone=0x7f050007;
    public static int ic_ambassador_checkout=0x7f050008;
    public static int ic_ambassador_dollar=0x7f050009;
    public static int ic_ambassador_grid=0x7f05000a;
    public static int ic_ambassador_group=0x7f05000b;
    public static int ic_ambassador_sparkle=0x7f05000c;
    public static int ic_ambassador_storefront=0x7f05000d;
    public static int ic_ambassador_ticket=0x7f05000e;
    public static int ic_ambassador_wallet=0x7f05000f;
    public static int ic_launcher_foreground=0x7f050016;
    public static int ic_splash_logo=0x7f050017;
    public static int illus_ambassador_expenses=0x7f050018;
    public static int launch_screen=0x7f050019;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f090000;
    public static int ic_launcher_round=0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0a0001;
    public static int forgot_pin_back=0x7f0a000e;
    public static int forgot_pin_body=0x7f0a000f;
    public static int forgot_pin_support=0x7f0a0010;
    public static int forgot_pin_title=0x7f0a0011;
    public static int forgot_pin_unknown_mobile=0x7f0a0012;

    private string() {}
  }

  public static final class style {
    public static int Theme_Ambassador=0x7f0b000a;
    public static int Theme_Ambassador_Starting=0x7f0b000b;

    private style() {}
  }

  public static final class xml {
    public static int report_paths=0x7f0d0000;

    private xml() {}
  }
}
