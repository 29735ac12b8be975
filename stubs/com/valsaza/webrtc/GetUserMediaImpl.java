// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): the capturers and tracks getUserMedia handed out.
package com.valsaza.webrtc;

import java.util.ArrayList;
import java.util.List;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoCapturer;

public class GetUserMediaImpl {
  final List<VideoCapturer> capturers = new ArrayList<>();
  final List<MediaStreamTrack> tracks = new ArrayList<>();

  /** Stops and disposes every capturer and track it holds, and forgets them. */
  public synchronized void clear() {
    for (VideoCapturer c : capturers) {
      c.stopCapture();
      c.dispose();
    }
    for (MediaStreamTrack t : tracks) t.dispose();
    capturers.clear();
    tracks.clear();
  }
}
