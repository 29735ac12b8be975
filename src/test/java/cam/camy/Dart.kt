package cam.camy

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Shadows.shadowOf

/** The Dart side of the stand-in messenger, for tests: calls a channel and waits for its answer. */
fun DartExecutor.call(channel: String, method: String, args: Any? = null, waitMs: Long = 5000): List<Any?>? {
    var answer: Any? = NONE
    dartInvoke(channel, method, args) { answer = it }
    val end = System.currentTimeMillis() + waitMs
    while (answer === NONE && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(answer !== NONE) { "$channel.$method did not answer" }
    @Suppress("UNCHECKED_CAST")
    return answer as List<Any?>?
}

private val NONE = Any()
