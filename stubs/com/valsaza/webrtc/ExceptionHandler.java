// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): where the plugin reports exceptions it catches.
package com.valsaza.webrtc;

public interface ExceptionHandler {
  void handleException(Exception e);
}
