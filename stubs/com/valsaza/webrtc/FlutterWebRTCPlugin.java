// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): the app-wide hooks the app sets and the plugin's getUserMedia state; serves no Dart API here.
package com.valsaza.webrtc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import org.webrtc.CameraEnumerator;

public class FlutterWebRTCPlugin implements FlutterPlugin {
  /** Gets exceptions the plugin (and the app's renderers) catch. */
  public static ExceptionHandler exceptionHandler;
  /** When set, getUserMedia takes its cameras from here instead of the built-in enumerators. */
  public static CameraEnumerator customEnumerator;

  public final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();

  @Override public void onAttachedToEngine(FlutterPluginBinding binding) {}

  /** The engine going away releases the cameras getUserMedia opened. */
  @Override public void onDetachedFromEngine(FlutterPluginBinding binding) { getUserMediaImpl.clear(); }
}
