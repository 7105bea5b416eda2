package app.daldeno.android;

public final class R {
  private R() {}

  public static final class bool {
    public static int sonic_use_bundled_brand = 2130903040;

    private bool() {}
  }

  public static final class color {
    public static int ic_launcher_bg = 2130968587;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_fg = 2131099736;

    public static int ic_launcher_mono = 2131099737;

    public static int ic_notification = 2131099738;

    public static int sonic_login_logo = 2131099828;

    public static int tv_banner = 2131099829;

    private drawable() {}
  }

  public static final class layout {
    public static int player_texture = 2131361828;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    private mipmap() {}
  }

  public static final class string {
    public static int sonic_login_url = 2131558555;

    public static int sonic_panel_url = 2131558556;

    private string() {}
  }

  public static final class style {
    public static int Theme_DaldeNo = 2131623983;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 2131755008;

    public static int network_security = 2131755009;

    public static int update_paths = 2131755010;

    private xml() {}
  }
}
