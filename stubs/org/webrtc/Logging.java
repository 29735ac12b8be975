// Stand-in for the WebRTC engine's logger (org.webrtc; the engine's natives can't load here): writes to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
  public static void d(String tag, String message) { Log.d(tag, message); }
  public static void w(String tag, String message) { Log.w(tag, message); }
  public static void e(String tag, String message) { Log.e(tag, message); }
}
