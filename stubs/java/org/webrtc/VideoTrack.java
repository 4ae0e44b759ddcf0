/*
 * Stand-in for org.webrtc.VideoTrack of io.getstream:stream-webrtc-android. The real one belongs
 * to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built against
 * Android's libc and can't load on this JVM, so this plain Java type takes its place here: same
 * package, names and signatures, only the members the app calls. Adding a SurfaceViewRenderer as a
 * sink makes that renderer record this track as the one it shows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new ArrayList<>();

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    }
    checkTrackExists();
    if (!sinks.contains(sink)) {
      sinks.add(sink);
      if (sink instanceof SurfaceViewRenderer) {
        ((SurfaceViewRenderer) sink).attachTrack(this);
      }
    }
  }

  public void removeSink(VideoSink sink) {
    checkTrackExists();
    if (sinks.remove(sink) && sink instanceof SurfaceViewRenderer) {
      ((SurfaceViewRenderer) sink).detachTrack(this);
    }
  }

  @Override
  public void dispose() {
    for (VideoSink sink : new ArrayList<>(sinks)) {
      removeSink(sink);
    }
    super.dispose();
  }
}
