// Stand-in for CameraX (a camera device that can't be had here): a frame's capture facts.
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();
}
