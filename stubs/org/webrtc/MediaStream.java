// Stand-in for the WebRTC engine's media stream (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) { this.id = id; }

  public String getId() { return id; }

  public boolean addTrack(AudioTrack track) {
    if (track == null) throw new NullPointerException("track");
    return !audioTracks.contains(track) && audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    if (track == null) throw new NullPointerException("track");
    return !videoTracks.contains(track) && videoTracks.add(track);
  }

  public boolean removeTrack(AudioTrack track) {
    if (track == null) throw new NullPointerException("track");
    return audioTracks.remove(track);
  }

  public boolean removeTrack(VideoTrack track) {
    if (track == null) throw new NullPointerException("track");
    return videoTracks.remove(track);
  }

  /** Disposes the tracks it still holds. */
  public void dispose() {
    // Later calls still work after dispose; WebRTC's MediaStream throws IllegalStateException once
    // disposed.
    for (AudioTrack t : audioTracks) t.dispose();
    for (VideoTrack t : videoTracks) t.dispose();
    audioTracks.clear();
    videoTracks.clear();
  }

  @Override public String toString() {
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
