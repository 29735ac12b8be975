/*
 * Runs one viewer's WebRTC session on the camera side. connect builds the peer connection,
 * attaches the camera tracks and starts two Firestore listeners: one waits for the offer and the
 * other collects the viewer's candidates. The first offer seen launches answer, which sets the
 * remote description, adds any candidates that came before it and publishes the answer. Peer
 * connection callbacks are posted to the main thread, so commands, state replies and teardown run
 * there. closeAndDispose ends the session by removing both listeners, disposing the connection
 * through the base class and deleting the signalling document.
 */
package cam.camy

import android.util.Log

import cam.camy.viewersconnections.ViewersConnectionsManager1
import cam.camy.viewersconnections.ViewersConnectionsManager2

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * The camera side of one viewer, signalled through Firestore document `u/{uid}/c/{viewerId}`: the viewer
 * writes its offer in field "o" and its ICE candidates into the document's collection "vi" (fields "c" sdp,
 * "m" mid, "i" m-line index); this side writes the answer in "a" and its candidates into "ci". The streams come
 * from ViewersConnectionsManager2 when useCam2 is set, else from ViewersConnectionsManager1; `side` is the
 * camera side the viewer asked for. Commands arrive as JSON on the viewer's data channel: {"torch": Boolean},
 * {"quality": short side}, {"zoom": Float}, {"switch": "B" or "F"}; once the channel is open this side sends
 * {"maxZoom": Int, "torch": Boolean}.
 */
class FirebaseRtcClient(private val viewerId: String, private val height: Int, private val side: String) : WebRtcClient() {
    /**
     * Registrations of the two snapshot listeners added in connect; closeAndDispose removes each
     * one and empties the list.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Viewer candidates that arrive before the offer is applied. They wait here because they
     * cannot be added without a remote description, and answer adds them in arrival order.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Set before answer is launched, so later snapshots of the same document, including the one
     * caused by writing "a", do not answer again.
     */
    private var answered = false
    /**
     * The torch state the viewer last asked for. It starts off and is reported back by sendState.
     */
    private var isTorchOn = false

    /**
     * Built on first use. connect's listeners, answer, the candidate writes and closeAndDispose
     * all address this same document.
     */
    private val doc by lazy {
        FirebaseFirestore.getInstance().collection("u").document(FirebaseAuth.getInstance().uid ?: "")
            .collection("c").document(viewerId)
    }

    override fun connect() {
        // The app names no ICE server: candidates are the hosts' own.
        val config = PeerConnection.RTCConfiguration(emptyList())
        // If no peer connection can be made, the session is torn down at once, and that also
        // deletes the signalling document.
        val pc = peerConnectionFactory.createPeerConnection(config, pcObserver) ?: return closeAndDispose()
        peerConnection = pc
        // Manager2 returns a collection of streams and Manager1 a single stream; both become a
        // list, so the track grouping below handles either.
        val streams: List<MediaStream> = if (useCam2) {
            ViewersConnectionsManager2.createStream(side, height, keepQuality = false).toList()
        } else {
            listOf(ViewersConnectionsManager1.createStream(side, height, keepQuality = false))
        }
        // The Camera2 streams share one audio track: each track gets one sender, listing every stream it is in.
        val streamIdsOf = linkedMapOf<MediaStreamTrack, MutableList<String>>()
        // Example: stream A (video v1, audio a) and stream B (video v2, audio a) give v1→[A],
        // a→[A, B] and v2→[B]. That makes three senders, added in first-seen order because the map
        // is linked.
        streams.forEach { stream ->
            (stream.videoTracks + stream.audioTracks).forEach { streamIdsOf.getOrPut(it) { mutableListOf() } += stream.id }
        }
        streamIdsOf.forEach { (track, ids) -> pc.addTrack(track, ids) }
        // Every snapshot of the document arrives here. An error delivers a null snapshot and is
        // ignored, and only the first snapshot that carries an offer is answered.
        listeners += doc.addSnapshotListener { snapshot, _ ->
            val offer = snapshot?.getString("o")
            if (offer != null && !answered) {
                answered = true
                answer(offer)
            }
        }
        // Only ADDED changes are taken, so each candidate document is applied once even when later
        // snapshots list it again. A missing "i" counts as 0.
        listeners += doc.collection("vi").addSnapshotListener { snapshot, _ ->
            snapshot?.documentChanges?.filter { it.type == DocumentChange.Type.ADDED }?.forEach {
                val d = it.document
                val candidate = IceCandidate(d.getString("m"), (d.getLong("i") ?: 0L).toInt(), d.getString("c"))
                // This is checked for each candidate: before answer sets the remote description
                // the candidate is buffered, and afterwards it goes straight to the connection.
                if (peerConnection?.remoteDescription == null) pendingCandidates += candidate
                else peerConnection?.addIceCandidate(candidate)
            }
        }
    }

    /**
     * Runs on the main thread, where Firestore delivers snapshot listeners by default, so the
     * pending list and the candidate listener do not race.
     */
    private fun answer(offer: String) = launch(Dispatchers.Main) {
        val pc = peerConnection ?: return@launch
        try {
            // Order matters here: first the remote description, then the buffered candidates, then
            // an answer created and set locally before it is written. Any failure in these steps
            // closes the session.
            pc.setRemoteDescriptionSync(SessionDescription(SessionDescription.Type.OFFER, offer))
            pendingCandidates.forEach { pc.addIceCandidate(it) }
            pendingCandidates.clear()
            val answer = pc.createAnswerSync(MediaConstraints())
            pc.setLocalDescriptionSync(answer)
            // update rather than set, because the document already exists; it holds the offer. The
            // viewer reads the answer from "a".
            doc.update(mapOf("a" to answer.description))
        } catch (e: Exception) {
            Log.wtf(TAG, e)
            closeAndDispose()
        }
    }

    /**
     * Each key that is present is applied on its own, so one message may carry several commands.
     * Text that is not a JSON object is logged and dropped.
     */
    private fun onCommand(text: String, channel: DataChannel) {
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "Not a command: $text")
            return
        }
        if (json.has("torch")) {
            isTorchOn = json.getBoolean("torch")
            if (useCam2) ViewersConnectionsManager2.cam1Capturer?.setTorch(isTorchOn)
            else ViewersConnectionsManager1.cam1Capturer?.setTorch(isTorchOn)
        }
        if (json.has("quality")) {
            if (useCam2) ViewersConnectionsManager2.changeResolution(json.getInt("quality"))
            else ViewersConnectionsManager1.changeResolution(json.getInt("quality"))
        }
        // Switch and zoom are handled only on the Camera2 path; with Manager1 these keys are
        // ignored.
        if (json.has("switch") && useCam2) ViewersConnectionsManager2.switchStreamsQuality(json.getString("switch"))
        if (json.has("zoom") && useCam2) mainCamera2()?.setZoom(json.getDouble("zoom").toFloat())
        // Only torch and switch trigger a fresh state reply. A switch may change which capturer is
        // the main one, and so change maxZoom.
        if (json.has("torch") || json.has("switch")) sendState(channel)
    }

    /**
     * The main camera is the one that is not the mini view: cam1Capturer when isFrontMini is set,
     * otherwise cam2Capturer. It is null if that capturer does not exist.
     */
    private fun mainCamera2() =
        if (ViewersConnectionsManager2.isFrontMini) ViewersConnectionsManager2.cam1Capturer else ViewersConnectionsManager2.cam2Capturer

    private fun sendState(channel: DataChannel) {
        // maxZoom falls back to 1 off the Camera2 path or when there is no main capturer. For
        // example, Manager1 always sends {"maxZoom":1,"torch":…}.
        val maxZoom = if (useCam2) mainCamera2()?.maxZoom ?: 1 else 1
        channel.send(JSONObject().put("maxZoom", maxZoom).put("torch", isTorchOn).toString())
    }

    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Each local candidate becomes a new document in "ci", using the same field names the
            // viewer uses in "vi".
            mainThread {
                doc.collection("ci").add(mapOf("c" to candidate.sdp, "m" to candidate.sdpMid, "i" to candidate.sdpMLineIndex))
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                // Only CONNECTED is reported. DISCONNECTED and FAILED both end the session on the
                // main thread, and other states are ignored.
                PeerConnection.PeerConnectionState.CONNECTED -> mainThread { reportConnected() }
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED -> mainThread { closeAndDispose() }
                else -> {}
            }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            dataChannel.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}

                override fun onStateChange() {
                    if (dataChannel.state() == DataChannel.State.OPEN) mainThread { sendState(dataChannel) }
                }

                override fun onMessage(buffer: DataChannel.Buffer) {
                    // The bytes are copied out and decoded here, on the callback's thread, so the
                    // main-thread handler receives only the finished string.
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    val text = String(bytes, StandardCharsets.UTF_8)
                    mainThread { onCommand(text, dataChannel) }
                }
            })
            // Covers a channel that is already open when it is announced. When the channel also
            // reports OPEN through onStateChange, the viewer can receive the state twice.
            if (dataChannel.state() == DataChannel.State.OPEN) mainThread { sendState(dataChannel) }
        }

        // The remaining callbacks are not used by this client.
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}
    }

    /** Stops listening and removes the signalling document, so a later request starts clean. */
    override fun closeAndDispose() {
        // Listeners are removed first so that no snapshot can start a new answer during disposal;
        // the document is deleted last.
        listeners.forEach { it.remove() }
        listeners.clear()
        super.closeAndDispose()
        doc.delete()
    }

    companion object {
        private const val TAG = "FirebaseRtcClient"
    }
}
