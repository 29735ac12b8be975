// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): the plugin's one root EGL context.
package com.valsaza.webrtc.utils;

import org.webrtc.EglBase;

public class EglUtils {
  private static EglBase rootEglBase;

  public static synchronized EglBase.Context getRootEglBaseContext() {
    if (rootEglBase == null) rootEglBase = EglBase.create();
    return rootEglBase.getEglBaseContext();
  }
}
