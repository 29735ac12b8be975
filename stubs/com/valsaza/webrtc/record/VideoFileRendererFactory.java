// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): the app's hook that makes the recording renderer and finishes the file.
package com.valsaza.webrtc.record;

import android.content.ContentResolver;
import java.io.IOException;
import org.webrtc.EglBase;

public interface VideoFileRendererFactory {
  /** withAudio: whether audio samples are recorded; rotationDegrees: the orientation hint for the file. */
  IVideoFileRenderer init(String outputFile, EglBase.Context sharedContext, boolean withAudio, int rotationDegrees)
      throws IOException;

  /** Called once the renderer is released. */
  void onStop(String outputFile, ContentResolver resolver, boolean isPremium, boolean isSDCard);
}
