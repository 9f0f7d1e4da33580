package altero.fire.tv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int border_color = 0x7f050021;
    public static int cdv_splashscreen_background = 0x7f05002a;
    public static int error_background = 0x7f05002f;
    public static int quit_button = 0x7f05004c;
    public static int quit_button_focused = 0x7f05004d;
    public static int retry_button = 0x7f05004e;
    public static int retry_button_focused = 0x7f05004f;
  }

  public static final class drawable {
    private drawable() {}

    public static int connect_error = 0x7f070059;
    public static int fake_splash_screen = 0x7f07005a;
    public static int ic_cdv_splashscreen = 0x7f07005b;
    public static int quit_button = 0x7f070069;
    public static int quit_button_focused = 0x7f07006a;
    public static int quit_button_selector = 0x7f07006b;
    public static int retry_button = 0x7f07006c;
    public static int retry_button_focused = 0x7f07006d;
    public static int retry_button_selector = 0x7f07006e;
  }

  public static final class font {
    private font() {}

    public static int bahnschrift = 0x7f080000;
    public static int segoeui = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int button_layout = 0x7f090042;
    public static int error_description = 0x7f090052;
    public static int error_image = 0x7f090053;
    public static int error_title = 0x7f090054;
    public static int quit_button = 0x7f090074;
    public static int retry_button = 0x7f090076;
  }

  public static final class layout {
    private layout() {}

    public static int error_view = 0x7f0c001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7f0e001b;
    public static int app_name = 0x7f0e001d;
    public static int error_default_description = 0x7f0e001e;
    public static int error_default_title = 0x7f0e001f;
    public static int error_offline_description = 0x7f0e0020;
    public static int error_offline_title = 0x7f0e0021;
    public static int launcher_name = 0x7f0e0022;
    public static int quit = 0x7f0e0023;
    public static int retry = 0x7f0e0024;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_Main = 0x7f0f00fb;
    public static int Theme_App_SplashScreen = 0x7f0f00fc;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths = 0x7f110000;
    public static int config = 0x7f110001;
    public static int provider_paths = 0x7f110002;
  }
}
