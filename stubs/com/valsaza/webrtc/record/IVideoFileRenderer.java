// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): what a recording renderer takes in.
package com.valsaza.webrtc.record;

import org.webrtc.VideoSink;
import org.webrtc.audio.JavaAudioDeviceModule;

public interface IVideoFileRenderer extends VideoSink, JavaAudioDeviceModule.SamplesReadyCallback {
  void release();
}
