/*
 * Stand-in for org.webrtc.CameraVideoCapturer of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  public interface CameraEventsHandler {}

  public interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
