// Stand-in for the WebRTC engine's media track (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }

  /**
   * Works even after dispose, as do the getters; WebRTC's track throws IllegalStateException on
   * them.
   */
  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    disposed = true;
  }
}
