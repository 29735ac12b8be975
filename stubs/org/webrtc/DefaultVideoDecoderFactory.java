// Stand-in for the WebRTC engine's default decoder factory (org.webrtc; the engine's natives can't load here): the device's hardware decoders (MediaCodecList) ahead of the bundled VP8, VP9, AV1.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> out = new ArrayList<>();
    String[][] mimes = {{"video/avc", "H264"}, {"video/x-vnd.on2.vp8", "VP8"}, {"video/x-vnd.on2.vp9", "VP9"}};
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (codec.isEncoder()) continue;
      for (String type : codec.getSupportedTypes()) {
        for (String[] m : mimes) {
          VideoCodecInfo info = new VideoCodecInfo(m[1], new HashMap<>());
          if (m[0].equalsIgnoreCase(type) && !out.contains(info)) out.add(info);
        }
      }
    }
    for (String name : new String[] {"VP8", "VP9", "AV1"}) {
      VideoCodecInfo info = new VideoCodecInfo(name, new HashMap<>());
      if (!out.contains(info)) out.add(info);
    }
    return out.toArray(new VideoCodecInfo[0]);
  }
}
