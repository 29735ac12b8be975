// Stand-in for the WebRTC engine's video track (org.webrtc; the engine's natives can't load here): passes its source's frames to its sinks while enabled.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  final VideoSource source;
  private final VideoSink fromSource = frame -> {
    if (!enabled()) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  };

  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
    if (source != null) source.sinks.add(fromSource);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  @Override public void dispose() {
    if (source != null) source.sinks.remove(fromSource);
    sinks.clear();
    super.dispose();
  }
}
