/*
 * Stand-in for org.webrtc.Camera2Enumerator of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls. It lists a back camera "0"
 * and a front camera "1"; their capturers open no camera and only keep their state.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
  private static final String[] DEVICE_NAMES = {"0", "1"};

  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    return DEVICE_NAMES.clone();
  }

  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new StandInCameraCapturer(deviceName);
  }

  private static final class StandInCameraCapturer implements CameraVideoCapturer {
    private String deviceName;
    private boolean initialized;
    private boolean capturing;

    StandInCameraCapturer(String deviceName) {
      this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
        CapturerObserver capturerObserver) {
      initialized = true;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
      if (!initialized) {
        throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
      }
      capturing = true;
    }

    @Override
    public void stopCapture() {
      capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override
    public void dispose() {
      capturing = false;
    }

    @Override
    public boolean isScreencast() {
      return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      if (!capturing) {
        if (switchEventsHandler != null) {
          switchEventsHandler.onCameraSwitchError("Camera switch: camera is not running.");
        }
        return;
      }
      deviceName = "1".equals(deviceName) ? "0" : "1";
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone("1".equals(deviceName));
      }
    }
  }
}
