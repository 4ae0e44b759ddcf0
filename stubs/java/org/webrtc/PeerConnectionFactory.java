/*
 * Stand-in for org.webrtc.PeerConnectionFactory of io.getstream:stream-webrtc-android. The real
 * one belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is
 * built against Android's libc and can't load on this JVM, so this plain Java type takes its place
 * here: same package, names and signatures, only the members the app calls. Tracks are named
 * objects; no device, codec or thread is made.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static boolean initialized;

  private boolean disposed;

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      synchronized (PeerConnectionFactory.class) {
        // Same rule as the real factory.
        if (!initialized) {
          throw new IllegalStateException("PeerConnectionFactory.initialize was not called before"
              + " creating a PeerConnectionFactory.");
        }
      }
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {}

  public static synchronized void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    checkPeerConnectionFactoryExists();
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkPeerConnectionFactoryExists();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkPeerConnectionFactoryExists();
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkPeerConnectionFactoryExists();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkPeerConnectionFactoryExists();
    return new VideoTrack(id);
  }

  public void dispose() {
    disposed = true;
  }

  private void checkPeerConnectionFactoryExists() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }
}
