package com.github.cyledor.facedetector;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;

import cam.camy.NativeBridge;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Buffers are sized once in init. A later size change in detect does not reallocate them, so a new
 * size must not exceed the size given to init.
 */
@Keep
@KeepName
public class MotionDetector {/* Класс ищет области движения на кадре путем сравнения с фоном */

    private int frameW, frameH;/* значения ширины и высоты изображения кадра для его обработки */
    private static final float MOMENTUM = 0.5f; /* коэффициент усреднения предыдущего фона и текущего кадра */
    private byte[] bg; /* фон (яркость) */
    public byte[] diff;/* разница яркости кадра и фона */
    private int[] intFrame;/* интегральное изображение разницы */
    public byte[] threshDiff;/* разница после динамического порога */
    private int[] convDiff;/* суммы разницы по блокам CONV_S x CONV_S */
    private static final int CONV_S = 60;/* размер блока в пикселях */
    private int convW, convH;/* количество блоков по ширине и высоте */

    public ArrayList<Rect> movementBoxes = new ArrayList<>();

    public void init(byte[] yuv, Context context, int frameW, int frameH) {
        this.frameW = frameW; this.frameH = frameH;
        // At 1920x1080 this gives 32x18 = 576 blocks, which is also the length of convDiff.
        convW = frameW / CONV_S; convH = frameH / CONV_S;
        // Only the luminance plane, the first frameW*frameH bytes of NV21, is used.
        bg = new byte[frameW * frameH];
        diff = new byte[frameW * frameH];
        intFrame = new int[frameW * frameH];
        threshDiff = new byte[frameW * frameH];
        convDiff = new int[frameW * frameH / (CONV_S*CONV_S)];

        /* первый кадр становится начальным фоном */
        System.arraycopy(yuv, 0, bg, 0, frameW * frameH);
    }

    public void detect(byte[] yuv, int cropW, int cropH) {
        /* Обновляем размеры при изменении разрешения кадра */
        if (this.frameH != cropH || this.frameW != cropW) {
            this.frameW = cropW; this.frameH = cropH;
            convW = cropW / CONV_S; convH = cropH / CONV_S;
        }
        // Order matters: diff must exist before the integral, the threshold reads diff, and the
        // block sums read threshDiff.
        subtractDiffAndUpdateBg(yuv);/* вычисление разницы и обновление фона */
        setIntegralFrame();
        dynamicThreshold();
        Arrays.fill(convDiff, 0);
        convolveSum();/* суммирование по блокам */
        searchMovementBoxes();/* поиск движения */
        normalizeMovementBoxes();/* нормализация размеров */


    }

    public ArrayList<Rect> getMovementBoxes() {
        return this.movementBoxes;
    }

    private void convolveSum() {/* Суммирование разницы по блокам в нативном коде */
        // The native calls work on copies; their results are copied back into the fields.
        byte[] inputBuffer = Arrays.copyOf(threshDiff, threshDiff.length);
        int[] outputBuffer = new int[convDiff.length];
        NativeBridge.INSTANCE.findMovement(inputBuffer, frameW, frameH, outputBuffer);
        System.arraycopy(outputBuffer, 0, convDiff, 0, convDiff.length);
    }

    private static final int CONV_KERNEL_THRESH = 30000;/* порог суммы блока, выше которого в блоке есть движение */

    private void searchMovementBoxes() {
        movementBoxes.clear();/* Очищаем области предыдущего кадра */

        boolean[][] done = new boolean[convW][convH];/* Отметки уже посещенных блоков */

        /* перебираем все блоки */
        for (int y = 0; y < convH; ++y) {/* где y - это индекс по вертикали */
            for (int x = 0; x < convW; ++x) {/* где x - индекс по горизонтали */
                // Starts a 4-connected flood fill from each unvisited block above the threshold.
                if (convDiff[x + (y*convW)] > CONV_KERNEL_THRESH && !done[x][y]) {/* блок с движением, еще не посещенный */
                    Rect traceRect = new Rect(x,y,x,y);/* рамка области движения в координатах блоков */
                    recursiveIterNeighborPixels(traceRect, x, y, done);/* расширяем рамку по соседним блокам */
                    // Sizes are in block units with an inclusive right and bottom edge, so one
                    // block measures 0x0. A 6x5-block area gives 5*4 = 20 and passes; a 5x5 area
                    // gives 16 and does not.
                    if (traceRect.width() * traceRect.height() > 16) {/* если площадь рамки больше 16 */
                        movementBoxes.add(traceRect);/* то добавляем в массив значение */
                    }
                }
            }
        }
    }

    /**
     * Recursion depth can reach the number of connected blocks, 576 at most for 1920x1080.
     */
    private void recursiveIterNeighborPixels(Rect traceRect, int x, int y, boolean[][] done) {
        if (x >= 0 && x < convW && y >= 0 && y < convH) {
            if (!done[x][y]) {
                done[x][y] = true;
                if (convDiff[x + (y*convW)] > CONV_KERNEL_THRESH) {
                    if (x < traceRect.left) traceRect.left = x;
                    if (y < traceRect.top) traceRect.top = y;
                    if (x > traceRect.right) traceRect.right = x;
                    if (y > traceRect.bottom) traceRect.bottom = y;
                    // check neighbor pixels
                    recursiveIterNeighborPixels(traceRect, x - 1, y, done);
                    recursiveIterNeighborPixels(traceRect, x + 1, y, done);
                    recursiveIterNeighborPixels(traceRect, x, y - 1, done);
                    recursiveIterNeighborPixels(traceRect, x, y + 1, done);
                }
            }
        }
    }

    private void normalizeMovementBoxes()
    {
        for (Rect rect : movementBoxes)
        {
            // Converts block indexes to pixels with a 50 px margin clamped to the frame. Example:
            // blocks 2..5 give left 70 and right 410.
            rect.left = (rect.left * CONV_S) - 50;
            rect.left = Math.max(rect.left, 0);
            rect.right = (rect.right * CONV_S) + CONV_S;
            rect.right = Math.min(rect.right + 50, frameW);
            rect.top = (rect.top * CONV_S) - 50;
            rect.top = Math.max(rect.top, 0);
            rect.bottom = (rect.bottom * CONV_S) + CONV_S;
            rect.bottom = Math.min(rect.bottom + 50, frameH);
        }
    }

    private void subtractDiffAndUpdateBg(byte[] yuv) {/* здесь происходит изменение фона */
        // A short frame is skipped entirely, and diff and bg keep their previous values.
        if (yuv.length >= frameW*frameH && bg.length >= frameW*frameH) {
            for (int i = 0; i < frameW * frameH; i++) {/* перебираем все x*y пикселей */

                /* Разница яркости кадра и фона */
                int y1 = yuv[i] & 0xff, y2 = bg[i] & 0xff;
                int dif = Math.abs(y1 - y2);

                diff[i] = (byte)dif;
                // The average is truncated, so it stays in 0..255. Example: 200 and 100 give 150.
                bg[i] = (byte) ((y1 + y2) * MOMENTUM);/* новый фон - среднее текущего значения и предыдущего фона */
            }
        }
    }

    private void dynamicThreshold() {/* динамический порог разницы в нативном коде */
        byte[] inputBuffer = Arrays.copyOf(diff, diff.length);
        byte[] outputBuffer = new byte[threshDiff.length];
        int[] temp = Arrays.copyOf(intFrame, intFrame.length);
        NativeBridge.INSTANCE.applyDynamicThresh(inputBuffer, outputBuffer, temp, frameW, frameH);
        System.arraycopy(outputBuffer, 0, threshDiff, 0, threshDiff.length);
    }

    /**
     * Each value is a running column sum plus the previous column's value. The maximum,
     * 255*1920*1080 ≈ 529 million, fits in an int.
     */
    private void setIntegralFrame() {/* построение интегрального изображения разницы */
        for (int x = 0; x < frameW; ++x) {
            int columnSum = 0;
            for (int y = 0; y < frameH; ++y)
            {
                columnSum += (diff[x + (y * frameW)] & 0xff); //read diff as uint
                if (x == 0)
                {
                    intFrame[y * frameW] = columnSum;
                } else
                {
                    intFrame[x + (y * frameW)] = intFrame[(x - 1) + (y * frameW)] + columnSum;
                }
            }
        }
    }
}
