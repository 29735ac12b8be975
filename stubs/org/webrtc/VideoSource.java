// Stand-in for the WebRTC engine's video source (org.webrtc; the engine's natives can't load here): takes the capturer's frames, scales them down to the adapted format and hands them to its tracks; once disposed it throws where the engine's freed source would crash.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private volatile int maxLongSide = Integer.MAX_VALUE;
  private volatile int maxShortSide = Integer.MAX_VALUE;
  private volatile int maxFps = Integer.MAX_VALUE;
  private volatile long lastFrameNs = Long.MIN_VALUE;

  VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {
      checkMediaSourceExists();
      state = success ? State.LIVE : State.ENDED;
    }

    @Override public void onCapturerStopped() {
      checkMediaSourceExists();
      state = State.ENDED;
    }

    @Override public void onFrameCaptured(VideoFrame frame) {
      checkMediaSourceExists();
      long ts = frame.getTimestampNs();
      if (maxFps != Integer.MAX_VALUE && ts - lastFrameNs < 1_000_000_000L / Math.max(1, maxFps)) return;
      lastFrameNs = ts;
      VideoFrame.Buffer buffer = frame.getBuffer();
      int w = buffer.getWidth(), h = buffer.getHeight();
      int longSide = Math.max(w, h), shortSide = Math.min(w, h);
      double scale = Math.min(1.0, Math.min(maxLongSide / (double) longSide, maxShortSide / (double) shortSide));
      VideoFrame out = frame;
      if (scale < 1.0) {
        int sw = Math.max(2, (int) (w * scale) & ~1), sh = Math.max(2, (int) (h * scale) & ~1);
        out = new VideoFrame(buffer.cropAndScale(0, 0, w, h, sw, sh), frame.getRotation(), ts);
      }
      for (VideoSink sink : sinks) sink.onFrame(out);
      if (out != frame) out.release();
    }
  };

  public CapturerObserver getCapturerObserver() { return capturerObserver; }

  /** Frames are scaled down to fit width x height in either orientation, and thinned to fps. */
  public void adaptOutputFormat(int width, int height, int fps) {
    maxLongSide = Math.max(width, height);
    maxShortSide = Math.min(width, height);
    maxFps = fps;
  }
}
