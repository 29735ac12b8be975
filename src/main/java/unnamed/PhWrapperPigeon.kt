package unnamed

import android.util.Log
import io.flutter.plugin.common.MessageCodec

/** Night vision on the camera or not; Dart sends it as the argument of setVisionMode. */
enum class VisionMode(val raw: Int) {
  NORMAL(0),
  NIGHT(1);

  companion object {
    fun ofRaw(raw: Int): VisionMode? = values().firstOrNull { it.raw == raw }
  }
}

/** The codec of PhWrapper's channels; over the in-process messenger a VisionMode passes as itself. */
class PhFlutterApiPigeonCodec : MessageCodec<Any?>

/** A success reply: the value alone in a list. */
fun wrapResult(result: Any?): List<Any?> = listOf(result)

/** An error reply: [code, message, details]. */
fun wrapError(exception: Throwable): List<Any?> =
  listOf(exception.javaClass.simpleName, exception.toString(), "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
