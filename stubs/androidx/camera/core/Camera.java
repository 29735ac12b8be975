// Stand-in for CameraX (a camera device that can't be had here): a bound camera.
package androidx.camera.core;

public interface Camera {
}
