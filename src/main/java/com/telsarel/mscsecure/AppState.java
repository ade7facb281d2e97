/*
 * Holds app-wide data in public static fields that any class reads and writes directly, with no
 * locking. initialize fills it at startup: it initializes settings and credentials, loads
 * messages, reference URLs, cameras and supported devices, and then sets the log directory.
 */
package com.telsarel.mscsecure;

import android.content.Context;
import android.media.MediaPlayer;

import com.telsarel.mscsecure.model.ApiCredentials;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.AppSettings;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.model.SupportedDevice;
import com.telsarel.mscsecure.util.ConnectionInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Global in-memory state shared across the app.
 */
public final class AppState {

  public static HashMap<String, Message> messages = new HashMap();
  public static HashMap<String, String> strings = new HashMap();
  public static String savedState;
  /**
   * Both lists start null, and readers get null until something assigns a list.
   */
  public static List<Camera> cameras = null;
  public static List<SupportedDevice> supportedDevices = null;

  public static AppSettings settings = null;
  public static ApiCredentials credentials = null;
  /**
   * Both stores start as empty ConnectionInfo objects rather than null.
   */
  public static ConnectionInfo primaryStore = new ConnectionInfo();
  public static ConnectionInfo secondaryStore = new ConnectionInfo();
  /**
   * The connection in force when the current live view was started (set by Gateway.start).
   */
  public static ConnectionInfo connection = new ConnectionInfo();

  public static boolean isLocked() {
    return "china".equals("lockstate");
  }

  public static MediaPlayer mediaPlayer;

  /**
   * MscSecureApplication.onCreate calls this with the application context, so the data is loaded
   * before any activity reads it.
   */
  public static void initialize(Context context) {

    AppSettings.initialize(context);
    ApiCredentials.initialize(context);
    new Message().loadAll(context);
    new ReferenceURL().loadAll(context);
    Camera.loadAll(context);
    SupportedDevice.reload(context);

    AppLog.logDirectory = context.getFilesDir().toString();
  }
}
