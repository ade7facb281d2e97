package eu.branebex.labs.android.camview;

public final class R {
  public static final class id {
    public static final int camview_camera = 2131492870;
    public static final int camview_core_msg_livedataprocess_ok = 2131492871;
    public static final int camview_core_msg_livedataprocess_quit = 2131492872;
    public static final int camview_core_msg_livedataprocess_request = 2131492873;
    public static final int cameraHud = 2131493234;
  }
  
  public static final class layout {
    public static final int camview_view_scanner = 2130903102;
  }
  
  public static final class raw {
    public static final int camview_beep = 2131034114;
  }
}
