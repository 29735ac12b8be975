// Stand-in for the WebRTC engine's factory (org.webrtc; the engine's natives can't load here): makes sources, tracks, streams and peer connections that use its codec factories.
package org.webrtc;

import android.content.Context;

/**
 * Builds peer connection factories through a builder that holds the codec factories, and refuses
 * to build until initialize has run; in this stub initialize only sets that flag, while WebRTC
 * also loads its native library.
 */
public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) { this.applicationContext = applicationContext; }

    public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

    public static class Builder {
      private final Context applicationContext;

      private Builder(Context applicationContext) { this.applicationContext = applicationContext; }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(applicationContext); }
    }
  }

  public static void initialize(InitializationOptions options) {
    if (options.applicationContext == null) throw new IllegalArgumentException("applicationContext");
    initialized = true;
  }

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    private VideoEncoderFactory encoderFactory = new SoftwareVideoEncoderFactory();
    private VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(null);

    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
      encoderFactory = factory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
      decoderFactory = factory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(encoderFactory, decoderFactory);
    }
  }

  final VideoEncoderFactory encoderFactory;
  final VideoDecoderFactory decoderFactory;

  private PeerConnectionFactory(VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory) {
    this.encoderFactory = encoderFactory;
    this.decoderFactory = decoderFactory;
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(this, config, observer);
  }

  /**
   * The constraints are ignored in this stub, unlike WebRTC, which hands them to the native audio
   * source.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id, source); }

  public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }
}
