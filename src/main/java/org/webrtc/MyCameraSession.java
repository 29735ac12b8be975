/*
 * Runs one Camera1 capture for WebRTC. create opens the camera, applies preview size, fps range,
 * NV21 format and continuous focus, and queues three callback buffers in byte mode. It then
 * reports the session or a failure to the callback. The constructor starts an orientation listener
 * and the preview, and each frame goes to events.onFrameCaptured tagged with the listener's
 * current orientation. In byte mode a buffer returns to the camera only after WebRTC releases its
 * frame, posted to the handler of the thread that built the session; stop sets the flag every
 * callback checks before touching the camera.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Camera1 capture session. NV21 frames (or texture frames with captureToTexture) are rotated by the
 * accelerometer's orientation (CameraOrientationListener); byte frames first go through the static frameProcessor
 * when one is set.
 */
@SuppressWarnings("deprecation")
public final class MyCameraSession implements CameraSession {
    private static final String TAG = "MyCameraSession";
    /**
     * Byte frames are only delivered into buffers queued with addCallbackBuffer, so at most this
     * many frames are in flight and Camera1 drops further frames until one is returned.
     */
    private static final int NUMBER_OF_CAPTURE_BUFFERS = 3;
    /**
     * Records the time from create to the first frame in milliseconds, bucketed from 1 to 10000
     * over 50 buckets.
     */
    private static final Histogram startTimeMsHistogram =
            Histogram.createCounts("WebRTC.Android.Camera1.StartTimeMs", 1, 10000, 50);

    /** Set by the application (night mode); sees every byte frame before it is sent. */
    public static FrameProcessor frameProcessor = null;

    private final Handler cameraThreadHandler;
    private final Events events;
    private final boolean captureToTexture;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final int cameraId;
    private final Camera camera;
    private final Camera.CameraInfo info;
    private final CameraEnumerationAndroid.CaptureFormat captureFormat;
    private final long constructionTimeNs;
    private final CameraOrientationListener orientationListener;
    /**
     * Set once by stop; frame, buffer-return and torch callbacks check it so nothing touches the
     * released camera.
     */
    private boolean stopped;
    private boolean firstFrameReported;

    public static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
                              Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, int cameraId,
                              int width, int height, int framerate) {
        // Taken before opening, so the first-frame sample includes camera open and configuration
        // time.
        long constructionTimeNs = System.nanoTime();
        events.onCameraOpening();
        Camera camera;
        try {
            // Camera.open throws when the camera is busy or unavailable; that becomes an ERROR
            // failure carrying the exception message.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            callback.onFailure(FailureType.ERROR, e.getMessage());
            return;
        }
        if (camera == null) {
            callback.onFailure(FailureType.ERROR, "Camera.open returned null for camera id = " + cameraId);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        CameraEnumerationAndroid.CaptureFormat format;
        try {
            camera.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
            Camera.Parameters parameters = camera.getParameters();
            format = findCaptureFormat(parameters, width, height, framerate);
            // The fps range is applied only when the camera lists ranges; otherwise the fallback
            // range from findCaptureFormat stays unset on the camera.
            if (parameters.getSupportedPreviewFpsRange() != null && !parameters.getSupportedPreviewFpsRange().isEmpty()) {
                parameters.setPreviewFpsRange(format.framerate.min, format.framerate.max);
            }
            parameters.setPreviewSize(format.width, format.height);
            // In texture mode the preview format stays at the camera default, since frames arrive
            // through the SurfaceTexture.
            if (!captureToTexture) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // All settings go in one setParameters call; a rejected combination throws
            // RuntimeException, which releases the camera and reports the failure.
            camera.setParameters(parameters);
        } catch (IOException | RuntimeException e) {
            camera.release();
            callback.onFailure(FailureType.ERROR, e.getMessage());
            return;
        }
        if (!captureToTexture) {
            // NV21 has 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes
            // per buffer.
            int frameSize = format.width * format.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < NUMBER_OF_CAPTURE_BUFFERS; ++i) {
                camera.addCallbackBuffer(new byte[frameSize]);
            }
        }
        // The constructor starts the preview, so it is already running when onDone is called.
        MyCameraSession session = new MyCameraSession(events, captureToTexture, applicationContext,
                surfaceTextureHelper, cameraId, camera, info, format, constructionTimeNs);
        callback.onDone(session);
    }

    /** The preview size nearest the asked one and the fps range chosen for the asked rate. */
    private static CameraEnumerationAndroid.CaptureFormat findCaptureFormat(Camera.Parameters parameters, int width,
                                                                            int height, int framerate) {
        List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> ranges = new ArrayList<>();
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null) {
            for (int[] r : fpsRanges) {
                ranges.add(new CameraEnumerationAndroid.CaptureFormat.FramerateRange(
                        r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
            }
        }
        // Without listed ranges the asked rate becomes a fixed range in the camera's fps*1000
        // units, so 30 becomes 30000..30000; otherwise the closest supported range is chosen.
        CameraEnumerationAndroid.CaptureFormat.FramerateRange range = ranges.isEmpty()
                ? new CameraEnumerationAndroid.CaptureFormat.FramerateRange(framerate * 1000, framerate * 1000)
                : CameraEnumerationAndroid.getClosestSupportedFramerateRange(ranges, framerate);
        // Falls back to the asked size when the camera lists no preview sizes.
        Size best = new Size(width, height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size s : sizes) {
                // Distance is the sum of the width and height differences, and ties keep the
                // earlier size; asking 1280x720 with 1280x960 (240) and 1024x768 (304) listed
                // picks 1280x960.
                int diff = Math.abs(s.width - width) + Math.abs(s.height - height);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = new Size(s.width, s.height);
                }
            }
        }
        return new CameraEnumerationAndroid.CaptureFormat(best.width, best.height, range);
    }

    private MyCameraSession(Events events, boolean captureToTexture, Context applicationContext,
                            SurfaceTextureHelper surfaceTextureHelper, int cameraId, Camera camera,
                            Camera.CameraInfo info, CameraEnumerationAndroid.CaptureFormat captureFormat,
                            long constructionTimeNs) {
        Logging.d(TAG, "Create new camera1 session on camera " + cameraId);
        // Bound to the constructing thread's looper; buffer returns and torch changes are posted
        // here, so they run on that thread.
        this.cameraThreadHandler = new Handler();
        this.events = events;
        this.captureToTexture = captureToTexture;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.cameraId = cameraId;
        this.camera = camera;
        this.info = info;
        this.captureFormat = captureFormat;
        this.constructionTimeNs = constructionTimeNs;
        // Sizes the SurfaceTexture to the chosen preview, so texture frames match captureFormat.
        surfaceTextureHelper.setTextureSize(captureFormat.width, captureFormat.height);
        orientationListener = new CameraOrientationListener(camera, cameraId, applicationContext, info);
        orientationListener.start();
        if (captureToTexture) {
            // Only one frame path is wired, matching whether create set NV21 format and queued
            // buffers.
            listenForTextureFrames();
        } else {
            listenForBytebufferFrames();
        }
        // Started last, so no frame arrives before the orientation listener and frame callback are
        // in place.
        camera.startPreview();
    }

    private void reportFirstFrame() {
        // Only the first delivered frame of a session is recorded.
        if (!firstFrameReported) {
            firstFrameReported = true;
            startTimeMsHistogram.addSample(
                    (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - constructionTimeNs));
        }
    }

    private void listenForTextureFrames() {
        surfaceTextureHelper.startListening(frame -> {
            if (stopped) {
                return;
            }
            reportFirstFrame();
            // Front cameras are mirrored through the texture transform with no added rotation;
            // rotation is carried by the VideoFrame's orientation value instead.
            boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            VideoFrame rotated = new VideoFrame(CameraSession.createTextureBufferWithModifiedTransformMatrix(
                    (TextureBufferImpl) frame.getBuffer(), mirror, 0), orientationListener.getCurrentOrientation(),
                    frame.getTimestampNs());
            events.onFrameCaptured(this, rotated);
            // Releases this method's reference once events has handled the frame.
            rotated.release();
        });
    }

    private void listenForBytebufferFrames() {
        camera.setPreviewCallbackWithBuffer((data, callbackCamera) -> {
            // Null data or a stopped session ends the callback without requeueing the buffer.
            if (stopped || data == null) {
                return;
            }
            // A full NV21 frame is width*height luma bytes plus half as much chroma, so 640x480
            // needs 460800; shorter data is logged and dropped.
            int expected = captureFormat.width * captureFormat.height * 3 / 2;
            if (data.length < expected) {
                Logging.e(TAG, "Frame of " + data.length + " bytes, expected " + expected);
                return;
            }
            reportFirstFrame();
            int rotation = orientationListener.getCurrentOrientation();
            // Read once into a local, so a change of the static field between the null check and
            // the call cannot swap or clear the processor.
            FrameProcessor processor = frameProcessor;
            if (processor != null) {
                // The processor edits data in place before it is wrapped, so the frame WebRTC
                // receives already carries its changes.
                processor.processFrame(data, rotation);
            }
            // The timestamp is elapsed realtime at millisecond precision, converted to
            // nanoseconds.
            long timestampNs = TimeUnit.MILLISECONDS.toNanos(android.os.SystemClock.elapsedRealtime());
            // The release callback runs when the buffer's last reference is dropped; it posts the
            // requeue to the session thread and skips it once stopped, because the camera is
            // released then.
            NV21Buffer buffer = new NV21Buffer(data, captureFormat.width, captureFormat.height,
                    () -> cameraThreadHandler.post(() -> {
                        if (!stopped) {
                            camera.addCallbackBuffer(data);
                        }
                    }));
            VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
            events.onFrameCaptured(this, frame);
            frame.release();
        });
    }

    /** Torch on or off through the flash mode; a camera without a torch keeps its mode. */
    public void setTorch(boolean enabled) {
        // Posted so the parameter change runs on the session thread after work already queued
        // there, and not at all once stopped.
        cameraThreadHandler.post(() -> {
            if (stopped) {
                return;
            }
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // A failure is only logged; the caller gets no result either way.
                Logging.e(TAG, "Torch " + enabled + " failed: " + e);
            }
        });
    }

    @Override
    public void stop() {
        Logging.d(TAG, "Stop camera1 session on camera " + cameraId);
        // A second stop returns here, so the camera is released and onCameraClosed fires only
        // once.
        if (stopped) {
            return;
        }
        stopped = true;
        orientationListener.stop();
        surfaceTextureHelper.stopListening();
        // The preview is stopped and the buffer callback cleared before release, so no more frames
        // reach the session.
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
        camera.release();
        events.onCameraClosed(this);
    }
}
