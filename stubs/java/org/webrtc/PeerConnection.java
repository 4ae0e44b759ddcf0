/*
 * Stand-in for org.webrtc.PeerConnection of io.getstream:stream-webrtc-android. The real one
 * belongs to the Java face of WebRTC's native engine (jingle_peerconnection_so), which is built
 * against Android's libc and can't load on this JVM, so this plain Java type takes its place here:
 * same package, names and signatures, only the members the app calls. Negotiation is done for real
 * in text, so two app instances in one JVM can meet through the signalling server:
 * createOffer/createAnswer write an SDP whose a=msid lines name the local tracks;
 * setRemoteDescription turns the other side's a=msid lines into remote tracks
 * (Observer.onAddTrack); setLocalDescription yields one host candidate per m-section
 * (Observer.onIceCandidate); addIceCandidate is accepted once a remote description is set; and the
 * connection state goes CONNECTING then CONNECTED as soon as both descriptions and a remote
 * candidate are in place. No packet is sent. Every observer is called on the calling thread,
 * before the method returns.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE,
    HAVE_LOCAL_OFFER,
    HAVE_LOCAL_PRANSWER,
    HAVE_REMOTE_OFFER,
    HAVE_REMOTE_PRANSWER,
    CLOSED
  }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) {
      this.urls = urls;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static class Builder {
      private final List<String> urls;

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public IceServer createIceServer() {
        return new IceServer(urls);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
      this.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    }
  }

  /** One m-section of an SDP, as far as this stand-in reads and writes it. */
  private static final class Section {
    final String kind;
    String mid;
    String direction = "sendrecv";
    String streamId;
    String trackId;

    Section(String kind) {
      this.kind = kind;
    }

    boolean sends() {
      return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    boolean receives() {
      return direction.equals("sendrecv") || direction.equals("recvonly");
    }
  }

  private static final AtomicLong NEXT_ID = new AtomicLong(1);
  private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};

  private final Observer observer;
  private final long id = NEXT_ID.getAndIncrement();
  private final String iceUfrag = "sc" + id;
  private final List<MediaStreamTrack> localTracks = new ArrayList<>();
  private final Map<MediaStreamTrack, String> localStreamIds = new HashMap<>();
  private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private boolean remoteCandidateAdded;
  private boolean closed;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed) {
      sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
      return;
    }
    List<Section> sections = new ArrayList<>();
    for (String kind : KINDS) {
      MediaStreamTrack track = localTrack(kind);
      String receiveKey = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
          ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
      if (track == null && (constraints == null || !constraints.isTrue(receiveKey))) {
        continue;
      }
      Section section = new Section(kind);
      section.mid = String.valueOf(sections.size());
      if (track == null) {
        section.direction = "recvonly";
      } else {
        section.streamId = localStreamIds.get(track);
        section.trackId = track.id();
      }
      sections.add(section);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, true)));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
      return;
    }
    List<Section> sections = new ArrayList<>();
    List<MediaStreamTrack> used = new ArrayList<>();
    for (Section offered : read(remoteDescription.description)) {
      Section section = new Section(offered.kind);
      section.mid = offered.mid;
      MediaStreamTrack track = localTrack(offered.kind);
      boolean send = track != null && !used.contains(track) && offered.receives();
      boolean receive = offered.sends();
      section.direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
      if (send) {
        used.add(track);
        section.streamId = localStreamIds.get(track);
        section.trackId = track.id();
      }
      sections.add(section);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, false)));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = nextState(sdp.type, true);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm()
          + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    localDescription = sdp;
    changeSignalingState(next);
    sdpObserver.onSetSuccess();
    // Gathering yields one host candidate per m-section, each time a description is applied.
    List<Section> sections = read(sdp.description);
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    for (int index = 0; index < sections.size(); index++) {
      // Every candidate is made up: a fixed priority, the loopback address and one port of 40000 +
      // id % 20000 shared by all m-sections. For example, the connection with id 3 uses 40003. The
      // real engine gathers the device's actual network interfaces instead.
      observer.onIceCandidate(new IceCandidate(sections.get(index).mid, index,
          "candidate:" + id + index + " 1 udp 2122260223 127.0.0.1 " + (40000 + id % 20000)
              + " typ host generation 0 ufrag " + iceUfrag));
    }
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    maybeConnect();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = nextState(sdp.type, false);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm()
          + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    remoteDescription = sdp;
    changeSignalingState(next);
    // Each track the other side sends, named by its a=msid line, shows up here once.
    for (Section section : read(sdp.description)) {
      if (!section.sends() || section.trackId == null || remoteTracks.containsKey(section.trackId)) {
        continue;
      }
      MediaStreamTrack track = section.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)
          ? new VideoTrack(section.trackId) : new AudioTrack(section.trackId);
      remoteTracks.put(section.trackId, track);
      observer.onAddTrack(new RtpReceiver(track),
          new MediaStream[] {new MediaStream(section.streamId == null ? "-" : section.streamId)});
    }
    sdpObserver.onSetSuccess();
    maybeConnect();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
      return false;
    }
    remoteCandidateAdded = true;
    maybeConnect();
    return true;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (track == null || streamIds == null) {
      throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
    }
    if (closed || localTracks.contains(track)) {
      throw new IllegalStateException("C++ addTrack failed.");
    }
    localTracks.add(track);
    localStreamIds.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    observer.onRenegotiationNeeded();
    return new RtpSender(track);
  }

  public SignalingState signalingState() {
    return signalingState;
  }

  public PeerConnectionState connectionState() {
    return connectionState;
  }

  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    connectionState = PeerConnectionState.CLOSED;
    changeSignalingState(SignalingState.CLOSED);
  }

  /** Closes, then disposes the remote tracks (which drops their sinks), as the real one does. */
  public void dispose() {
    close();
    for (MediaStreamTrack track : remoteTracks.values()) {
      track.dispose();
    }
    remoteTracks.clear();
  }

  private MediaStreamTrack localTrack(String kind) {
    for (MediaStreamTrack track : localTracks) {
      if (track.kind().equals(kind)) {
        return track;
      }
    }
    return null;
  }

  /** JSEP's offer/answer states; null when the description may not be applied now. */
  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    if (closed) {
      return null;
    }
    if (type == SessionDescription.Type.OFFER) {
      SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
      return signalingState == SignalingState.STABLE || signalingState == mine ? mine : null;
    }
    if (type == SessionDescription.Type.ANSWER) {
      SignalingState expected = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
      return signalingState == expected ? SignalingState.STABLE : null;
    }
    // Any type other than OFFER or ANSWER ends here and fails through onSetFailure. This includes
    // a provisional answer, which the real engine applies in the matching state.
    return null;
  }

  private void changeSignalingState(SignalingState next) {
    if (signalingState != next) {
      signalingState = next;
      observer.onSignalingChange(next);
    }
  }

  /**
   * This is the only place the connection state moves forward. Nothing here ever reports
   * DISCONNECTED or FAILED, which the real engine does when connectivity checks fail or the path
   * is lost.
   */
  private void maybeConnect() {
    if (closed || connectionState == PeerConnectionState.CONNECTED || localDescription == null
        || remoteDescription == null || !remoteCandidateAdded) {
      return;
    }
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    connectionState = PeerConnectionState.CONNECTING;
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    connectionState = PeerConnectionState.CONNECTED;
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  private String write(List<Section> sections, boolean offer) {
    StringBuilder sdp = new StringBuilder();
    List<String> mids = new ArrayList<>();
    List<String> streams = new ArrayList<>();
    for (Section section : sections) {
      mids.add(section.mid);
      if (section.streamId != null && !streams.contains(section.streamId)) {
        streams.add(section.streamId);
      }
    }
    sdp.append("v=0\r\n")
        .append("o=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n")
        .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n")
        .append("a=msid-semantic: WMS ").append(String.join(" ", streams)).append("\r\n");
    for (Section section : sections) {
      boolean audio = section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
      // Each m-line carries one fixed codec (Opus as 111, VP8 as 96) and no DTLS fingerprint. A
      // real description lists the codecs its factories support, together with a fingerprint.
      sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ")
          .append(audio ? "111" : "96").append("\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
          .append("a=ice-pwd:standinstandinstandin").append(id).append("\r\n")
          .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
          .append("a=mid:").append(section.mid).append("\r\n")
          .append("a=").append(section.direction).append("\r\n");
      if (section.trackId != null) {
        sdp.append("a=msid:").append(section.streamId).append(' ').append(section.trackId).append("\r\n");
      }
      sdp.append("a=rtcp-mux\r\n")
          .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }
    return sdp.toString();
  }

  /**
   * Only m=, a=mid, direction and a=msid lines are read, and nothing is validated. A malformed
   * description that the real engine would reject with onSetFailure is applied here.
   */
  private static List<Section> read(String sdp) {
    List<Section> sections = new ArrayList<>();
    Section current = null;
    for (String rawLine : sdp.split("\n")) {
      String line = rawLine.trim();
      if (line.startsWith("m=")) {
        int space = line.indexOf(' ');
        current = new Section(space < 0 ? line.substring(2) : line.substring(2, space));
        current.mid = String.valueOf(sections.size());
        sections.add(current);
      } else if (current == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        current.mid = line.substring("a=mid:".length());
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
          || line.equals("a=inactive")) {
        current.direction = line.substring(2);
      } else if (line.startsWith("a=msid:")) {
        String[] parts = line.substring("a=msid:".length()).split(" ");
        current.streamId = parts[0];
        current.trackId = parts.length > 1 ? parts[1] : parts[0];
      }
    }
    return sections;
  }
}
