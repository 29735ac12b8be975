package com.github.cyledor.facedetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import cam.camy.fd.IFaceDetector;
import cam.camy.fd.MLFace;
import cam.camy.fd.OnFaceCallback;
import cam.camy.fd.OnFaceFoundCallback;
import cam.camy.fd.ml.LrFacenet;
import cam.camy.motion.FaceDetectorService;

import com.google.android.gms.common.annotation.KeepName;
import com.google.mlkit.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

@Keep
@KeepName
public class FaceRecognizer implements OnFaceFoundCallback, IFaceDetector {

    /* Ищет лица в областях движения кадра и распознает их по векторам признаков FaceNet */

    private static final String TAG = "FaceRecognizer";
    private final OnFaceCallback onFaceCallback;
    private final Context context;
    /**
     * The model is static and shared by all instances; each constructor replaces it.
     */
    private static LrFacenet faceNet;
    private final FaceFinder faceFinder;
    private boolean isFrameInProcess;
    private final ArrayList<MLFace> faceCandidates = new ArrayList<>();
    private int faceFindQueueSize = 0;
    private boolean isActive = true;


    // FaceNet Constants
    private static final int FACE_SIZE = 160;
    /**
     * One static input tensor of shape 1x160x160x3 is reused, so two inferences must not fill it
     * at the same time.
     */
    private static final TensorBuffer inputBuffer = TensorBuffer.createFixedSize(new int[]{1, FACE_SIZE, FACE_SIZE, 3}, DataType.FLOAT32);
    private Orientation deviceOrientation = Orientation.Up;
    private final AccelerationDetector.Listener orientationListener = this::getDeviceOrientation;

    /**
     * A feature vector matches a face only if its cosine similarity to that face's center is above
     * 0.5.
     */
    private final float COSINE_THRESH = 0.5f;


    public FaceRecognizer(OnFaceCallback onFaceCallback, Context context) throws IOException {
        this.onFaceCallback = onFaceCallback;
        this.context = context;

        faceFinder = new FaceFinder();

        startListenDeviceOrientation();

        CompatibilityList compatList = new CompatibilityList();
        // getFaceFeature sets this flag when inference throws. Nothing here clears it, so once
        // set, every later instance runs on the CPU.
        boolean isGPUCrashed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isGPUCrashed", false);
        Log.d(TAG, "isGPUCrashed " + isGPUCrashed);

        if (compatList.isDelegateSupportedOnThisDevice() && !isGPUCrashed) {
            Log.d(TAG, "Run on GPU");

            Model.Options options = new Model.Options.Builder().setDevice(Model.Device.GPU).build();
            faceNet = LrFacenet.newInstance(context, options);

        } else {
            Log.d(TAG,"Run on \u0421PU");

            // Uses one interpreter thread per available core.
            int numThreads = Runtime.getRuntime().availableProcessors();

            Model.Options options = new Model.Options.Builder().setDevice(Model.Device.CPU).setNumThreads(numThreads).build();
            faceNet = LrFacenet.newInstance(context, options);
        }
    }


    private void startListenDeviceOrientation() {
        // Device orientation comes from the shared accelerometer detector and decides how each
        // crop is rotated before face search.
        AccelerationDetector.getInstance(context).addListener(orientationListener);
        AccelerationDetector.getInstance(context).start(context);
    }

    public MotionDetector motionDetector;
    @Override
    public void process(byte[] yuv) {/* Обработка входящего кадра */
        // Each submitted region raises faceFindQueueSize and each onFacesFound lowers it, which
        // caps pending ML Kit requests.
        synchronized (this) {

            /* Только если очередь поиска лиц меньше 15 и детектор активен */
            if (faceFindQueueSize < 15 && isActive) {
                if (!isFrameInProcess) {
                    isFrameInProcess = true;/* флаг - кадр в обработке */
                    if (motionDetector == null) {/* Создание детектора движения по первому кадру */
                        motionDetector = new MotionDetector();
                        // The frame size is fixed at 1920x1080, so yuv must hold at least
                        // 1920*1080 luminance bytes. The first frame becomes the motion
                        // background.
                        motionDetector.init(yuv, context, 1920, 1080);
                    }
                    motionDetector.detect(yuv, 1920, 1080); /* вызов метода анализа входящего изображения */

                    /* Перебираем области движения: каждая вырезается, поворачивается по ориентации устройства и передается в поиск лиц */
                    for (Rect rect : motionDetector.movementBoxes) {

                        // The row stride is the full frame width of 1920.
                        byte[] yuvCrop = Utils.cropNV21(yuv, 1920, rect, 1);

                        // Up and Down turn the crop a quarter, so they are marked vertical. Left
                        // passes the crop unrotated.
                        switch (deviceOrientation) {

                            case Up: {
                                byte[] yuvRot = Utils.rotateYUV420Degree90(yuvCrop, rect.width(), rect.height());
                                faceFinder.analyze(yuvRot, rect, true, this);
                                break;
                            }

                            case Down: {
                                byte[] yuvRot = Utils.rotateYUV420Degree270(yuvCrop, rect.height(), rect.width());
                                faceFinder.analyze(yuvRot, rect, true, this);
                                break;
                            }

                            case Right: {
                                byte[] yuvRot = Utils.rotateYUV420Degree180(yuvCrop, rect.width(), rect.height());
                                faceFinder.analyze(yuvRot, rect, false, this);
                                break;
                            }

                            default: {
                                faceFinder.analyze(yuvCrop, rect, false, this);
                            }
                        }
                        // The cap of 15 is checked once per frame, so a frame with many regions
                        // can push the count above 15.
                        faceFindQueueSize++;
                    }
                    isFrameInProcess = false; /* флаг - кадр не обрабатывается */

                }
            }
        }
    }

    public ArrayList<MLFace> MLFaces = new ArrayList<>();
    public ArrayList<MLFace> getMLFaces() {
        return MLFaces;
    }

    @Override
    public void setMLFaces(ArrayList<MLFace> MLFaces) {
        this.MLFaces = MLFaces;
    }

    @Override
    public void stop() {/* Отключение флага активности и сброс очереди */
        // Nothing here sets isActive back to true, so a stopped recognizer drops all later frames
        // and results, and no longer listens to the accelerometer.
        isActive = false;
        faceFindQueueSize = 0;
        AccelerationDetector.getInstance(context).removeListener(orientationListener);
    }

    @Override
    public void onFacesFound(List<Face> faces, byte[] yuv, Rect rect, boolean isVertical, int width, int height) {

        if (!faces.isEmpty() && isActive) {/* Если ML Kit обнаружил лица и детектор активен,
         то перебираем все обнаруженные лица */

            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.get(i);
                if (face != null) {/* работаем с лицом только если оно найдено */
                    // normalizeFaceRect rewrites the rect it is given, so each face needs a fresh
                    // copy of the shared region rect.
                    Rect rectCopy = new Rect(rect);/* Создаем копию из принятых параметров */
                    Rect faceRect = face.getBoundingBox();/* Извлекаем из лица новые значения границ обрезки */
                    faceRect = normalizeFaceRect(faceRect, rectCopy, isVertical);/* эта функция контролирует, что лицо расположено в пределах границ конечного кадра */

                    boolean isBB_Ok = faceRect != null;
                    // Only faces with a yaw strictly between -20 and 20 degrees go on to
                    // recognition.
                    boolean isFaceTurned = face.getHeadEulerAngleY() < 20 && face.getHeadEulerAngleY() > -20;

                    // After normalizeFaceRect, rectCopy has the width of the image ML Kit saw.
                    // Vertical example: a 300x200 region gives a width of 200, which is the right
                    // row stride for the rotated crop.
                    if (isBB_Ok && isFaceTurned) {
                        /* Вырезаем область лица из кадра */
                        byte[] faceBitmap = Utils.cropNV21(yuv, rectCopy.width(), faceRect, 0);
                        onFaceCallback.DEBUGShowMovementBitmap(faceBitmap, faceRect.width(), faceRect.height());/* показываем изображение движения на экране */
                        recognizeFace(faceBitmap, faceRect, isVertical);/* отправка изображения лица на распознавание */
                    }
                }
            }

        }
        // Runs for every completed detection, with or without faces, to balance the increment made
        // when the region was submitted.
        faceFindQueueSize--; /* уменьшаем счетчик очереди как только покидаем этот метод */
    }


    /**
     * Returns a JPEG at quality 10, encoded as Base64 and used only in log lines. A null bitmap
     * gives an empty string.
     */
    private static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOS);
            return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        }
        return "";
    }

    /**
     * Mutates both rects. rectCopy becomes a zero-origin box matching the searched image; faceRect
     * becomes a square of at least 40 px, or null.
     */
    private Rect normalizeFaceRect(Rect faceRect, Rect rectCopy, Boolean isVertical) {
        rectCopy.right -= rectCopy.left;
        rectCopy.left = 0;
        rectCopy.bottom -= rectCopy.top;
        rectCopy.top = 0;
        if(isVertical) {
            Log.d("base64", "isVertical: true " + isVertical);
            int h = rectCopy.width();
            int w = rectCopy.height();

            rectCopy.bottom = h;
            rectCopy.right = w;
        } else Log.d("base64", "isVertical: false " + isVertical);

        // add margin to bb
        if (faceRect.width() > 40 && faceRect.height() > 40) {
            // The margin is 10% of each coordinate, not of the box size. Example: left 100 becomes
            // 90 and right 200 becomes 220.
            float p = 0.1f;
            faceRect.left =     (int)(faceRect.left -    (faceRect.left) * p);
            faceRect.top =      (int)(faceRect.top -     (faceRect.top) * p);
            faceRect.right =    (int)(faceRect.right +   (faceRect.right) * p);
            faceRect.bottom =   (int)(faceRect.bottom +  (faceRect.bottom) * p);
        }

        /* Отсечение рамки лица по границам области */
        if (faceRect.right > rectCopy.right) {
            // The face box can reach outside the searched image, so it is clamped to the image
            // edges.
            faceRect.right = rectCopy.right;
        }
        if (faceRect.bottom > rectCopy.bottom) {
            faceRect.bottom = rectCopy.bottom;
        }
        if (faceRect.top < 0) {
            faceRect.top = 0;
        }
        if (faceRect.left < 0) {
            faceRect.left = 0;
        }

        /* Проверка на размеры окончательно обрезанной прямоугольной грани  */
        if (faceRect.width() < 40 || faceRect.height() < 40) {
            // Boxes that end up under 40 px on either side are rejected.
            return null;
        }

        if (faceRect.width() != faceRect.height()) { /* Приводим рамку лица к квадрату */
            if (faceRect.width() > faceRect.height()) {/* если ширина выше высоты то отсечение по краям лица (чтобы была правильная картинка лица, без искажения, но с потерей части лица) */
                // Integer halving leaves an odd difference one pixel off. Example: 101x80 gives
                // diff 10, so the result is 81x80, not a square.
                int diff = (faceRect.width() - faceRect.height()) / 2;
                faceRect.left =     faceRect.left + diff;
                faceRect.right =    faceRect.right - diff;
            } else {/* если ширина лица меньше высоты, (то отсечение лица по вверху и внизу) */
                int diff = (faceRect.height() - faceRect.width()) / 2;
                faceRect.top =      faceRect.top + diff;
                faceRect.bottom =   faceRect.bottom - diff;
            }
        }/* Еще одна пере проверка минимального размера рамки лица, поскольку после отсечений ее размеры уменьшились */
        if (faceRect.width() < 40 || faceRect.height() < 40) {
            return null;
        }

        return faceRect;
    }

    /**
     * Used only to log a checksum of the feature vector.
     */
    public static float sumArray(float[] array){
        float sum = 0f;
        for (float b : array)
            sum += b;
        return sum;
    }

    private void recognizeFace(byte[] faceData, Rect faceRect, boolean isVertical) {
        if (isActive) {
            int[] faceBitmap = Utils.yuv2rgb(faceData, faceRect.width(), faceRect.height());
            Bitmap bmp = scaleFace(faceBitmap, faceRect, isVertical);
            // The feature is an empty array if inference threw; that face is dropped.
            float[] feature = getFaceFeature(bmp, context);
            if (feature.length == 0) return;


            /* Ищем лицо среди уже известных */
            MLFace recognizedFace = searchAmongExistFaces(feature);

            //base64
            float featureSum = sumArray(feature);
            // The Base64 string is computed for every face but used only in logs.
            String base64 = bitmapToBase64(bmp);
            int base64Length = base64.length();

            /* получаем значение, когда лицо распознано или нет */
            if (recognizedFace != null) {/* Если это лицо уже существует в списке */
                /* Лицо найдено */
                Log.d("base64", "recognize face id  "+recognizedFace.id+" "+featureSum+" "+base64Length+" "+faceRect.width()+" "+faceRect.height()+"  "+ bitmapToBase64(bmp));

                /* Сообщаем о распознанном лице */
                Log.d(TAG, "recognize face id " + recognizedFace.id);
                onFaceCallback.onFaceRecognized(recognizedFace);

            } else {
                /* Лицо не найдено среди известных: ищем его среди кандидатов, а если и там нет - добавляем в кандидаты */


                MLFace realFace = searchAmongCandidateFaces(feature);

                if (realFace != null) { /* Если кандидат найден, добавляем ему новый вектор признаков */
                    /* лицо найдено и уже существует */
                    realFace.features.add(feature);
                    // Stores the face box height in pixels as the name.
                    realFace.name = String.valueOf(faceRect.height());
                    Log.d("base64", "existing id "+realFace.id+" "+ base64Length+" "+faceRect.width()+" "+faceRect.height()+"  "+ bitmapToBase64(bmp));

                    realFace.updateCenterOfFeatures();/* Пересчитываем центр вектора с добавленным новым */

                    // A candidate is promoted on the first match that finds its counter already at
                    // 4.
                    if (realFace.timesRecognized < 4) {/* Каждое лицо имеет атрибут которое указывает на то сколько раз оно было найдено  */
                        Log.i(TAG, "Attemp " + realFace.timesRecognized);
                        realFace.timesRecognized++;/* Увеличиваем счетчик распознаваний кандидата */

                    } else { /* Кандидат подтвержден - удаляем его из кандидатов и сообщаем о новом лице */
                        Log.i(TAG, "find new face");
                        // The promoted face leaves the candidate list. It is not added to MLFaces
                        // here.
                        faceCandidates.remove(realFace);
                        onFaceCallback.onFaceNew(realFace, isVertical);
                    }
                } else { /* Новое лицо - добавляем его в кандидаты */
                    Log.d(TAG, "add face to candidates");

                    /* Создаем новый объект лица и добавляем в кандидаты */
                    MLFace face = new MLFace(feature, bmp, String.valueOf(System.currentTimeMillis()));
                    Log.d("base64", "id "+face.id+" "+base64Length+" "+faceRect.width()+" "+faceRect.height()+"  "+ bitmapToBase64(bmp));
                    faceCandidates.add(face);
                }
            }
        }
    }


    /* Поиск наиболее похожего лица среди известных */
    private MLFace searchAmongExistFaces(float[] feature) {
        // The search starts at -1 so any similarity above the threshold can win. On a tie, the
        // earlier face is kept.
        MLFace finalFace = null;
        double maxCosineDistance = -1;

        /* для каждого лица из списка известных */
        for (MLFace existFace : MLFaces) {

            /* косинусное сходство с центром признаков лица */
            double cosineDistance = existFace.cosineOfCenter(feature);
            /* запоминаем лицо с наибольшим сходством выше порога */
            if (cosineDistance > COSINE_THRESH && cosineDistance > maxCosineDistance) {
                finalFace = existFace;
                maxCosineDistance = cosineDistance;
            }
        }
        return finalFace;
    }


    /* Аналогичный поиск среди кандидатов; устаревшие кандидаты удаляются */
    private MLFace searchAmongCandidateFaces(float[] feature) {
        MLFace finalFace = null;
        double maxCosineDistance = -1;
        if (!faceCandidates.isEmpty()) {
            Iterator<MLFace> it = faceCandidates.iterator();
            while (it.hasNext()) {
                MLFace existFace = it.next();/*кандидат*/
                double cosineDistance = existFace.cosineOfCenter(feature);/*вектор*/

                /* Удаляем кандидатов, созданных более 5 секунд назад */

                if ((System.currentTimeMillis() - existFace.timeCreated) > 5000) {/* If время жизни массива больше 5000 */
                    // Age is measured from creation, not from the last match, so a candidate has 5
                    // seconds to collect its matches. Expired candidates are removed only during
                    // this search.
                    it.remove();
                } else {
                    if (cosineDistance > COSINE_THRESH && cosineDistance > maxCosineDistance) {
                        finalFace = existFace;
                        maxCosineDistance = cosineDistance;
                    }
                }
            }
        }

        return finalFace;
    }

    /* Создает битмап лица из пикселей и масштабирует его до 160x160 */
    private static Bitmap scaleFace(int[] faceBitmap, Rect faceRect, boolean isVertical) {
        // The bitmap is the face box size, but only the top-left min x min square is filled;
        // normalizeFaceRect makes that the whole box. The row stride is the box width.
        int width = faceRect.width();
        int height = faceRect.height();
        int min = Math.min(width, height);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(faceBitmap, 0, width, 0, 0, min, min);

        int h_scaled = FACE_SIZE;
        int w_scaled = FACE_SIZE;

        Log.i(TAG, "TESTTEST "+isVertical + " // " + faceBitmap.length + " // "+ faceRect.width() + " -- " + faceRect.height() + " -- " + bmp.getByteCount());
        bmp = Bitmap.createScaledBitmap(bmp, w_scaled, h_scaled, true);
        return bmp;
    }


    /* Take Inputs & CallModel & Take Outputs */
    private static float[] getFaceFeature(Bitmap bitmap, Context context) {
        // scaleFace always supplies a 160x160 bitmap.
        int imageTextureWidth = FACE_SIZE;
        int imageTextureHeight = FACE_SIZE;

        // подготавливаем данные
        int[] intValues = new int[imageTextureWidth * imageTextureHeight];

        bitmap.getPixels(intValues, 0, imageTextureWidth, 0, 0, imageTextureWidth, imageTextureHeight);

        float[] tensorInput = new float[imageTextureWidth * imageTextureHeight * 3];

        // Unpacks each ARGB pixel into interleaved R, G, B floats in 0..255 and drops alpha,
        // matching the HWC tensor layout.
        for (int i = 0, j = 0; i < imageTextureWidth * imageTextureHeight; i++) {
            tensorInput[j++] = (intValues[i] >> 16) & 0xff;// red
            tensorInput[j++] = (intValues[i] >> 8) & 0xff;// gren
            tensorInput[j++] = (intValues[i]) & 0xff;// blue
        }

        // mean
        float mean = Statistic.mean(tensorInput);
        // std dev
        float std = Statistic.std(tensorInput, mean);
        // normalize tensor
        for (int i = 0; i < tensorInput.length; i++) {
            // Standardizes each image to zero mean and unit deviation. A single-colour image has
            // std 0, so every value becomes NaN.
            tensorInput[i] = (tensorInput[i] - mean) / std;
        }

        inputBuffer.loadArray(tensorInput);
        try {
            LrFacenet.Outputs outputs = faceNet.process(inputBuffer);
            return outputs.getOutputFeature0AsTensorBuffer().getFloatArray();
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException is treated as a GPU failure. The flag is saved and the
            // service restarted so the next instance uses the CPU. This call returns an empty
            // vector.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("isGPUCrashed", true);
            editor.apply();
            FaceDetectorService.restart(context);/* перезагрузка сервиса */
            Log.d(TAG, "IllegalArgumentException e " + e.getMessage());
            e.printStackTrace();
            return new float[0];
        }
    }


    /**
     * Readings in m/s² are divided by 9.8 to give g. More than 0.5 g on y means Up and less than
     * -0.5 g means Down; otherwise the sign of x picks Left or Right.
     */
    private void getDeviceOrientation(SensorEvent sensorEvent) {
        float ax = sensorEvent.values[0] / 9.8f;
        float ay = sensorEvent.values[1] / 9.8f;
        if (ay > 0.5) deviceOrientation = Orientation.Up;
        else if (ay < -0.5) deviceOrientation = Orientation.Down;
        else if (ax > 0) deviceOrientation = Orientation.Left;
        else deviceOrientation = Orientation.Right;
    }

    public enum Orientation {
        Left, Right, Up, Down
    }
}
