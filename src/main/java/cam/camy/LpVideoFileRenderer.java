/*
 * Encodes incoming video frames into a WebM file and, when audio is enabled, PCM audio chunks into
 * a separate Ogg Vorbis file, each on its own handler thread. The first frame fixes the output
 * size and triggers encoder setup. Each frame is then posted to the render thread, drawn through
 * EGL onto the encoder's input surface, and followed by a drain that moves encoded output into the
 * muxer. Audio chunks are posted to the audio thread, converted to 16-bit samples and appended to
 * the Ogg stream. release queues teardown on both threads and closes the muxer one second after
 * the encoder teardown is queued.
 */
package cam.camy;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.valsaza.webrtc.ExceptionHandler;
import com.valsaza.webrtc.FlutterWebRTCPlugin;
import com.valsaza.webrtc.record.IVideoFileRenderer;
import com.github.axet.vorbisjni.Vorbis;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Records video frames as VP8 into a WebM file and, optionally, audio samples as Vorbis into an Ogg file.
 */
public class LpVideoFileRenderer implements IVideoFileRenderer {

  /**
   * -1 means no frame has arrived yet. onFrame replaces both values with the first frame's rotated
   * size, and every later frame is drawn at that size.
   */
  public int outputFileWidth = -1;
  public int outputFileHeight = -1;

  /**
   * EGL setup, drawing, draining and teardown run as tasks on this thread's looper, in the order
   * they were posted.
   */
  public final HandlerThread renderThread;
  public final Handler renderThreadHandler;
  // thread for audio compression
  public final HandlerThread audioThread;
  /**
   * Null when audio is disabled. onWebRtcAudioRecordSamplesReady posts here only after checking
   * vorbisOut, which is set in the same constructor branch.
   */
  public final Handler audioThreadHandler;
  /**
   * Muxer track index; it stays -1 until the encoder's first output format change adds the track.
   */
  public int trackIndex = -1;

  public MediaMuxer mediaMuxer;

  public MediaCodec encoder;
  /**
   * Reused for every dequeueOutputBuffer call. drainEncoder shifts its presentationTimeUs in place
   * before handing it to the muxer.
   */
  public MediaCodec.BufferInfo bufferInfo;
  /**
   * Indexed by the buffer index that dequeueOutputBuffer returns. It is fetched again when the
   * encoder reports that its output buffers changed.
   */
  public ByteBuffer[] encoderOutputBuffers;
  public EglBase eglBase;
  /**
   * Passed to EglBase.create, so the recording EGL context shares this context.
   */
  public EglBase.Context sharedContext;


  public VideoFrameDrawer frameDrawer;
  public GlRectDrawer drawer;
  public Surface surface;
  /**
   * Cleared by release, or when the encoder emits an end-of-stream buffer. While it is false,
   * audio chunks are no longer posted.
   */
  public boolean isRunning = true;
  /**
   * Stays false until the first drainEncoder call starts the codec, which by then has its input
   * surface.
   */
  public boolean encoderStarted = false;
  /**
   * Set once on the render thread after addTrack and start. release checks it before calling stop,
   * since MediaMuxer.stop throws on a muxer that never started.
   */
  public volatile boolean muxerStarted = false;
  /**
   * 0 means no origin has been recorded yet. Otherwise it holds the first nonzero presentation
   * time, which is subtracted from every later one.
   */
  public long videoFrameStart = 0;

  public Vorbis vorbisEncoder;
  /**
   * Starts at 512 samples and grows to the largest audio chunk seen.
   */
  public short[] dataShort = new short[512];
  /**
   * Non-null only when audio is enabled; it also serves as the check in
   * onWebRtcAudioRecordSamplesReady.
   */
  public FileOutputStream vorbisOut;

  /**
   * Both output names come from outputFile by replacing every "mp4" in it; for example, clip.mp4
   * gives clip.ogg for audio and clip.webm for video. The muxer is created here, but its track is
   * added only once the encoder reports its format.
   */
  public LpVideoFileRenderer(String outputFile, EglBase.Context sharedContext, boolean audioEnabled, int rotationDegrees) throws IOException {
    renderThread = new HandlerThread("LPVFRRenderThread");
    renderThread.start();
    renderThreadHandler = new Handler(renderThread.getLooper());
    if (audioEnabled) {
      String vorbisOutFile = outputFile.replaceAll("mp4", "ogg");
      vorbisOut = new FileOutputStream(vorbisOutFile);
      audioThread = new HandlerThread("LPVFRAudioThread");
      audioThread.start();
      audioThreadHandler = new Handler(audioThread.getLooper());
    } else {
      audioThread = null;
      audioThreadHandler = null;
    }
    bufferInfo = new MediaCodec.BufferInfo();
    this.sharedContext = sharedContext;
    outputFile = outputFile.replaceAll("mp4", "webm");
    mediaMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM);
    // Reduces the rotation to within one turn; for example, 450 becomes 90.
    mediaMuxer.setOrientationHint(rotationDegrees % 360);
  }

  /**
   * Configures a VP8 encoder that reads from a surface, at 2.5 Mbit/s and 30 fps, with a key frame
   * every 5 seconds. The input surface and EGL setup are posted to the render thread because the
   * EGL context is made current there, where drawing happens. The codec itself is started later by
   * drainEncoder.
   */
  private void initVideoEncoder() {
    MediaFormat format = MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", outputFileWidth, outputFileHeight);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 2500000);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
    try {
      encoder = MediaCodec.createEncoderByType("video/x-vnd.on2.vp8");
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

      // createInputSurface is valid only between configure and start. This task runs before the
      // first frame task because both go through the same looper in posting order.
      renderThreadHandler.post(() -> {
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);
        surface = encoder.createInputSurface();
        eglBase.createSurface(surface);
        eglBase.makeCurrent();

        drawer = new GlRectDrawer();
      });

    } catch (Exception e) {
      // On failure the encoder is released and set to null, which makes onFrame drop every later
      // frame. The error goes to the plugin's handler when one is set.
      if (encoder != null) {
        encoder.release();
        encoder = null;
      }
      ExceptionHandler exceptionHandler = FlutterWebRTCPlugin.exceptionHandler ;
      if (exceptionHandler != null) {
        exceptionHandler.handleException(e);
      }
      Log.wtf("LPVFR", e);
    }
  }

  /**
   * The frame is retained because the render thread uses it later. Every path releases it again,
   * either in the drop branch here or after drawing.
   */
  @Override
  public void onFrame(VideoFrame frame) {
    frame.retain();
    if (outputFileWidth == -1) {
      outputFileWidth = frame.getRotatedWidth() ;
      outputFileHeight = frame.getRotatedHeight();
      // Runs only for the first frame, on whichever thread delivers it.
      initVideoEncoder();
    }
    // Without an encoder (its setup failed and was reported) the frame is dropped.
    if (encoder == null) {
      frame.release();
      return;
    }
    renderThreadHandler.post(() -> renderFrameOnRenderThread(frame));
  }

  /**
   * Draws one frame onto the encoder's input surface, then collects encoded output. drainEncoder
   * runs before swapBuffers, so each call drains output from frames submitted by earlier swaps; on
   * the very first call it only starts the encoder. The EGL block repeats the setup from
   * initVideoEncoder in case eglBase is still null here.
   */
  private void renderFrameOnRenderThread(VideoFrame frame) {
    if (frameDrawer == null) {
      frameDrawer = new VideoFrameDrawer();
    }
    try {
      if (eglBase == null) {
      eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);
      surface = encoder.createInputSurface();
      eglBase.createSurface(surface);
      eglBase.makeCurrent();
      }
    } catch (Exception e) {
      Log.wtf("LPVFR", e.getMessage());
    }
    if (drawer == null) {
      drawer = new GlRectDrawer();
    }
    // Draws into a viewport at the size fixed by the first frame, so a frame of another size is
    // drawn to fill that viewport.
    frameDrawer.drawFrame(frame, drawer, null, 0, 0, outputFileWidth, outputFileHeight);
    // Balances the retain in onFrame once the frame has been drawn.
    frame.release();
    drainEncoder();
    eglBase.swapBuffers();
  }

  /**
   * Tears down in three queued steps. The audio thread closes the Vorbis encoder and the Ogg file,
   * then quits. The render thread stops and releases the encoder and GL objects, and one second
   * later it stops the muxer and quits. Frame tasks already queued on the render thread run before
   * the teardown task.
   */
  @Override
  public void release() {
    // Stops new audio chunks from being posted.
    isRunning = false;
    if (audioThreadHandler != null) {
      audioThreadHandler.post(() -> {
        try {
          if (vorbisEncoder != null) {
            vorbisEncoder.close();
          }
          if (vorbisOut != null) {
            vorbisOut.close();
          }
        } catch (Exception e) {
        } finally {
          // In finally, so the audio thread quits even when closing fails.
          audioThread.quit();
        }
      });
    }
    renderThreadHandler.post(() -> {
      try {
        if (encoder != null) {
          encoder.stop();
          encoder.release();
        }
        if (drawer != null) {
          drawer.release();
        }
        if (frameDrawer != null) {
          frameDrawer.release();
        }
        if (eglBase != null) {
          eglBase.release();
        }
        if (surface != null) {
          surface.release();
        }
      } catch (Exception e) {
      }
    });
    // Queued with a one-second delay, so it runs after the task above has stopped the encoder.
    renderThreadHandler.postDelayed(() -> {
      try {
        if (mediaMuxer != null) {
          if (muxerStarted) {
            mediaMuxer.stop();
          }
          mediaMuxer.release();
        }
      } catch (Exception e) {
      } finally {
        // Quits only after the muxer is finished, since this is the last task that needs the
        // thread.
        renderThread.quit();
      }
    }, 1000);
  }


  /**
   * Moves every ready encoded buffer into the muxer, waiting up to 10 ms for each dequeue. The
   * first call only starts the codec and fetches its output buffers. Later calls loop until no
   * output is ready, an end-of-stream buffer appears, or an error ends the loop.
   */
  private void drainEncoder() {
    if (!encoderStarted) {
      encoder.start();
      encoderOutputBuffers = encoder.getOutputBuffers();
      encoderStarted = true;
      return;
    }
    while (true) {
      // If dequeueOutputBuffer throws, the value stays -1, which equals INFO_TRY_AGAIN_LATER, so
      // the loop ends as if no output were ready.
      int encoderStatus = -1;
      try {
        // The timeout is in microseconds, so 10000 means 10 ms.
        encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
      } catch (Exception ex) {
        Log.e("crash", "encoderStatus error");
      }
      if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // no output available yet
        break;
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // not expected for an encoder
        encoderOutputBuffers = encoder.getOutputBuffers();
        Log.e("LPVFR", "encoder output buffers changed");
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // the muxer track is added on the first format change only
        MediaFormat newFormat = encoder.getOutputFormat();
        Log.e("LPVFR", "encoder output format changed: " + newFormat);

        // The muxer needs its track added before start, and each of these is allowed only once, so
        // later format changes are only logged.
        if (!muxerStarted) {
          trackIndex = mediaMuxer.addTrack(newFormat);
          mediaMuxer.start();
          muxerStarted = true;
        }
      } else if (encoderStatus < 0) {
        Log.e("LPVFR", "unexpected result fr om encoder.dequeueOutputBuffer: " + encoderStatus);
        // let's ignore it
      } else {
        try {
          ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
          if (encodedData == null) {
            Log.e("LPVFR", "encoderOutputBuffer " + encoderStatus + " was null");
            break;
          } else {
            // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
            encodedData.position(bufferInfo.offset);
            // Setting the limit after the position makes the buffer expose exactly bufferInfo.size
            // bytes starting at the offset.
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            // timestamps are made relative to the first nonzero one
            if (videoFrameStart == 0 && bufferInfo.presentationTimeUs != 0) {
              videoFrameStart = bufferInfo.presentationTimeUs;
            }
            // If the first nonzero time is 5,000,000 µs, that buffer is written at 0, and a buffer
            // at 5,033,333 µs is written at 33,333.
            bufferInfo.presentationTimeUs -= videoFrameStart;
            // Buffers that arrive before the track exists are released without being written.
            if (muxerStarted) {
              mediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
            }
            // Once an end-of-stream buffer is seen, isRunning stays false, which also stops audio
            // posting.
            isRunning = isRunning && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
            // Returns the buffer to the codec after the muxer has read it; false means nothing is
            // rendered to a surface.
            encoder.releaseOutputBuffer(encoderStatus, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              break;
            }
          }
        } catch (Exception e) {
          Log.wtf("LPVFR", e);
          break;
        }
      }
    }
  }

  /**
   * Posts each chunk to the audio thread, so Vorbis encoding and file writes happen there in
   * arrival order. Chunks that arrive after release or after end of stream are dropped.
   */
  @Override
  public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
    if (isRunning && vorbisOut != null) {
      audioThreadHandler.post(() -> encodeWithVorbis(audioSamples));
    }
  }

  /**
   * Encodes one chunk of little-endian 16-bit PCM and appends the Vorbis output to the Ogg file.
   * The encoder is opened lazily with the first chunk's channel count and sample rate, and every
   * later chunk is encoded with those settings.
   */
  public final void encodeWithVorbis(JavaAudioDeviceModule.AudioSamples audioSamples) {
    if (vorbisEncoder == null) {
      vorbisEncoder = new Vorbis();
      int quality = 4;
      vorbisEncoder.open(audioSamples.getChannelCount(), audioSamples.getSampleRate(), quality);
    }
    byte[] data = audioSamples.getData();
    // The array only grows. For example, a 1920-byte chunk needs 960 samples, so the 512-entry
    // array is replaced, while a smaller later chunk reuses it. An odd trailing byte is dropped by
    // the division.
    if (dataShort.length < data.length / 2) {
      dataShort = new short[data.length / 2];
    }
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dataShort, 0, data.length / 2);
    // Only the first data.length / 2 entries are passed, so leftover samples from a larger earlier
    // chunk are not encoded.
    byte[] buffer = vorbisEncoder.encode(dataShort, 0, data.length / 2);
    try {
      vorbisOut.write(buffer);
    } catch (IOException e) {
      // A failed write loses that chunk's encoded data, and encoding continues with the next
      // chunk.
      e.printStackTrace();
    }
  }
}
