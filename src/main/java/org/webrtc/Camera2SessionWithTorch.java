/*
 * Runs one Camera2 capture session that streams camera frames to WebRTC consumers, with torch
 * control, digital zoom and an optional night path that brightens frames on the CPU. Control flows
 * from create through the constructor and start, which load the camera characteristics and pick a
 * capture format, to openCamera. From there CameraStateCallback.onOpened builds the output Surface
 * and asks for a capture session, and CaptureSessionCallback.onConfigured submits the repeating
 * request, starts frame delivery and reports success. Every step runs on the thread whose Looper
 * backs cameraThreadHandler, which checkIsOnCameraThread enforces. One shared request builder
 * carries every setting, so later torch and zoom changes resubmit it together with everything set
 * before.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Instances are built only through create, and the constructor starts the camera at once, so a
 * session exists only while it is opening, running or being torn down.
 */
public final class Camera2SessionWithTorch implements CameraSession {
    private static final String TAG = "Camera2Session";
    /**
     * Records the time from construction to the first delivered frame, in milliseconds.
     */
    private static final Histogram camera2StartTimeMsHistogram =
            Histogram.createCounts("WebRTC.Android.Camera2.StartTimeMs", 1, 10000, 50);
    /**
     * Records how long stopInternal takes when stop tears the session down, in milliseconds.
     */
    private static final Histogram camera2StopTimeMsHistogram =
            Histogram.createCounts("WebRTC.Android.Camera2.StopTimeMs", 1, 10000, 50);
    /**
     * One bucket per common resolution; the chosen capture size is reported here once per session.
     */
    private static final Histogram camera2ResolutionHistogram = Histogram.createEnumeration(
            "WebRTC.Android.Camera2.Resolution", CameraEnumerationAndroid.COMMON_RESOLUTIONS.size());
    /**
     * Bound to the Looper of the thread that called create; all camera callbacks are delivered on
     * it, and every thread check compares against its thread.
     */
    private final Handler cameraThreadHandler;
    private final CreateSessionCallback callback;
    private final Events events;
    private final Context applicationContext;
    private final CameraManager cameraManager;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final String cameraId;
    private final int width;
    private final int height;
    private final int framerate;
    /**
     * RUNNING from construction; set to STOPPED by stop, reportError and onDisconnected, after
     * which captured frames are dropped.
     */
    private Camera2SessionWithTorch.SessionState state;
    /**
     * Stays null until onConfigured, so a null value marks a failure during startup rather than
     * while running.
     */
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private int cameraOrientation;
    private boolean isCameraFrontFacing;
    /**
     * Scaling factor derived from the advertised fps ranges; onConfigured divides the chosen range
     * by it before putting it into the request.
     */
    private int fpsUnitFactor;
    private CameraEnumerationAndroid.CaptureFormat captureFormat;
    private Surface surface;
    private boolean firstFrameReported;
    private final long constructionTimeNs;
    /**
     * Static, so the flag is shared by every session in the process; stopInternal resets it to
     * false.
     */
    public static boolean nightModeEnabled = false;
    /**
     * Static processor used by the night path when set; when null, the built-in
     * brighten-and-transform path runs instead.
     */
    public static Camera2FrameProcessor frameProcessor = null;
    /**
     * Once created, getFrameOrientation takes the rotation from it instead of computing one from
     * the sensor and device orientation.
     */
    private Camera2OrientationListener cameraOrientationListener;
    /**
     * Created in onConfigured and reused by setTorch, setZoom and the orientation listener, so
     * each change keeps every earlier setting on the rebuilt request.
     */
    private CaptureRequest.Builder globalCaptureRequestBuilder;
    private CameraCharacteristics cameraCharacteristics;

    // Static factory method to create an instance of Camera2SessionWithTorch
    public static void create(CreateSessionCallback callback, Events events, Context applicationContext,
            CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper, String cameraId,
            int width, int height, int framerate) {
        // The new object is not returned; the caller receives it through callback.onDone or learns
        // of failure through callback.onFailure.
        new Camera2SessionWithTorch(callback, events, applicationContext, cameraManager, surfaceTextureHelper, cameraId, width, height, framerate);
    }

    // Constructor for Camera2SessionWithTorch
    private Camera2SessionWithTorch(CreateSessionCallback callback, Events events, Context applicationContext,
            CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper,
            String cameraId, int width, int height, int framerate) {
        // Set before start so that an early reportError sees a running session with no capture
        // session and treats it as a start failure.
        this.state = SessionState.RUNNING;
        Logging.d(TAG, "Create new camera2 session on camera " + cameraId);
        this.constructionTimeNs = System.nanoTime();
        // new Handler() binds to the current thread's Looper, so create must run on a Looper
        // thread that then becomes the camera thread.
        this.cameraThreadHandler = new Handler();
        this.callback = callback;
        this.events = events;
        this.applicationContext = applicationContext;
        this.cameraManager = cameraManager;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.start();
    }

    // Starts the camera session
    private void start() {
        // Passes whenever the constructor runs on the thread that created the handler, because
        // both refer to the same thread.
        this.checkIsOnCameraThread();
        Logging.d(TAG, "start");

        try {
            this.cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
        } catch (Exception e) {
            // reportError marks the session stopped and calls callback.onFailure, because no
            // capture session exists yet.
            this.reportError("getCameraCharacteristics(): " + e.getMessage());
            return;
        }

        // Sensor orientation and lens facing are read once here and reused by every frame
        // transform and orientation calculation.
        this.cameraOrientation = this.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        this.isCameraFrontFacing = this.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT;
        this.findCaptureFormat();
        if (this.captureFormat == null) {
            // findCaptureFormat has reported the error already.
            return;
        }
        this.openCamera();
    }

    // Finds a capture format supported by the camera
    private void findCaptureFormat() {
        // Sets captureFormat on success; on failure it stays null and reportError has already
        // notified the caller, which start relies on.
        this.checkIsOnCameraThread();
        Range<Integer>[] fpsRanges = this.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        this.fpsUnitFactor = Camera2Enumerator.getFpsUnitFactor(fpsRanges);
        List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges = Camera2Enumerator.convertFramerates(fpsRanges, this.fpsUnitFactor);
        List<Size> sizes = Camera2Enumerator.getSupportedSizes(this.cameraCharacteristics);
        Logging.d(TAG, "Available preview sizes: " + sizes);
        Logging.d(TAG, "Available fps ranges: " + framerateRanges);
        // Both lists must be non-empty; otherwise no format can be built and startup fails through
        // reportError.
        if (!framerateRanges.isEmpty() && !sizes.isEmpty()) {
             CameraEnumerationAndroid.CaptureFormat.FramerateRange bestFramerateRange = CameraEnumerationAndroid.getClosestSupportedFramerateRange(framerateRanges, this.framerate);

             Size bestSize;

             // An exact match of the requested size is preferred; contains compares with Size
             // equality, so only a size with identical width and height counts.
             if (sizes.contains(new Size(width, height))) {
                // use Size if it is already supported
                bestSize = new Size(width, height);
             } else {
                // try to find the closest supported size
                bestSize = findClosestPictureSize(sizes, this.width, this.height);
             }

            CameraEnumerationAndroid.reportCameraResolution(camera2ResolutionHistogram, bestSize);
            this.captureFormat = new CameraEnumerationAndroid.CaptureFormat(bestSize.width, bestSize.height, bestFramerateRange);
            Logging.d(TAG, "Using capture format: " + this.captureFormat);
        } else {
            this.reportError("No supported capture formats.");
        }
    }

     /**
      * Picks a size by its short side, then its long side. A short side replaces the best when it
      * is smaller than the best but still at least targetHeight, or larger but at most
      * targetHeight. At an equal short side, a long side wins when it is larger but within the
      * target's long side, or smaller but still covering it. Example with target 1000x700 and
      * sizes 1920x1080, 1280x720, 640x480: 1280x720 replaces 1920x1080 because 720 is below 1080
      * and at least 700, and 640x480 is rejected because 480 is below 700.
      */
     private static Size findClosestPictureSize(List<Size> sizes, int targetWidth, int targetHeight) {
            // The first entry seeds the search, and comparing it with itself in the loop changes
            // nothing; the caller guarantees the list is non-empty.
            Size bestSize = sizes.get(0);
            int bestDimension = Math.min(bestSize.width, bestSize.height);  

            Size targetTransmissionSize = new Size(targetWidth, targetHeight);

            Log.wtf(TAG, "Required cps: " + targetTransmissionSize.width + "x" + targetTransmissionSize.height);

            for (Size size : sizes) {
                Log.wtf(TAG, size.width + "x" + size.height + " ccf");
                int dimension = Math.min(size.width, size.height);
                if (dimension == bestDimension) {
                    int currentMax = Math.max(size.width, size.height);
                    if ((currentMax > Math.max(bestSize.height, bestSize.width) && currentMax <= Math.max(targetTransmissionSize.height, targetTransmissionSize.width)) ||
                        (currentMax < Math.max(bestSize.height, bestSize.width) && currentMax >= Math.max(targetTransmissionSize.height, targetTransmissionSize.width))) {
                        bestSize = size;
                    }
                } else if ((dimension < bestDimension && dimension >= targetTransmissionSize.height) || (dimension > bestDimension && dimension <= targetTransmissionSize.height)) {
                    bestSize = size;
                    bestDimension = dimension;
                }
            }

            Log.wtf(TAG, "result cps: " + bestSize.width + "x" + bestSize.height);

            return bestSize;
        }

    // Opens the camera
    private void openCamera() {
        this.checkIsOnCameraThread();
        Logging.d(TAG, "Opening camera " + this.cameraId);
        // Consumers are told about opening before the asynchronous open, whose result arrives in
        // CameraStateCallback.
        this.events.onCameraOpening();

        try {
            // Success or failure arrives on cameraThreadHandler through onOpened, onError or
            // onDisconnected; only an exception thrown synchronously is handled here.
            this.cameraManager.openCamera(this.cameraId, new Camera2SessionWithTorch.CameraStateCallback(), this.cameraThreadHandler);
        } catch (CameraAccessException e) {
            this.reportError("Failed to open camera: " + e);
        }

    }

    // Stops the camera session
    public void stop() {
        Logging.d(TAG, "Stop camera2 session on camera " + this.cameraId);
        this.cameraOrientationListener.stop();
        this.checkIsOnCameraThread();
        // The state guard makes a second stop skip teardown and leaves the stop-time histogram
        // with one sample per session.
        if (this.state != SessionState.STOPPED) {
            long stopStartTime = System.nanoTime();
            this.state = SessionState.STOPPED;
            this.stopInternal();
            // Measures only the synchronous teardown in stopInternal, not the later onClosed
            // callback.
            int stopTimeMs = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stopStartTime);
            camera2StopTimeMsHistogram.addSample(stopTimeMs);
        }

    }

    // Internal method to stop the camera session
    private void stopInternal() {
        Logging.d(TAG, "Stop internal");
        this.checkIsOnCameraThread();
        // Clearing the static flag turns night mode off for all sessions, not just this one.
        nightModeEnabled = false;
        // Frame delivery is stopped first so no frame arrives while the session, surface and
        // device are being released.
        this.surfaceTextureHelper.stopListening();
        if (this.captureSession != null) {
            // Each resource is nulled after release, so repeated calls from stop, reportError and
            // onDisconnected do not release anything twice.
            this.captureSession.close();
            this.captureSession = null;
        }

        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        if (this.cameraDevice != null) {
            this.cameraDevice.close();
            this.cameraDevice = null;
        }

        Logging.d(TAG, "Stop done");
    }

    // Reports an error
    private void reportError(String error) {
        this.checkIsOnCameraThread();
        Logging.e(TAG, "Error: " + error);
        // Computed before the state changes. A failure before onConfigured on a running session
        // goes to callback.onFailure, and any later one goes to events.onCameraError.
        boolean startFailure = this.captureSession == null && this.state != SessionState.STOPPED;
        this.state = SessionState.STOPPED;
        this.stopInternal();
        if (startFailure) {
            this.callback.onFailure(FailureType.ERROR, error);
        } else {
            this.events.onCameraError(this, error);
        }

    }

    // Calculates frame orientation
    private int getFrameOrientation() {
        // Once the capture session is configured, the listener's current orientation is used.
        // Before then, the orientation comes from the sensor and the device rotation.
        if (null != cameraOrientationListener) {
            return cameraOrientationListener.getCurrentOrientation();
        } else {
            int rotation = CameraSession.getDeviceOrientation(this.applicationContext);
            if (!this.isCameraFrontFacing) {
                // For a back camera the device rotation is inverted. Example: sensor 90 and device
                // 90 give (90 + 270) % 360 = 0 for a back camera and (90 + 90) % 360 = 180 for a
                // front camera.
                rotation = 360 - rotation;
            }

            return (this.cameraOrientation + rotation) % 360;
        }
    }

    // Checks if the current thread is the camera thread
    private void checkIsOnCameraThread() {
        // Compares against the handler's Looper thread, so any call from another thread throws
        // IllegalStateException instead of touching camera state.
        if (Thread.currentThread() != this.cameraThreadHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Switches the flash between torch and off by changing the shared builder and resubmitting it
     * as the repeating request, which keeps zoom, focus and fps settings.
     */
    public void setTorch(boolean enable) {
    // Does nothing until onConfigured has stored both the device and the capture session, and
    // again after stopInternal has cleared them.
    if (cameraDevice == null || captureSession == null) {
        return;
    }

    try {
        globalCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // The new repeating request replaces the previous one in the session.
        captureSession.setRepeatingRequest(globalCaptureRequestBuilder.build(), new CameraCaptureCallback(), cameraThreadHandler);
    } catch (CameraAccessException e) {
        Log.wtf("C2SWT", e);
    }

}

    /**
     * Returns 1.0 while the characteristics are not loaded or when the camera does not report a
     * maximum digital zoom.
     */
    public float getMaxZoom() {
        if (cameraCharacteristics == null) {
            return 1.0f;
        }
    
        Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Log.d("CameraCheck", "maxZoom: " + maxZoom);
        
        return (maxZoom != null) ? maxZoom : 1.0f;
    }

    /**
     * Applies digital zoom as a centred crop of the active sensor array, clamped to between 1.0
     * and getMaxZoom, and resubmits the shared request.
     */
    public void setZoom(float zoomLevel) {
        if (cameraDevice == null || captureSession == null || cameraCharacteristics == null || surface == null) {
            Log.w(TAG, "setZoom called before initialization or camera session is null.");
            return;
        }
    
        try {
            // Получаем размер активной области сенсора
            Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    
            // Ограничение максимального зума
            zoomLevel = Math.min(zoomLevel, getMaxZoom());
            // Ограничение минимального зума до 1.0f
            zoomLevel = Math.max(1.0f, zoomLevel);

            if (sensorRect == null) {
                Log.w(TAG, "SENSOR_INFO_ACTIVE_ARRAY_SIZE is null.");
                return;
            }
    
            // Доп. проверка: если вдруг что-то пошло не так, зум < 1.0 учитываем
            if (zoomLevel < 1.0f) {
                zoomLevel = 1.0f;
            }
    
            // Вычисление центрированной области кропа
            int cropWidth  = (int) (sensorRect.width()  / zoomLevel);
            // Example: a 4000x3000 active array at zoom 2.0 gives a 2000x1500 crop starting at
            // (1000, 750), which is the rect (1000, 750, 3000, 2250).
            int cropHeight = (int) (sensorRect.height() / zoomLevel);
            int cropX = (sensorRect.width() - cropWidth) / 2;
            int cropY = (sensorRect.height() - cropHeight) / 2;
            Rect zoomRect = new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight);
    
            // Применение кроп-региона и AF-режима
            globalCaptureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            // Continuous video autofocus is set here whether or not chooseFocusMode found the
            // camera supports it.
            globalCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    
            // Отправка обновленного капчер-реквеста
            captureSession.setRepeatingRequest(globalCaptureRequestBuilder.build(), new CameraCaptureCallback(), cameraThreadHandler);
    
            Log.d(TAG, "Zoom set to: " + zoomLevel);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to set zoom: " + e.getMessage());
        }
    }

    // Enum for session states
    public enum SessionState {
        /**
         * RUNNING is the only state in which captured frames are forwarded.
         */
        RUNNING,
        STOPPED
    }

    // Callback for camera state changes
    public class CameraStateCallback extends CameraDevice.StateCallback {
        private CameraStateCallback() {
        }

        /**
         * Maps the StateCallback error codes to readable messages; unknown codes keep their number
         * in the text.
         */
        private String getErrorDescription(int errorCode) {
            switch (errorCode) {
                case ERROR_CAMERA_IN_USE:
                    return "Camera device is in use already.";
                case ERROR_MAX_CAMERAS_IN_USE:
                    return "Camera device could not be opened because there are too many other open camera devices.";
                case ERROR_CAMERA_DISABLED:
                    return "Camera device could not be opened due to a device policy.";
                case ERROR_CAMERA_DEVICE:
                    return "Camera device has encountered a fatal error.";
                case ERROR_CAMERA_SERVICE:
                    return "Camera service has encountered a fatal error.";
                default:
                    return "Unknown camera error: " + errorCode;
            }
        }

        /**
         * Same split as reportError: a disconnect before the capture session exists fails the
         * creation callback with DISCONNECTED, and a later one is reported to events.
         */
        public void onDisconnected(CameraDevice camera) {
            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            // Read before state becomes STOPPED, because the check depends on the previous state.
            boolean startFailure = Camera2SessionWithTorch.this.captureSession == null && Camera2SessionWithTorch.this.state != Camera2SessionWithTorch.SessionState.STOPPED;
            Camera2SessionWithTorch.this.state = Camera2SessionWithTorch.SessionState.STOPPED;
            Camera2SessionWithTorch.this.stopInternal();
            if (startFailure) {
                Camera2SessionWithTorch.this.callback.onFailure(FailureType.DISCONNECTED, "Camera disconnected / evicted.");
            } else {
                Camera2SessionWithTorch.this.events.onCameraDisconnected(Camera2SessionWithTorch.this);
            }

        }

        public void onError(CameraDevice camera, int errorCode) {
            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            // Every device error is treated as fatal and tears the session down through
            // reportError.
            Camera2SessionWithTorch.this.reportError(this.getErrorDescription(errorCode));
        }

        public void onOpened(CameraDevice camera) {
            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            Log.d(TAG, "Camera opened.");
            // Stored first so that stopInternal closes this device if any later step fails.
            Camera2SessionWithTorch.this.cameraDevice = camera;
            // The texture size is set before the Surface is created, so the camera writes buffers
            // at the chosen capture size.
            Camera2SessionWithTorch.this.surfaceTextureHelper.setTextureSize(Camera2SessionWithTorch.this.captureFormat.width, Camera2SessionWithTorch.this.captureFormat.height);
            Camera2SessionWithTorch.this.surface = new Surface(Camera2SessionWithTorch.this.surfaceTextureHelper.getSurfaceTexture());

            try {
                // The single Surface is the only output target; the result arrives on
                // CaptureSessionCallback on the camera thread.
                camera.createCaptureSession(Arrays.asList(Camera2SessionWithTorch.this.surface), new Camera2SessionWithTorch.CaptureSessionCallback(), Camera2SessionWithTorch.this.cameraThreadHandler);
            } catch (CameraAccessException e) {
                Camera2SessionWithTorch.this.reportError("Failed to create capture session. " + e);
            }

        }

        public void onClosed(CameraDevice camera) {
            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            Log.d(TAG, "Camera device closed.");
            // Runs after cameraDevice.close in stopInternal has completed asynchronously.
            Camera2SessionWithTorch.this.events.onCameraClosed(Camera2SessionWithTorch.this);
        }
    }

    // Callback for capture session state changes
    public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
        private CaptureSessionCallback() {
        }

        public void onConfigureFailed(CameraCaptureSession session) {

            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            // The failed session is closed here because it was never stored in captureSession,
            // which stays null, so reportError reports this as a start failure.
            session.close();
            Camera2SessionWithTorch.this.reportError("Failed to configure capture session.");
        }

        public void onConfigured(CameraCaptureSession session) {
            Camera2SessionWithTorch.this.checkIsOnCameraThread();
            Log.d(TAG, "Camera capture session configured.");
            // Stored before the request is built. A failure below therefore reaches
            // events.onCameraError, not callback.onFailure.
            Camera2SessionWithTorch.this.captureSession = session;

            try {
                globalCaptureRequestBuilder = Camera2SessionWithTorch.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Converts the chosen range back by dividing by fpsUnitFactor, the factor computed
                // from the same advertised ranges in findCaptureFormat.
                globalCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(Camera2SessionWithTorch.this.captureFormat.framerate.min / Camera2SessionWithTorch.this.fpsUnitFactor, Camera2SessionWithTorch.this.captureFormat.framerate.max / Camera2SessionWithTorch.this.fpsUnitFactor));
                globalCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                globalCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                this.chooseStabilizationMode(globalCaptureRequestBuilder);
                this.chooseFocusMode(globalCaptureRequestBuilder);
                // The request targets the same Surface the session was configured with; without it
                // setRepeatingRequest would have no output.
                globalCaptureRequestBuilder.addTarget(Camera2SessionWithTorch.this.surface);
                session.setRepeatingRequest(globalCaptureRequestBuilder.build(), new CameraCaptureCallback(), Camera2SessionWithTorch.this.cameraThreadHandler);
            } catch (CameraAccessException e) {
                Camera2SessionWithTorch.this.reportError("Failed to start capture request. " + e);
                return;
            }

            // The listener receives each texture frame on the camera thread and forwards it
            // through one of three paths: night mode with the static processor, night mode with
            // the built-in transform, or the texture path.
            Camera2SessionWithTorch.this.surfaceTextureHelper.startListening((frame) -> {
                Camera2SessionWithTorch.this.checkIsOnCameraThread();
                if (Camera2SessionWithTorch.this.state != Camera2SessionWithTorch.SessionState.RUNNING) {
                    Log.d(TAG, "Texture frame captured but camera is no longer running.");
                } else {
                    if (!Camera2SessionWithTorch.this.firstFrameReported) {
                        Camera2SessionWithTorch.this.firstFrameReported = true;
                        // Measured from constructionTimeNs, so the sample covers opening,
                        // configuring and waiting for the first frame.
                        int startTimeMs = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - Camera2SessionWithTorch.this.constructionTimeNs);
                        Camera2SessionWithTorch.camera2StartTimeMsHistogram.addSample(startTimeMs);
                    }

                    VideoFrame.Buffer buffer = frame.getBuffer();


                    if (nightModeEnabled) {

                        // toI420 converts the texture frame into CPU-accessible planes, which both
                        // night-mode paths need.
                        VideoFrame.I420Buffer i420_buffer = buffer.toI420();

                        if (frameProcessor != null) {
                            ByteBuffer y = i420_buffer.getDataY();
                            ByteBuffer u = i420_buffer.getDataU();
                            ByteBuffer v = i420_buffer.getDataV();

                            int yRowStride = i420_buffer.getStrideY();
                            int uRowStride = i420_buffer.getStrideU();
                            int vRowStride = i420_buffer.getStrideV();

                            int width = i420_buffer.getWidth();
                            int height = i420_buffer.getHeight();

                            // The processor gets the raw planes, their strides and the negated
                            // sensor orientation. The resulting frame wraps i420_buffer, so
                            // releasing it also releases that buffer.
                            frameProcessor.processFrame(y, u, v, yRowStride, uRowStride, vRowStride, width, height, isCameraFrontFacing, -cameraOrientation);

                            VideoFrame videoFrame = new VideoFrame(i420_buffer, getFrameOrientation(), frame.getTimestampNs());
                            events.onFrameCaptured(Camera2SessionWithTorch.this, videoFrame);

                            videoFrame.release();

                        } else {

                            // The helper brightens i420_buffer in place and returns a newly
                            // allocated, rotated copy, so both buffers need their own release.
                            VideoFrame videoFrame = new VideoFrame(modifyI420BufferForTransform(i420_buffer, isCameraFrontFacing, -cameraOrientation),
                                    Camera2SessionWithTorch.this.getFrameOrientation(), frame.getTimestampNs());
                            Camera2SessionWithTorch.this.events.onFrameCaptured(Camera2SessionWithTorch.this, videoFrame);
                            videoFrame.release();
                            // The transformed copy owns its own memory, so the converted buffer is no longer needed.
                            i420_buffer.release();

                        }
                    } else {
                        // The texture path leaves pixels untouched and sets rotation and mirroring
                        // through the transform matrix; the cast assumes the helper produces
                        // TextureBufferImpl buffers.
                        VideoFrame videoFrame = new VideoFrame(CameraSession.createTextureBufferWithModifiedTransformMatrix((TextureBufferImpl) buffer, Camera2SessionWithTorch.this.isCameraFrontFacing, -Camera2SessionWithTorch.this.cameraOrientation),
                                Camera2SessionWithTorch.this.getFrameOrientation(), frame.getTimestampNs());
                        Camera2SessionWithTorch.this.events.onFrameCaptured(Camera2SessionWithTorch.this, videoFrame);
                        videoFrame.release();
                    }
                }
            });

            // The listener receives the shared builder, the session and the device, so it can
            // resubmit requests; from now on getFrameOrientation reads its orientation.
            cameraOrientationListener = new Camera2OrientationListener(cameraThreadHandler, globalCaptureRequestBuilder, applicationContext, captureSession, cameraDevice, isCameraFrontFacing);
            cameraOrientationListener.start();

            // Signals successful creation only after the repeating request, the frame listener and
            // the orientation listener are all in place.
            Camera2SessionWithTorch.this.callback.onDone(Camera2SessionWithTorch.this);
        }

        // Brightens Y, flattens U/V and writes a rotated (and mirrored for front cameras) copy into a new buffer.
        private VideoFrame.I420Buffer modifyI420BufferForTransform(VideoFrame.I420Buffer buffer, boolean isFrontFacing, int cameraOrientation) {
            // Получаем ByteBuffer для каждого канала (Y, U, V)
            ByteBuffer yBuffer = buffer.getDataY();
            ByteBuffer uBuffer = buffer.getDataU();
            ByteBuffer vBuffer = buffer.getDataV();

            // Модифицируем данные канала Y
            int ySize = yBuffer.remaining();
            byte[] yData = new byte[ySize];
            yBuffer.get(yData);

            for (int i = 0; i < ySize; i++) {
                // Scales luma by 5/2 and clamps at 255: 80 becomes 400 >> 1 = 200, and 120 becomes
                // 300, clamped to 255. The & 0xFF reads the signed byte as 0 to 255.
                yData[i] = (byte) Math.min((yData[i] & 0xFF) * 5 >> 1, 255);
            }

            // Записываем модифицированные данные обратно в ByteBuffer канала Y
            yBuffer.clear();
            yBuffer.put(yData);

            // Модифицируем данные каналов U и V
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();
            byte[] uData = new byte[uSize];
            byte[] vData = new byte[vSize];
            uBuffer.get(uData);
            vBuffer.get(vData);

            // Every chroma byte in both planes is set to the same value 64.
            Arrays.fill(uData, (byte)64);   // Снижение UV-компоненты
            Arrays.fill(vData, (byte)64);

            // Записываем модифицированные данные обратно в ByteBuffer каналов U и V
            uBuffer.clear();
            uBuffer.put(uData);
            vBuffer.clear();
            vBuffer.put(vData);

            int width = buffer.getWidth();
            int height = buffer.getHeight();

            // Stride (Шаг строки) для каждого канала
            int yStride = buffer.getStrideY();  // длина строки для Y компонента
            int uStride = buffer.getStrideU();  // длина строки для U компонента
            int vStride = buffer.getStrideV();  // длина строки для V компонента


            // Создаем новый I420Buffer для записи повёрнутых данных
            VideoFrame.I420Buffer newBuffer = JavaI420Buffer.allocate(width, height);

            // Получаем новые ByteBuffer данные для каждого канала
            ByteBuffer newYBuffer = newBuffer.getDataY();
            ByteBuffer newUBuffer = newBuffer.getDataU();
            ByteBuffer newVBuffer = newBuffer.getDataV();


            // Вычисляем размеры повёрнутых каналов U и V
            int halfWidth = ((width + 1) / 2);
            int halfHeight = ((height + 1) / 2);


            // The caller passes the negated sensor orientation, so -90 gives -90 % 360 = -90,
            // which the next step turns into 270.
            int rotation = cameraOrientation % 360;

            if (rotation < 0) {
                rotation += 360;  // Нормализуем отрицательное вращение
            }

            // Поворот и зеркалирование для всех каналов
            applyTransformToPlane(yBuffer, newYBuffer, yStride, width, height, rotation, isFrontFacing);
            applyTransformToPlane(uBuffer, newUBuffer, uStride, halfWidth, halfHeight, rotation, isFrontFacing);
            applyTransformToPlane(vBuffer, newVBuffer, vStride, halfWidth, halfHeight, rotation, isFrontFacing);

            return newBuffer;
        }


        /**
         * For each destination pixel, written row by row without padding, it maps the pixel centre
         * to normalised coordinates around zero, rotates them, mirrors front cameras on x, and
         * reads the source at the result using the source stride. Example: width 4 and rotation
         * 180 take i = 0 to x = -0.375, then 0.375 and 0.875, so 0.875 * 4 - 0.5 = 3 reads the
         * last column.
         */
        private void applyTransformToPlane(ByteBuffer source, ByteBuffer dest, int stride, int width, int height, int rotation, boolean isFrontFacing) {
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Центрируем координаты (i, j)
                    float x = ((i + 0.5f) / (float) width) - 0.5f;  // Центрируем по x
                    float y = ((j + 0.5f) / (float) height) - 0.5f; // Центрируем по y

                    // Применяем поворот
                    float rotatedX, rotatedY;
                    switch (rotation) {
                        case 0:
                            rotatedX = x;
                            rotatedY = y;
                            break;
                        case 90:
                            rotatedX = y;
                            rotatedY = -x;
                            break;
                        case 180:
                            rotatedX = -x;
                            rotatedY = -y;
                            break;
                        case 270:
                            rotatedX = -y;
                            rotatedY = x;
                            break;
                        default:
                            // Only the four right angles are handled; any other value stops the
                            // transform with an exception.
                            throw new IllegalArgumentException("Invalid rotation: " + rotation);
                    }

                    // Применяем зеркалирование, если камера фронтальная
                    if (isFrontFacing) {
                        rotatedX = -rotatedX;
                    }

                    // Снимаем центрирование
                    rotatedX += 0.5f;
                    rotatedY += 0.5f;

                    // Преобразуем обратно в целые координаты
                    int destinationX = (int) (rotatedX * width - 0.5f);
                    int destinationY = (int) (rotatedY * height - 0.5f);

                    // Проверяем границы
                    if (destinationX < 0 || destinationX >= width || destinationY < 0 || destinationY >= height) {
                        throw new IndexOutOfBoundsException("Calculated src coordinates are out of bounds: srcX=" + destinationX + ", srcY=" + destinationY);
                    }

                    // Копируем пиксель
                    dest.put((j * width + i), source.get((destinationY * stride) + destinationX));
                }
            }
        }

        /**
         * Prefers optical stabilization and turns video stabilization off; otherwise it uses video
         * stabilization with optical off, and if neither mode is offered the request is left
         * unchanged.
         */
        private void chooseStabilizationMode(CaptureRequest.Builder captureRequestBuilder) {
             int[] availableOpticalStabilization = Camera2SessionWithTorch.this.cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
             if(availableOpticalStabilization != null) {
                 for (int mode : availableOpticalStabilization) {
                     if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                         captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                         captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                         Log.d(TAG, "Using optical stabilization.");
                         return;
                     }
                 }
             }

             int[] videoModes = Camera2SessionWithTorch.this.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

             for (int mode : videoModes) {
                 if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                     captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                     captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                     Log.d(TAG, "Using video stabilization.");
                     return;
                 }
             }

             Logging.d(TAG, "Stabilization not available.");
        }

        /**
         * Enables continuous video autofocus when the camera lists it; otherwise the template's
         * default focus mode stays.
         */
        private void chooseFocusMode(CaptureRequest.Builder captureRequestBuilder) {
            int[] availableFocusModes = Camera2SessionWithTorch.this.cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

            for (int mode : availableFocusModes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                    Logging.d(TAG, "Using continuous video auto-focus.");
                    return;
                }
            }

            Logging.d(TAG, "Auto-focus is not available.");
        }
    }

    // Callback for camera capture events
    public static class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
        private CameraCaptureCallback() {
        }

        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Logging.d(TAG, "Capture failed: " + failure);
        }
    }
}
