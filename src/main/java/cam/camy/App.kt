package cam.camy

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** The running application; FlutterMultidexApplication.onCreate sets it. */
object App {
    lateinit var app: Application
}

/** Whether the Camera2 path (ViewersConnectionsManager2) serves viewers; pref "useCam2". */
var useCam2 = false

/** Whether front and back cameras can be open at once; null until FileManagerPlugin has probed it. */
var canCreateSecond: Boolean? = null

fun launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(context).launch(block = block)

fun mainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

fun Context.isPermitted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit) = edit().apply(block).apply()
