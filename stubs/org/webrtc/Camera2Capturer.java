// Stand-in for the WebRTC engine's Camera2 capturer (org.webrtc; the engine's natives can't load here): the session comes from the subclass.
package org.webrtc;

import android.content.Context;

public abstract class Camera2Capturer extends CameraCapturer {
  public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
    super(cameraName, eventsHandler);
  }
}
