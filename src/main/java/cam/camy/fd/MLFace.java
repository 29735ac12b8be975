/*
 * Holds one known face: its feature vectors, their averaged center used for cosine matching
 * against new vectors, a bitmap copy, a stored id and a display name. The center reflects the
 * vectors only after updateCenterOfFeatures runs.
 */
package cam.camy.fd;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class MLFace {
    //processing
    public ArrayList<float[]> features = new ArrayList<>();
    public float[] featuresCenter;

    //db
    public String id;
    public String name = "Unnamed";

    //view
    public Bitmap bitmap;
    public boolean isV = false;
    public final long timeCreated = System.currentTimeMillis();

    //tmp
    public int timesRecognized = 1;

    /**
     * Starts with one vector, so features is not empty here; the bitmap is copied as immutable.
     */
    public MLFace(float[] features, Bitmap bitmap, String firebaseId) {
        this.features.add(features);
        // separate copy so recomputing the center does not overwrite the first feature vector
        this.featuresCenter = features.clone();
        this.bitmap = bitmap.copy(bitmap.getConfig(), false);
        this.id = firebaseId;
    }

    public void setName(String name) {
        // A name equal to the id counts as no name and resets to the default.
        if (Objects.equals(name, id)) {
            this.name = "Unnamed";
        } else {
            this.name = name;
        }
    }

    /**
     * Element-wise mean of all vectors, e.g. [1,3] and [3,5] give [2,4]; each vector needs at
     * least featuresCenter's length.
     */
    public void updateCenterOfFeatures() {
        Arrays.fill(featuresCenter, 0);

        for (int i = 0; i < featuresCenter.length; i++) {
            for (float[] feature : features) {
                featuresCenter[i] += feature[i];
            }
            featuresCenter[i] /= features.size();
        }
    }

    /**
     * Cosine similarity in [-1,1]; a zero-magnitude vector gives 0/0, so NaN. Loops over
     * otherFeatures, so it must not be longer than the center.
     */
    public double cosineOfCenter(float[] otherFeatures) {
        double magnitude1 = getMagnitude(featuresCenter);
        double magnitude2 = getMagnitude(otherFeatures);
        double dot = 0.0;

        for (int i = 0; i < otherFeatures.length; i++) {
            dot += featuresCenter[i] * otherFeatures[i];
        }

        return dot / (magnitude1 * magnitude2);
    }

    /**
     * Euclidean length summed in float, e.g. [3,4] gives 5.
     */
    public final double getMagnitude(float[] features) {
        float squareSum = 0;
        for (float feature : features) {
            squareSum += Math.pow(feature, 2);
        }
        return Math.sqrt(squareSum);
    }

}
