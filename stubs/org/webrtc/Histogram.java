// Stand-in for the WebRTC engine's metrics histogram (org.webrtc; the engine's natives can't load here): counts samples per value.
package org.webrtc;

import java.util.Map;
import java.util.TreeMap;

class Histogram {
  private final String name;
  private final int min;
  private final int max;
  private final Map<Integer, Integer> samples = new TreeMap<>();

  private Histogram(String name, int min, int max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  static Histogram createCounts(String name, int min, int max, int bucketCount) {
    return new Histogram(name, min, max);
  }

  static Histogram createEnumeration(String name, int max) {
    return new Histogram(name, 0, max);
  }

  synchronized void addSample(int sample) {
    int value = Math.max(min, Math.min(max, sample));
    Integer n = samples.get(value);
    samples.put(value, n == null ? 1 : n + 1);
  }

  @Override public synchronized String toString() { return name + samples; }
}
