// Stand-in for the WebRTC engine's media source (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  volatile State state = State.INITIALIZING;
  private boolean disposed;

  public State state() {
    checkMediaSourceExists();
    return state;
  }

  /** As the engine's: a disposed source's native half is gone. */
  void checkMediaSourceExists() {
    if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
  }

  public void dispose() {
    checkMediaSourceExists();
    disposed = true;
    state = State.ENDED;
  }
}
