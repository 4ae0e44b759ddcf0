/*
 * Stand-in for org.webrtc.SessionDescription of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    OFFER,
    PRANSWER,
    ANSWER,
    ROLLBACK;

    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
