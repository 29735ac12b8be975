// Stand-in for the WebRTC engine's audio source (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() { state = State.LIVE; }
}
