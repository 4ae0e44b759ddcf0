/*
 * Stand-in for org.webrtc.MediaStreamTrack of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls. A track is a named object
 * that can be enabled and disposed.
 */
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    checkTrackExists();
    return id;
  }

  public String kind() {
    checkTrackExists();
    return kind;
  }

  public boolean enabled() {
    checkTrackExists();
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    checkTrackExists();
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }

  // Like the real track, a disposed one may not be used any more.
  void checkTrackExists() {
    if (disposed) {
      throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
  }

  @Override
  public String toString() {
    return kind + ":" + id;
  }
}
