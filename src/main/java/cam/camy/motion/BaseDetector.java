/*
 * Shared detection flag and contour drawing settings, thickness and OpenCV color, for motion
 * detectors.
 */
package cam.camy.motion;

import org.opencv.core.Scalar;

abstract public class BaseDetector {
    public boolean targetDetected = false;
    public int contourThickness = 2;
    public Scalar contourColor = new Scalar(0, 0, 255);

    public boolean isDetected() {
        return targetDetected;
    }
}
