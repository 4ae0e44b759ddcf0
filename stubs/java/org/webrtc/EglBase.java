/*
 * Stand-in for org.webrtc.EglBase of io.getstream:stream-webrtc-android. The real one belongs to
 * the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built against
 * Android's libc and can't load on this JVM, so this plain Java type takes its place here: same
 * package, names and signatures, only the members the app calls. There is no EGL here: a context
 * is a plain object shared by the renderers and codecs.
 */
package org.webrtc;

public interface EglBase {
  public static interface Context {}

  public static EglBase create() {
    final Context context = new Context() {};
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
