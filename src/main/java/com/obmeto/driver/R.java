package com.obmeto.driver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int obmeto_blue = 0x7f020004;
    public static int obmeto_navy = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}
    public static int obmeto_logo_symbol = 0x7f040000;
    public static int ic_launcher = 0x7f040007;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f080001;
    public static int tracking_channel = 0x7f08000a;
    public static int tracking_text = 0x7f08000b;
    public static int tracking_title = 0x7f08000c;
  }

  public static final class style {
    private style() {}
    public static int Theme_Obmeto = 0x7f090005;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0b0000;
    public static int file_paths = 0x7f0b0001;
    public static int network_security_config = 0x7f0b0002;
  }
}
