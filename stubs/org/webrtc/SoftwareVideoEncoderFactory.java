// Stand-in for the WebRTC engine's built-in software encoders (org.webrtc; the engine's natives can't load here): VP8, VP9 and AV1, as the engine bundles them.
package org.webrtc;

import java.util.HashMap;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  private static final String[] NAMES = {"VP8", "VP9", "AV1"};

  @Override public VideoCodecInfo[] getSupportedCodecs() {
    VideoCodecInfo[] out = new VideoCodecInfo[NAMES.length];
    for (int i = 0; i < NAMES.length; i++) out[i] = new VideoCodecInfo(NAMES[i], new HashMap<>());
    return out;
  }

  @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
    for (String name : NAMES) {
      if (name.equalsIgnoreCase(info.name)) return () -> "libvpx/libaom " + name;
    }
    return null;
  }
}
