// Stand-in for the WebRTC engine's media constraints (org.webrtc; the engine's natives can't load here).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  /**
   * Unlike the engine's class, pairs in this stub have no equals, hashCode or toString overrides,
   * so two pairs with the same key and value are not equal here.
   */
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() { return key; }
    public String getValue() { return value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  boolean isTrue(String key) {
    for (KeyValuePair p : mandatory) if (p.key.equals(key)) return "true".equalsIgnoreCase(p.value);
    for (KeyValuePair p : optional) if (p.key.equals(key)) return "true".equalsIgnoreCase(p.value);
    return false;
  }
}
