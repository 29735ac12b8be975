// Stand-in for the WebRTC engine's RTP sender (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.List;

public class RtpSender {
  private final MediaStreamTrack track;
  final List<String> streamIds;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.track = track;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack track() { return track; }
}
