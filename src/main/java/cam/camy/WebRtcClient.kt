package cam.camy

import android.util.Log

import java.nio.ByteBuffer

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Suspends until the answer is created; a creation failure surfaces here as an Exception carrying
 * the reported reason.
 */
suspend fun PeerConnection.createAnswerSync(sdpConstraints: MediaConstraints): SessionDescription {
    return suspendCoroutine { c: Continuation<SessionDescription> ->
        this.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sd: SessionDescription) {
                c.resume(sd)
            }

            override fun onSetFailure(p0: String?) {

            }

            override fun onSetSuccess() {
            }

            override fun onCreateFailure(p0: String?) {
                // A null reason still gives a non-null message.
                c.resumeWithException(Exception(p0 ?: "null error"))
            }
        }, sdpConstraints)
    }
}

/**
 * Resumes only once the description is applied; a set failure is thrown at the suspension point.
 */
suspend fun PeerConnection.setLocalDescriptionSync(desc: SessionDescription) {
    return suspendCoroutine { c: Continuation<Unit> ->
        this.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                c.resume(Unit)
            }

            override fun onSetFailure(p0: String?) {
                c.resumeWithException(Exception(p0 ?: "null error"))
            }

            override fun onCreateSuccess(p0: SessionDescription?) {
            }

            override fun onCreateFailure(p0: String?) {

            }

        }, desc)
    }
}

/**
 * Same contract as setLocalDescriptionSync, but the failure reason is also logged before it is
 * rethrown.
 */
suspend fun PeerConnection.setRemoteDescriptionSync(desc: SessionDescription) {
    return suspendCoroutine { c: Continuation<Unit> ->
        this.setRemoteDescription(object: SdpObserver {
            override fun onSetSuccess() {
                c.resume(Unit)
            }

            override fun onSetFailure(p0: String?) {
                Log.wtf("setRemoteDescriptionSync", p0)
                c.resumeWithException(Exception(p0 ?: "null error"))
            }

            override fun onCreateSuccess(p0: SessionDescription?) {
            }

            override fun onCreateFailure(p0: String?) {
            }

        }, desc)
    }
}

/**
 * Sends the string's UTF-8 bytes as a text frame (binary flag false) and returns what
 * DataChannel.send reports.
 */
fun DataChannel.send(str: String): Boolean {
    return this.send(DataChannel.Buffer(ByteBuffer.wrap(str.toByteArray()), false))
}
