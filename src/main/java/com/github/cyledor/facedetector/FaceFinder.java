package com.github.cyledor.facedetector;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import cam.camy.fd.OnFaceFoundCallback;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.Arrays;
import java.util.Collections;

public class FaceFinder {
    public FaceDetectorOptions options;
    public FaceDetector detector;

    public FaceFinder() { /* Инициализация детектора лиц ML Kit в быстром режиме */

        options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .build();

        detector = FaceDetection.getClient(options);
    }

    /**
     * The frame and rect are copied so the asynchronous callback gets its own data. The result is
     * reported through the callback only when ML Kit finishes.
     */
    public void analyze(byte[] yuv, Rect rect, boolean isVertical, OnFaceFoundCallback onFaceFoundCallback) {

        /* Создаем копию массив кадра */
        Rect rectCopy = new Rect(rect);
        byte[] yuvCopy = Arrays.copyOf(yuv, yuv.length);

        /* Размеры изображения зависят от того, был ли кадр повернут вертикально */
        int rot = 0, width, height;
        // For a 300x200 rect rotated 90 degrees, the input is 200 wide and 300 tall.
        if (isVertical) { /* вертикальный кадр: ширина и высота меняются местами */
            width = rectCopy.height(); height = rectCopy.width();
        } else {
            width = rectCopy.width(); height = rectCopy.height();
        }

        /* Создаем ML-изображение из массива байтов YUV420 */
        InputImage mlImg = InputImage.fromByteArray(yuvCopy, width, height, rot, ImageFormat.NV21);

        /* Результат передается в колбэк вместе с копиями кадра и рамки */
        // A failed detection reports no faces, so the callback still runs for this region.
        detector.process(mlImg).addOnCompleteListener(task -> onFaceFoundCallback.onFacesFound(task.isSuccessful() ? task.getResult() : Collections.emptyList(), yuvCopy, rectCopy, isVertical, width, height));
    }
}
