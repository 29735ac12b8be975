/*
 * Offers hardware and software encoders as one factory. getSupportedCodecs merges the hardware
 * list ahead of the software one, then narrows or reorders it by manufacturer and Android version;
 * createEncoder pairs a hardware encoder with a software fallback when both exist.
 */
package org.webrtc;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Helper class that combines HW and SW encoders. */
public final class FixedVideoEncoderFactory implements VideoEncoderFactory {
  private final VideoEncoderFactory swFactory = new SoftwareVideoEncoderFactory();
  private final VideoEncoderFactory hwFactory;

  public FixedVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder) {
    this.hwFactory = new FixedHardwareVideoEncoderFactory(eglContext, false, true);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> hwList = Arrays.asList(hwFactory.getSupportedCodecs());
    List<VideoCodecInfo> swList = Arrays.asList(swFactory.getSupportedCodecs());

    // Keeps hardware entries first and drops later entries that are equal under
    // VideoCodecInfo.equals.
    Set<VideoCodecInfo> mergedSet = new LinkedHashSet<>();

    mergedSet.addAll(hwList);
    mergedSet.addAll(swList);

    ArrayList<VideoCodecInfo> codecs = new ArrayList<>(mergedSet);

    String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();

    Log.d("VideoCodec manufacturer", manufacturer);
    Log.d("VideoCodec codecs", codecs.toString());

    // For one manufacturer below API 29, a hardware H264 entry, if any, is removed and the rest
    // returned.
    if (manufacturer.contains("xiaomi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      for (VideoCodecInfo hw : hwList) {
        if (hw.name.equals("H264")) {
          codecs.remove(hw);
          Log.d("VideoCodec", "HARDWARE_H264_FOUND");
          Log.d("VideoCodec", codecs.toString());
          return codecs.toArray(new VideoCodecInfo[0]);
        }
      }
    }

    if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
      return codecs.toArray(new VideoCodecInfo[0]);
    }

    VideoCodecInfo h264 = null;
    // Keeps the last hardware H264 entry if several exist.
    for (VideoCodecInfo codecInfo : hwList) {
      if (codecInfo.name.equals("H264")) {
        h264 = codecInfo;
      }
    }

    Log.wtf("VideoCodec", h264 == null ? "hw_h264_not_found" : "hw_h264found");

    // A hardware VP9 moves to the front of the full list and wins over the H264-only case, e.g. hw
    // [VP8, VP9] gives [VP9, VP8, ...].
    for (VideoCodecInfo hw : hwList) {
      if (hw.name.equals("VP9")) {
        codecs.remove(hw);
        codecs.add(0, hw);
        Log.wtf("VideoCodec", "HARDWARE_VP9_FOUND");
        return codecs.toArray(new VideoCodecInfo[0]);
      }
    }

    // Otherwise, for example with hw [VP8, H264] on a manufacturer other than the excluded one,
    // only H264 is offered.
    if (h264 != null && !Build.MANUFACTURER.equalsIgnoreCase("google")) {
      return new VideoCodecInfo[]{h264};
    }

    return codecs.toArray(new VideoCodecInfo[0]);
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    VideoEncoder softwareEncoder = this.swFactory.createEncoder(info);
    VideoEncoder hardwareEncoder = this.hwFactory.createEncoder(info);

    // VideoEncoderFallback takes the fallback first, so hardware is primary; otherwise the single
    // non-null encoder, or null, is returned.
    if (hardwareEncoder != null && softwareEncoder != null) {
      return new VideoEncoderFallback(softwareEncoder, hardwareEncoder);
    } else {
      return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
    }
  }
}
