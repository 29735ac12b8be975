// Stand-in for the WebRTC engine's reference counter (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCount {
  private final AtomicInteger count = new AtomicInteger(1);
  private final Runnable onZero;

  RefCount(Runnable onZero) { this.onZero = onZero; }

  void retain() {
    if (count.incrementAndGet() < 2) throw new IllegalStateException("retain() called on an object with refcount < 1");
  }

  void release() {
    int n = count.decrementAndGet();
    if (n < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
    if (n == 0 && onZero != null) onZero.run();
  }
}
