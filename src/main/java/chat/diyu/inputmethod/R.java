package chat.diyu.inputmethod;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo_app_icon = 0x7f030000;
    public static int logo_icon = 0x7f030001;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f060000;
    private mipmap() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f020000;
    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f090000;
    public static int QrCaptureTheme = 0x7f090001;
    private style() {}
  }
}
