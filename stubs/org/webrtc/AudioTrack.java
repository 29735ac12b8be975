// Stand-in for the WebRTC engine's audio track (org.webrtc; the engine's natives can't load here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  final AudioSource source;

  AudioTrack(String id, AudioSource source) {
    super(id, AUDIO_TRACK_KIND);
    this.source = source;
  }
}
