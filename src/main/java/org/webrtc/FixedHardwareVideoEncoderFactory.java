/*
 * Offers WebRTC the hardware encoders listed by MediaCodecList. getSupportedCodecs asks
 * findEncoder about each MIMES entry in order and builds codec infos from the hits. createEncoder
 * maps a requested name back to its MIME and repeats the same lookup. Each lookup enumerates the
 * codec list anew and skips decoders and software-only codecs; H264 is advertised with
 * packetization mode 1, plus a high-profile entry when enabled and supported.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advertises the device's hardware encoders for VP8, VP9 and H264 (MediaCodecList) and hands out the one for a
 * codec. Software codecs (Google / Android ones) are skipped; an Intel VP8 encoder only when asked for.
 */
public final class FixedHardwareVideoEncoderFactory implements VideoEncoderFactory {
  /**
   * Pairs of WebRTC codec name and MediaCodec MIME type; their order is the order of
   * getSupportedCodecs' result.
   */
  private static final String[][] MIMES = {
      {"VP8", "video/x-vnd.on2.vp8"}, {"VP9", "video/x-vnd.on2.vp9"}, {"H264", "video/avc"}};

  private final EglBase.Context sharedContext;
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;

  public FixedHardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
    this.sharedContext = sharedContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    for (String[] m : MIMES) {
      MediaCodecInfo codec = findEncoder(m[1]);
      if (codec == null) continue;
      if (m[0].equals("H264")) {
        // High profile is added only when the flag is on and the encoder declares AVCProfileHigh,
        // and it is listed before the baseline entry for the same encoder.
        if (enableH264HighProfile && supportsHighProfile(codec, m[1])) {
          codecs.add(new VideoCodecInfo("H264", h264Params("640c1f")));
        }
        codecs.add(new VideoCodecInfo("H264", h264Params("42e01f")));
      } else {
        codecs.add(new VideoCodecInfo(m[0], new HashMap<>()));
      }
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    for (String[] m : MIMES) {
      // The match is case-insensitive; a name with no entry, or with no hardware encoder for its
      // MIME, falls through to null.
      if (m[0].equalsIgnoreCase(info.name)) {
        MediaCodecInfo codec = findEncoder(m[1]);
        if (codec != null) {
          String name = codec.getName();
          return () -> name;
        }
      }
    }
    return null;
  }

  private MediaCodecInfo findEncoder(String mime) {
    // The first codec in list order that passes the filters and supports the MIME wins.
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!codec.isEncoder() || isSoftware(codec)) continue;
      if (mime.equals("video/x-vnd.on2.vp8") && codec.getName().startsWith("OMX.Intel.") && !enableIntelVp8Encoder) {
        continue;
      }
      for (String type : codec.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mime)) return codec;
      }
    }
    return null;
  }

  private static boolean isSoftware(MediaCodecInfo codec) {
    // From Android Q the platform's own flag decides; before that, names with the platform
    // software-codec prefixes count as software.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return codec.isSoftwareOnly();
    String name = codec.getName();
    return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
  }

  private static boolean supportsHighProfile(MediaCodecInfo codec, String mime) {
    // Only profiles are checked, not levels: any listed AVCProfileHigh entry is enough.
    for (MediaCodecInfo.CodecProfileLevel level : codec.getCapabilitiesForType(mime).profileLevels) {
      if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) return true;
    }
    return false;
  }

  private static Map<String, String> h264Params(String profileLevelId) {
    Map<String, String> params = new HashMap<>();
    // Every H264 entry shares these parameters; only profile-level-id differs between the high and
    // baseline entries.
    params.put("level-asymmetry-allowed", "1");
    params.put("packetization-mode", "1");
    params.put("profile-level-id", profileLevelId);
    return params;
  }
}
