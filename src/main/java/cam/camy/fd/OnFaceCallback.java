/*
 * Receives new-face, recognition and debug movement-frame events.
 */
package cam.camy.fd;

public interface OnFaceCallback {
    void onFaceNew(MLFace face, boolean isVertical);
    void DEBUGShowMovementBitmap(byte[] data, int width, int height);
    void onFaceRecognized(MLFace face);
}
