/*
 * Stand-in for org.webrtc.VideoSource of io.getstream:stream-webrtc-android. The real one belongs
 * to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built against
 * Android's libc and can't load on this JVM, so this plain Java type takes its place here: same
 * package, names and signatures, only the members the app calls. No frames flow: a source only
 * hands out its capturer observer.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {};

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}
