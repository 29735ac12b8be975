// Stand-in for the WebRTC Flutter plugin fork (com.valsaza.webrtc, not served): records a video track (and the
// audio samples it is given) through the app's renderer factory.
package com.valsaza.webrtc.record;

import android.content.ContentResolver;
import com.valsaza.webrtc.utils.EglUtils;
import java.io.File;
import java.io.IOException;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public class MediaRecorderImpl implements JavaAudioDeviceModule.SamplesReadyCallback {
  public static VideoFileRendererFactory videoFileRendererFactory;

  private final VideoTrack videoTrack;
  private final boolean withAudio;
  private final int rotationDegrees;
  private volatile IVideoFileRenderer renderer;
  private String outputFile;

  public MediaRecorderImpl(VideoTrack videoTrack, boolean withAudio, int rotationDegrees) {
    this.videoTrack = videoTrack;
    this.withAudio = withAudio;
    this.rotationDegrees = rotationDegrees;
  }

  public void startRecording(File file) throws IOException {
    if (renderer != null) throw new IllegalStateException("Already recording");
    outputFile = file.getAbsolutePath();
    renderer = videoFileRendererFactory.init(outputFile, EglUtils.getRootEglBaseContext(), withAudio, rotationDegrees);
    videoTrack.addSink(renderer);
  }

  /** The audio device module's recorded samples, passed on while recording with audio. */
  @Override public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
    IVideoFileRenderer r = renderer;
    if (r != null && withAudio) r.onWebRtcAudioRecordSamplesReady(samples);
  }

  public void stopRecording(ContentResolver resolver, boolean isPremium, boolean isSDCard) {
    IVideoFileRenderer r = renderer;
    if (r == null) return;
    renderer = null;
    videoTrack.removeSink(r);
    r.release();
    videoFileRendererFactory.onStop(outputFile, resolver, isPremium, isSDCard);
  }
}
