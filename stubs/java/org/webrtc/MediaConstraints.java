/*
 * Stand-in for org.webrtc.MediaConstraints of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  /** True when a mandatory or optional constraint sets key to "true" (stand-in helper). */
  boolean isTrue(String key) {
    List<KeyValuePair> all = new ArrayList<>(mandatory);
    all.addAll(optional);
    for (KeyValuePair pair : all) {
      if (pair.getKey().equals(key) && "true".equalsIgnoreCase(pair.getValue())) {
        return true;
      }
    }
    return false;
  }
}
