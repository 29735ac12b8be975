/*
 * Walks the start screens from MainActivity. A start_screens_plugin call makes MainActivity start
 * StartScreensActivity, which the test builds from that intent and taps through by view id. It
 * then checks what reaches Dart: the reply to the start call, and the events sent on the sabaka
 * channel.
 */
package cam.camy

import android.view.View
import android.widget.ImageView
import cam.camy.utils.RevealImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    @Test
    fun viewerWalksThePagesToTheLandingWhoseButtonsSendEvents() {
        // Page 4's arrow swings for ever: frames run only when a test asks for them.
        ShadowChoreographer.setPaused(true)
        // Fully set up so that its flutter engine exists before any channel is used.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = main.flutterEngine.dartExecutor
        val events = mutableListOf<Any?>()
        // Events on the sabaka stream are recorded in order once listen has been called.
        dart.dartListen("sabaka") { m, _ -> events += m }
        dart.call("sabaka", "listen")
        var started: Any? = null
        // The reply arrives later, only after the landing's choice is made; until then started
        // stays null.
        dart.dartInvoke("start_screens_plugin", "start", null) { started = it }
        // Built from the intent MainActivity started, so it gets whatever extras the start call
        // put there.
        val screens = Robolectric.buildActivity(StartScreensActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Pending fragment transactions run at once, so the next page's views exist for the
        // following findViewById.
        fun tap(id: Int) {
            screens.findViewById<View>(id).performClick()
            screens.supportFragmentManager.executePendingTransactions()
        }

        assertNotNull(screens.findViewById<RevealImageView>(R.id.reveal).clipBounds)
        tap(R.id.continue_button)
        tap(R.id.continue_button)
        // The page reached after two continues shows pic1 with an animation running.
        assertNotNull(screens.findViewById<ImageView>(R.id.pic1).animation)
        tap(R.id.continue_button)
        tap(R.id.camera_button)
        // Camera and then viewer are tapped; the later choice is what the reply carries.
        tap(R.id.viewer_button)
        tap(R.id.continue_button)
        // The reply is a one-item list holding the isCamera map, false because viewer was tapped
        // last.
        assertEquals(listOf(mapOf("isCamera" to false)), started)

        tap(R.id.buy_button)
        tap(R.id.restore_button)
        tap(R.id.skip_button)
        // Each landing button sends its own one-item list, in tap order.
        assertEquals(listOf(listOf("purchase"), listOf("restore"), listOf("done")), events)
        // Skip also finishes the activity.
        assertTrue(screens.isFinishing)
    }
}
