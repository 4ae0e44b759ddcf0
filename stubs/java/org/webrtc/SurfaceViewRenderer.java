/*
 * Stand-in for org.webrtc.SurfaceViewRenderer of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls. It draws nothing: it records
 * the track whose sink it is, and shownTrackId() (stand-in only) tells it.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private boolean initialized;
  private VideoTrack shownTrack;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    // The real renderer refuses a second init before release.
    if (initialized) {
      throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
    }
    initialized = true;
  }

  public void release() {
    initialized = false;
  }

  public void setMirror(boolean mirror) {}

  /**
   * Stand-in only: the id of the track this renderer would draw, or null when it is no track's
   * sink or is not initialized (a real renderer drops frames then).
   */
  public String shownTrackId() {
    return initialized && shownTrack != null ? shownTrack.id() : null;
  }

  void attachTrack(VideoTrack track) {
    shownTrack = track;
  }

  void detachTrack(VideoTrack track) {
    if (shownTrack == track) {
      shownTrack = null;
    }
  }
}
