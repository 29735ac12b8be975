// Stand-in for the WebRTC engine's codec description (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;

  public VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params;
  }

  @Override public boolean equals(Object o) {
    return o instanceof VideoCodecInfo && name.equalsIgnoreCase(((VideoCodecInfo) o).name)
        && params.equals(((VideoCodecInfo) o).params);
  }

  @Override public int hashCode() { return name.toUpperCase().hashCode() * 31 + params.hashCode(); }

  @Override public String toString() { return "VideoCodec{" + name + " " + params + "}"; }
}
