// Stand-in for the WebRTC engine's EGL wrapper (org.webrtc; the engine's natives can't load here): keeps the surface bound and current; no GL runs here.
package org.webrtc;

import android.view.Surface;

public class EglBase {
  public static final int[] CONFIG_PLAIN = {};
  public static final int[] CONFIG_RECORDABLE = {0x3142, 1};

  public static class Context {}

  private final Context context = new Context();
  private Surface surface;
  private boolean current;
  private boolean released;
  private int framesSwapped;

  public static EglBase create() { return new EglBase(); }
  /**
   * Both arguments are ignored: the new instance neither shares a context nor applies the
   * attributes, unlike WebRTC's EglBase.create.
   */
  public static EglBase create(Context sharedContext, int[] configAttributes) { return new EglBase(); }

  public Context getEglBaseContext() { return context; }

  public void createSurface(Surface surface) {
    if (this.surface != null) throw new RuntimeException("Already has an EGLSurface");
    if (surface == null) throw new IllegalArgumentException("Input must be a Surface");
    this.surface = surface;
  }

  public void makeCurrent() {
    if (released || surface == null) throw new RuntimeException("No EGLSurface - can't make current");
    current = true;
  }

  public void swapBuffers() {
    if (!current) throw new RuntimeException("No EGLSurface - can't swap buffers");
    framesSwapped++;
  }

  public void release() {
    released = true;
    current = false;
    surface = null;
  }
}
