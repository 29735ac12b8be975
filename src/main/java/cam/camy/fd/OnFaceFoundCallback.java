/*
 * Receives detected ML Kit faces with the raw frame, bounding box, flip flag and frame size.
 */
package cam.camy.fd;

import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;

import java.util.List;

public interface OnFaceFoundCallback {
    void onFacesFound(List<Face> face, byte[] rawImage, Rect faceBoundingBox, boolean shouldFlip, int width, int height);
}
