// Stand-in for the WebRTC engine's data channel (org.webrtc; the engine's natives can't load here): once its peer connection is up it is paired with the other end's channel and carries copies of the sent bytes there.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int id = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final String label;
  private final int id;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  private volatile DataChannel remote;

  DataChannel(String label, int id) {
    this.label = label;
    this.id = id;
  }

  public String label() { return label; }
  public int id() { return id; }
  public State state() { return state; }

  public void registerObserver(Observer observer) { this.observer = observer; }
  public void unregisterObserver() { observer = null; }

  /** False unless open; the other end's observer gets a copy of the bytes from position to limit. */
  public boolean send(Buffer buffer) {
    DataChannel other = remote;
    if (state != State.OPEN || other == null) return false;
    ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
    copy.put(buffer.data.duplicate()).flip();
    Buffer delivered = new Buffer(copy, buffer.binary);
    PeerConnection.post(() -> {
      Observer o = other.observer;
      if (other.state == State.OPEN && o != null) o.onMessage(delivered);
    });
    return true;
  }

  static void pair(DataChannel a, DataChannel b) {
    a.remote = b;
    b.remote = a;
    a.setState(State.OPEN);
    b.setState(State.OPEN);
  }

  void setState(State newState) {
    if (state == newState || state == State.CLOSED) return;
    state = newState;
    PeerConnection.post(() -> {
      Observer o = observer;
      if (o != null) o.onStateChange();
    });
  }

  public void close() {
    DataChannel other = remote;
    setState(State.CLOSED);
    if (other != null) other.setState(State.CLOSED);
  }

  public void dispose() {
    close();
    observer = null;
  }
}
