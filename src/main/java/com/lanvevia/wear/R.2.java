package com.lanvevia.wear;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black = 2130837506;
    public static int ic_launcher_background = 2130837518;
    public static int ps_gray = 2130837521;
    public static int sony_circle = 2130837522;
    public static int sony_cross = 2130837523;
    public static int sony_square = 2130837524;
    public static int sony_triangle = 2130837525;
    public static int white = 2130837526;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_smw = 2130968597;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296256;
  }

  public static final class style {
    private style() {}
    public static int WearGameTheme = 2131361797;
  }
}
