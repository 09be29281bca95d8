package com.caldaria.rivalpair;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int rivalpair_icon_background = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_companion = 0x7f020000;
    public static int ic_rivalpair_status = 0x7f020001;
    public static int rivalpair_icon_foreground = 0x7f020002;
    public static int rivalpair_mark = 0x7f020003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_rivalpair = 0x7f030000;
  }

  public static final class string {
    private string() {}

    public static int screen_control_description = 0x7f040000;
  }

  public static final class style {
    private style() {}

    public static int RivalPairTheme = 0x7f050000;
  }

  public static final class xml {
    private xml() {}

    public static int screen_control = 0x7f060000;
  }
}
