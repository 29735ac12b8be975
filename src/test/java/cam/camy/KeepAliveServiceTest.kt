/*
 * Checks when KeepAliveService starts. Forcing it through the motion_detector channel starts it at
 * once and again at the next init, and a start with neither the force flag nor a push makes it
 * stop itself. The force flag outlives a single test, so it is cleared after each one.
 */
package cam.camy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun unforce() = KeepAliveService.setForceKeepAlive(false)

    @Test
    fun forcedKeepAliveComesBackAtTheNextStart() {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        dart.call("motion_detector", "set_force_keep_alive", true)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Clears the record of started services, so the next check sees only what init started.
        shadowOf(app).clearStartedServices()
        KeepAliveService.init(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun withoutForceOrAPushTheServiceStopsItself() {
        val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
