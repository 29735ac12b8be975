// Stand-in for the WebRTC engine's peer connection (org.webrtc; the engine's natives can't load here): answers
// an offer from what it offers and what this end has, gathers one host candidate, and connects in process to
// the end whose ICE credentials and candidates it was given; then data channels and video frames flow between them.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  /**
   * Lacks WebRTC's onAddTrack and onTrack callbacks, so remote media shows up here only through
   * onAddStream.
   */
  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onConnectionChange(PeerConnectionState newState) {}
  }

  // Callbacks run on one "signaling thread", as the engine's do.
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });
  private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
  private static final Object LOCK = new Object();

  static void post(Runnable r) { SIGNALING.execute(r); }

  /** One m= section of a description. */
  private static class Section {
    String kind, mid, direction = "sendrecv";
    boolean rejected;
    final List<String[]> codecs = new ArrayList<>(); // {payload type, name/clock[/channels]}
    final List<String[]> msids = new ArrayList<>(); // {stream id, track id}
  }

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final String ufrag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
  private final Map<VideoTrack, VideoSink> forwarders = new HashMap<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription, remoteDescription;
  private String remoteUfrag;
  private boolean gathered, closed;
  private PeerConnection peer;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;

  /**
   * The configuration is ignored: no STUN or TURN server is contacted, so only a host candidate is
   * gathered, unlike WebRTC, which gathers from the configured ICE servers.
   */
  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    BY_UFRAG.put(ufrag, this);
  }

  public SignalingState signalingState() { return signalingState; }
  public IceConnectionState iceConnectionState() { return iceState; }
  public PeerConnectionState connectionState() { return connectionState; }
  public SessionDescription getLocalDescription() { return localDescription; }
  public SessionDescription getRemoteDescription() { return remoteDescription; }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    synchronized (LOCK) {
      if (closed) throw new IllegalStateException("PeerConnection is closed.");
      for (RtpSender s : senders) {
        if (s.track() == track) throw new IllegalStateException("Track already has a sender");
      }
      RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
      senders.add(sender);
      post(observer::onRenegotiationNeeded);
      return sender;
    }
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    synchronized (LOCK) {
      // An unset id is filled at once with twice the local channel count; WebRTC leaves it unset
      // until the SCTP transport is up and then picks an even or odd id by DTLS role.
      DataChannel channel = new DataChannel(label, init.id >= 0 ? init.id : dataChannels.size() * 2);
      // No onRenegotiationNeeded is raised here, where WebRTC raises it when the first data
      // channel is made.
      dataChannels.add(channel);
      if (peer != null) pairChannel(channel, peer);
      return channel;
    }
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    synchronized (LOCK) {
      if (closed) {
        post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (String kind : new String[] {"audio", "video"}) {
        boolean receive = constraints.isTrue("OfferToReceive" + (kind.equals("audio") ? "Audio" : "Video"));
        boolean any = false;
        for (RtpSender s : senders) {
          if (!s.track().kind().equals(kind)) continue;
          any = true;
          Section sec = newSection(kind, sections.size(), codecNames(kind, true, receive));
          sec.direction = receive ? "sendrecv" : "sendonly";
          sec.msids.add(new String[] {s.streamIds.isEmpty() ? "-" : s.streamIds.get(0), s.track().id()});
          sections.add(sec);
        }
        if (!any && receive) {
          Section sec = newSection(kind, sections.size(), codecNames(kind, false, true));
          sec.direction = "recvonly";
          sections.add(sec);
        }
      }
      if (!dataChannels.isEmpty()) sections.add(newSection("application", sections.size(), new ArrayList<>()));
      String sdp = write(sections);
      post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    synchronized (LOCK) {
      // Only HAVE_REMOTE_OFFER is accepted; WebRTC also answers in have-local-pranswer, as the
      // message says.
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        post(() -> sdpObserver.onCreateFailure(
            "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer."));
        return;
      }
      List<Section> answer = new ArrayList<>();
      Set<RtpSender> used = new LinkedHashSet<>();
      for (Section offered : parse(remoteDescription.description)) {
        Section sec = new Section();
        sec.kind = offered.kind;
        sec.mid = offered.mid;
        answer.add(sec);
        if (offered.kind.equals("application") || offered.rejected) {
          sec.rejected = offered.rejected;
          continue;
        }
        RtpSender sender = null;
        for (RtpSender s : senders) {
          if (!used.contains(s) && s.track().kind().equals(offered.kind)) {
            sender = s;
            break;
          }
        }
        boolean send = sender != null && (offered.direction.equals("sendrecv") || offered.direction.equals("recvonly"));
        boolean receive = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
        List<String> supported = codecNames(offered.kind, send, receive);
        for (String[] c : offered.codecs) {
          if (supported.contains(c[1].split("/")[0].toUpperCase())) sec.codecs.add(c);
        }
        if (sec.codecs.isEmpty()) {
          sec.rejected = true;
          sec.direction = "inactive";
          continue;
        }
        if (send) {
          used.add(sender);
          sec.msids.add(new String[] {sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0), sender.track().id()});
        }
        sec.direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
      }
      String sdp = write(answer);
      post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
    synchronized (LOCK) {
      String error = applyDescription(desc, true);
      if (error != null) {
        post(() -> sdpObserver.onSetFailure(error));
        return;
      }
      localDescription = desc;
      post(sdpObserver::onSetSuccess);
      if (!gathered) {
        gathered = true;
        Section first = null;
        List<Section> sections = parse(desc.description);
        for (Section s : sections) {
          if (!s.rejected) {
            first = s;
            break;
          }
        }
        int index = sections.indexOf(first);
        String mid = first == null ? "0" : first.mid;
        String candidate = "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local "
            + (49152 + (ufrag.hashCode() & 0x3fff)) + " typ host generation 0 ufrag " + ufrag + " network-id 1";
        post(() -> {
          observer.onIceGatheringChange(IceGatheringState.GATHERING);
          observer.onIceCandidate(new IceCandidate(mid, Math.max(0, index), candidate));
          observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
      }
      tryConnect();
    }
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
    synchronized (LOCK) {
      String error = applyDescription(desc, false);
      if (error != null) {
        post(() -> sdpObserver.onSetFailure(error));
        return;
      }
      remoteDescription = desc;
      remoteUfrag = attribute(desc.description, "a=ice-ufrag:");
      Map<String, MediaStream> streams = new HashMap<>();
      for (Section s : parse(desc.description)) {
        for (String[] msid : s.msids) {
          if (remoteTracks.containsKey(msid[1])) continue;
          MediaStream stream = streams.get(msid[0]);
          if (stream == null) streams.put(msid[0], stream = new MediaStream(msid[0]));
          if (s.kind.equals("video")) {
            VideoTrack track = new VideoTrack(msid[1], new VideoSource(false));
            stream.addTrack(track);
            remoteTracks.put(msid[1], track);
          } else {
            AudioTrack track = new AudioTrack(msid[1], null);
            stream.addTrack(track);
            remoteTracks.put(msid[1], track);
          }
        }
      }
      post(sdpObserver::onSetSuccess);
      for (MediaStream stream : streams.values()) post(() -> observer.onAddStream(stream));
      tryConnect();
    }
  }

  /** Null when the description fits the signaling state; it then moves the state on. */
  private String applyDescription(SessionDescription desc, boolean local) {
    if (closed) return "Called in wrong state: closed";
    if (desc == null || desc.description == null || !desc.description.startsWith("v=0") || !desc.description.contains("\nm=")) {
      return "SessionDescription is NULL or failed to parse.";
    }
    SignalingState next = null;
    if (desc.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
      next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    } else if (desc.type == SessionDescription.Type.ANSWER
        && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
      next = SignalingState.STABLE;
    }
    if (next == null) {
      return "Failed to set " + (local ? "local " : "remote ") + desc.type.canonicalForm() + " sdp: Called in wrong state: "
          + signalingState;
    }
    SignalingState state = next;
    signalingState = state;
    post(() -> observer.onSignalingChange(state));
    return null;
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (LOCK) {
      if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) return false;
      // Only the ufrag word is checked; WebRTC also matches sdpMid or sdpMLineIndex to a remote
      // media section and refuses the candidate otherwise.
      String[] words = candidate.sdp.split(" ");
      String from = null;
      for (int i = 0; i + 1 < words.length; i++) if (words[i].equals("ufrag")) from = words[i + 1];
      if (from != null && !from.equals(remoteUfrag)) return false;
      remoteCandidates.add(candidate);
      tryConnect();
      return true;
    }
  }

  private boolean readyToConnect() {
    return !closed && peer == null && localDescription != null && remoteDescription != null
        && signalingState == SignalingState.STABLE && !remoteCandidates.isEmpty();
  }

  private void tryConnect() {
    if (!readyToConnect()) return;
    PeerConnection other = remoteUfrag == null ? null : BY_UFRAG.get(remoteUfrag);
    if (other == null || !ufrag.equals(other.remoteUfrag) || !other.readyToConnect()) return;
    peer = other;
    other.peer = this;
    PeerConnection offerer = localDescription.type == SessionDescription.Type.OFFER ? this : other;
    PeerConnection answerer = offerer == this ? other : this;
    for (DataChannel channel : offerer.dataChannels) offerer.pairChannel(channel, answerer);
    linkMedia(this, other);
    linkMedia(other, this);
    // States jump from checking to connected in one step with no connectivity checks or DTLS
    // handshake, both of which WebRTC runs before reporting connected.
    setStates(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
    other.setStates(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
    setStates(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
    other.setStates(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
  }

  private void pairChannel(DataChannel channel, PeerConnection answerer) {
    DataChannel other = new DataChannel(channel.label(), channel.id());
    answerer.dataChannels.add(other);
    DataChannel.pair(channel, other);
    post(() -> answerer.observer.onDataChannel(other));
  }

  /** Frames of the video tracks `from` sends go into the matching remote tracks of `to`. */
  private static void linkMedia(PeerConnection from, PeerConnection to) {
    // Frames go across as the same VideoFrame objects, unencoded; WebRTC sends them encoded with
    // the negotiated codec, so the far side gets new, decoded frames.
    for (Section s : parse(from.localDescription.description)) {
      for (String[] msid : s.msids) {
        MediaStreamTrack remote = to.remoteTracks.get(msid[1]);
        for (RtpSender sender : from.senders) {
          if (sender.track().id().equals(msid[1]) && sender.track() instanceof VideoTrack && remote instanceof VideoTrack) {
            VideoSource sink = ((VideoTrack) remote).source;
            VideoSink forward = frame -> sink.getCapturerObserver().onFrameCaptured(frame);
            ((VideoTrack) sender.track()).addSink(forward);
            from.forwarders.put((VideoTrack) sender.track(), forward);
          }
        }
      }
    }
  }

  private void setStates(IceConnectionState ice, PeerConnectionState pc) {
    iceState = ice;
    connectionState = pc;
    post(() -> {
      observer.onIceConnectionChange(ice);
      observer.onConnectionChange(pc);
    });
  }

  public void close() {
    synchronized (LOCK) {
      if (closed) return;
      closed = true;
      signalingState = SignalingState.CLOSED;
      iceState = IceConnectionState.CLOSED;
      connectionState = PeerConnectionState.CLOSED;
      BY_UFRAG.remove(ufrag);
      for (DataChannel c : dataChannels) c.close();
      for (Map.Entry<VideoTrack, VideoSink> e : forwarders.entrySet()) e.getKey().removeSink(e.getValue());
      forwarders.clear();
      PeerConnection other = peer;
      peer = null;
      if (other != null && !other.closed) {
        other.peer = null;
        other.setStates(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
      }
    }
  }

  public void dispose() {
    close();
    synchronized (LOCK) {
      // Senders are dropped without being disposed, where WebRTC's dispose also disposes each
      // sender, receiver and transceiver.
      senders.clear();
    }
  }

  private List<String> codecNames(String kind, boolean send, boolean receive) {
    List<String> names = new ArrayList<>();
    if (kind.equals("audio")) {
      // Audio codecs are a fixed list; WebRTC takes them from the audio encoder and decoder
      // factories its connection factory was built with.
      names.addAll(Arrays.asList("OPUS", "G722", "PCMU", "PCMA"));
      return names;
    }
    if (send) for (VideoCodecInfo c : factory.encoderFactory.getSupportedCodecs()) names.add(c.name.toUpperCase());
    if (receive) {
      for (VideoCodecInfo c : factory.decoderFactory.getSupportedCodecs()) {
        if (c != null && !names.contains(c.name.toUpperCase())) names.add(c.name.toUpperCase());
      }
    }
    return names;
  }

  private Section newSection(String kind, int mid, List<String> codecs) {
    Section s = new Section();
    s.kind = kind;
    s.mid = String.valueOf(mid);
    int pt = kind.equals("audio") ? 111 : 96;
    for (String name : codecs) {
      s.codecs.add(new String[] {String.valueOf(pt++), kind.equals("audio")
          ? (name.equals("OPUS") ? "opus/48000/2" : name + "/8000") : name + "/90000"});
    }
    return s;
  }

  /**
   * Writes a bare SDP with no c= line, ice-pwd, DTLS fingerprint, setup or rtcp-mux attribute, all
   * of which WebRTC writes into its media sections.
   */
  private String write(List<Section> sections) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs((long) ufrag.hashCode()) + " 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n");
    StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
    for (Section s : sections) if (!s.rejected) bundle.append(' ').append(s.mid);
    sdp.append(bundle).append("\r\n");
    for (Section s : sections) {
      String port = s.rejected ? "0" : "9";
      if (s.kind.equals("application")) {
        sdp.append("m=application ").append(port).append(" UDP/DTLS/SCTP webrtc-datachannel\r\n");
      } else {
        sdp.append("m=").append(s.kind).append(' ').append(port).append(" UDP/TLS/RTP/SAVPF");
        for (String[] c : s.codecs) sdp.append(' ').append(c[0]);
        sdp.append("\r\n");
      }
      sdp.append("a=mid:").append(s.mid).append("\r\na=ice-ufrag:").append(ufrag).append("\r\n");
      if (s.kind.equals("application")) {
        sdp.append("a=sctp-port:5000\r\n");
        continue;
      }
      sdp.append('a').append('=').append(s.direction).append("\r\n");
      for (String[] m : s.msids) sdp.append("a=msid:").append(m[0]).append(' ').append(m[1]).append("\r\n");
      for (String[] c : s.codecs) sdp.append("a=rtpmap:").append(c[0]).append(' ').append(c[1]).append("\r\n");
    }
    return sdp.toString();
  }

  private static List<Section> parse(String sdp) {
    List<Section> out = new ArrayList<>();
    Section cur = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        cur = new Section();
        String[] p = line.substring(2).split(" ");
        cur.kind = p[0];
        cur.rejected = p.length > 1 && p[1].equals("0");
        out.add(cur);
      } else if (cur == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        cur.mid = line.substring(6);
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
        cur.direction = line.substring(2);
      } else if (line.startsWith("a=msid:")) {
        cur.msids.add(line.substring(7).split(" ", 2));
      } else if (line.startsWith("a=rtpmap:")) {
        cur.codecs.add(line.substring(9).split(" ", 2));
      }
    }
    for (int i = 0; i < out.size(); i++) if (out.get(i).mid == null) out.get(i).mid = String.valueOf(i);
    return out;
  }

  private static String attribute(String sdp, String prefix) {
    for (String line : sdp.split("\r?\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
    return null;
  }
}
