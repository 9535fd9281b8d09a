package nl.melvinor.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int melvinor_header_wordmark = 0x7f040000;
    public static int melvinor_launcher_foreground = 0x7f040001;
    public static int ic_nav_complete = 0x7f040008;
    public static int ic_nav_home = 0x7f040009;
    public static int ic_nav_invoice = 0x7f04000a;
    public static int ic_nav_location = 0x7f04000b;
    public static int ic_nav_more = 0x7f04000c;
    public static int ic_nav_projects = 0x7f04000d;
    public static int ic_nav_route = 0x7f04000e;
    public static int ic_nav_settings = 0x7f04000f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class color {
    private color() {}

    public static int melvinor_icon_background = 0x7f020004;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Melvinor = 0x7f0a000a;
  }
}
