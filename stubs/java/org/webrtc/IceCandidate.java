/*
 * Stand-in for org.webrtc.IceCandidate of io.getstream:stream-webrtc-android. The real one belongs
 * to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built against
 * Android's libc and can't load on this JVM, so this plain Java type takes its place here: same
 * package, names and signatures, only the members the app calls.
 */
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
