/*
 * Launches the app the way Android would under Robolectric. It takes the launcher intent from the
 * package manager, then builds and sets up each activity of this package that an intent names,
 * including activities started later. The last one that is not finishing is kept as the shown
 * activity. Intents without a component or for another package are printed and skipped. The shown
 * activity's visible texts are printed. For MainActivity, a listener on the notification click
 * channel is attached. Finally, the decor view is drawn into a PNG.
 */
package cam.camy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app as Android does, from the manifest's launcher
 * intent through the Application, follows the activities it starts, prints the one shown with its
 * visible texts and writes target/screen.png. -Dcamy.camera=true sets flutter.iscamera first;
 * -Dcamy.action=<intent action> starts it as that notification click would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Flutter's shared_preferences plugin keeps its values in this file, with keys prefixed
        // "flutter.". commit writes the value before the launch reads it.
        if (System.getProperty("camy.camera") == "true") {
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.iscamera", true).commit()
        }
        // The launcher intent is required; !! ends the run if the manifest declares none.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("camy.action")?.let { intent!!.action = it }
        var shown: Activity? = null
        // Each pass handles the next intent that an earlier activity started. The loop ends when
        // nextStartedActivity returns null.
        while (intent != null) {
            val component = intent.component
            // No explicit component, or a component in another package, means nothing is built
            // here.
            if (component == null || component.packageName != app.packageName) {
                println("asks the system: $intent")
                intent = shadowOf(app).nextStartedActivity
                continue
            }
            val type = Class.forName(component.className).asSubclass(Activity::class.java)
            println("start: ${type.name}")
            // setup runs create, start and resume. An activity that called finish during these
            // steps is not kept as shown.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            if (!activity.isFinishing) shown = activity
            intent = shadowOf(app).nextStartedActivity
        }
        // If every started activity finished, nothing is drawn and only this line is printed.
        val activity = shown ?: return println("no activity stays shown")
        println("shown: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  text: $it") }
        if (activity is MainActivity) {
            // After listen is called, any message on notification_click_plugin is printed. This
            // shows the click that camy.action sets up.
            val dart = activity.flutterEngine.dartExecutor
            dart.dartListen("notification_click_plugin") { m, _ -> println("  notification click: $m") }
            dart.call("notification_click_plugin", "listen")
        }
        val root = activity.window.decorView
        // maxOf(..., 1) keeps the bitmap at least 1x1, because createBitmap rejects zero sizes, as
        // for a view never laid out.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }

    /**
     * Collects non-blank texts depth-first in child order. A view that is not VISIBLE hides its
     * whole subtree, and views that are neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
