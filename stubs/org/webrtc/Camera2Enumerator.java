// Stand-in for the WebRTC engine's Camera2 enumerator (org.webrtc; the engine's natives can't load here): reads the camera service; capturers come from the subclass.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import java.util.ArrayList;
import java.util.List;

public abstract class Camera2Enumerator implements CameraEnumerator {
  final Context context;
  final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.context = context;
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  @Override public boolean isFrontFacing(String deviceName) {
    return facing(deviceName) == CameraMetadata.LENS_FACING_FRONT;
  }

  @Override public boolean isBackFacing(String deviceName) {
    return facing(deviceName) == CameraMetadata.LENS_FACING_BACK;
  }

  private int facing(String deviceName) {
    try {
      Integer f = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return f == null ? -1 : f;
    } catch (Exception e) {
      Logging.e("Camera2Enumerator", "Camera access exception: " + e);
      return -1;
    }
  }

  /** Ranges given in fps (top below 1000) are scaled by 1000, ranges already in milli-fps by 1. */
  static int getFpsUnitFactor(Range<Integer>[] fpsRanges) {
    // A null array gives 1000 in this stub; WebRTC reads its length straight away and throws
    // NullPointerException.
    if (fpsRanges == null || fpsRanges.length == 0) return 1000;
    return fpsRanges[0].getUpper() < 1000 ? 1000 : 1;
  }

  static List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> convertFramerates(Range<Integer>[] ranges,
      int unitFactor) {
    List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> out = new ArrayList<>();
    // Null ranges give an empty list here, where WebRTC's loop would throw NullPointerException.
    if (ranges != null) {
      for (Range<Integer> r : ranges) {
        out.add(new CameraEnumerationAndroid.CaptureFormat.FramerateRange(r.getLower() * unitFactor, r.getUpper() * unitFactor));
      }
    }
    return out;
  }

  static List<Size> getSupportedSizes(CameraCharacteristics characteristics) {
    List<Size> out = new ArrayList<>();
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes != null) {
      for (android.util.Size s : sizes) out.add(new Size(s.getWidth(), s.getHeight()));
    }
    return out;
  }
}
