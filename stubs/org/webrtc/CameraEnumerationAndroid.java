// Stand-in for the WebRTC engine's camera format helpers (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class CameraEnumerationAndroid {
  static final List<Size> COMMON_RESOLUTIONS = Arrays.asList(new Size(160, 120), new Size(320, 240),
      new Size(480, 320), new Size(640, 360), new Size(640, 480), new Size(854, 480), new Size(960, 540),
      new Size(1280, 720), new Size(1920, 1080), new Size(2560, 1440), new Size(3840, 2160));

  public static class CaptureFormat {
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }

      @Override public String toString() { return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]"; }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override public String toString() { return width + "x" + height + "@" + framerate; }
  }

  /** The narrowest range holding the requested fps (ranges are in fps * 1000), else the one whose top is nearest. */
  public static CaptureFormat.FramerateRange getClosestSupportedFramerateRange(
      List<CaptureFormat.FramerateRange> ranges, int requestedFps) {
    // An empty list gives null here, where WebRTC's version throws NoSuchElementException; WebRTC
    // also scores ranges by a low minimum and an upper bound near the request, not by width.
    int wanted = requestedFps * 1000;
    CaptureFormat.FramerateRange best = null;
    long bestPenalty = Long.MAX_VALUE;
    for (CaptureFormat.FramerateRange r : ranges) {
      long penalty = (r.min <= wanted && wanted <= r.max)
          ? (r.max - r.min) : 1_000_000L + Math.abs(r.max - wanted);
      if (penalty < bestPenalty) {
        bestPenalty = penalty;
        best = r;
      }
    }
    return best;
  }

  static void reportCameraResolution(Histogram histogram, Size resolution) {
    histogram.addSample(COMMON_RESOLUTIONS.indexOf(resolution) + 1);
  }
}
