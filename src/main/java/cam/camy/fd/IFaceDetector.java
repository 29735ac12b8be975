/*
 * Detector contract taking raw frame bytes, a stop call, and a list of known faces.
 */
package cam.camy.fd;

import java.util.ArrayList;

public interface IFaceDetector {

    void process(byte[] rawData);
    void stop();

    void setMLFaces(ArrayList<MLFace> mlFaces);
}
