// Stand-in for CameraX (a camera device that can't be had here): what can be bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
