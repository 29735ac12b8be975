/*
 * Turns WebRTC's callback-based SDP calls into suspend functions, adds a text send for data
 * channels, and defines the base for one viewer's peer connection. Each Sync helper suspends the
 * calling coroutine until its SdpObserver reports success or failure. WebRtcClient tracks closed
 * and connected flags so that connect and disconnect events reach the observer in a fixed way. All
 * clients share one lazily built PeerConnectionFactory.
 */
package cam.camy

import android.util.Log

import com.valsaza.webrtc.codecs.VideoDecoderFactory
import com.valsaza.webrtc.utils.EglUtils

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import org.webrtc.DataChannel
import org.webrtc.FixedVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Resumes with the created answer on onCreateSuccess, or throws an exception holding the failure
 * message on onCreateFailure; the set callbacks are left empty because this call only creates.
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
                c.resumeWithException(Exception(p0 ?: "null error"))
            }
        }, sdpConstraints)
    }
}

/**
 * Returns once onSetSuccess fires and throws on onSetFailure; the create callbacks are left empty
 * because this call only sets.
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

suspend fun PeerConnection.setRemoteDescriptionSync(desc: SessionDescription) {
    return suspendCoroutine { c: Continuation<Unit> ->
        this.setRemoteDescription(object: SdpObserver {
            override fun onSetSuccess() {
                c.resume(Unit)
            }

            override fun onSetFailure(p0: String?) {
                // Logs the failure at wtf level before the awaiting coroutine gets the exception.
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

fun DataChannel.send(str: String): Boolean {
    // Kotlin's toByteArray uses UTF-8 by default, so "hi" becomes 2 bytes; false marks the buffer
    // as text rather than binary, and the channel's own result is returned.
    return this.send(DataChannel.Buffer(ByteBuffer.wrap(str.toByteArray()), false))
}

/**
 * One viewer's peer connection on the camera side; the subclass signals it in connect(). closeAndDispose
 * closes it once and tells the observer it is gone, whether or not it had connected.
 */
abstract class WebRtcClient {
    var observer: WebRtcObserver? = null
    protected var peerConnection: PeerConnection? = null
    /**
     * closed makes closeAndDispose act only once, and connected makes reportConnected act only
     * once.
     */
    private val closed = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)

    abstract fun connect()

    /** The observer hears onConnected at most once. */
    protected fun reportConnected() {
        // A client that is already closed reports nothing, so onConnected does not arrive after
        // onDisconnected from this path.
        if (!closed.get() && connected.compareAndSet(false, true)) observer?.onConnected()
    }

    open fun closeAndDispose() {
        // Only the first caller wins the compareAndSet; later calls return before dispose or
        // onDisconnected can run a second time.
        if (!closed.compareAndSet(false, true)) return
        peerConnection?.dispose()
        // Cleared so that subclass code sees no connection once it has been disposed.
        peerConnection = null
        observer?.onDisconnected()
    }

    companion object {
        /** Made on first use, with the app's encoder choice and decoder order. */
        val peerConnectionFactory: PeerConnectionFactory by lazy {
            // Initialization has to run before the builder creates the factory.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(App.app).createInitializationOptions()
            )
            // The encoder and decoder factories are handed the same root EGL context.
            val eglContext = EglUtils.getRootEglBaseContext()
            PeerConnectionFactory.builder()
                .setVideoEncoderFactory(FixedVideoEncoderFactory(eglContext, true))
                .setVideoDecoderFactory(VideoDecoderFactory(eglContext))
                .createPeerConnectionFactory()
        }
    }
}
