/*
 * Activity subclass that always reports itself not destroyed and returns the given Context as its
 * application context.
 */
package cam.camy.usb

import android.app.Activity
import android.content.Context

class FakeActivity(val ctx: Context) : Activity() {

    override fun isDestroyed(): Boolean {
        return false
    }

    override fun getApplicationContext(): Context {
        return ctx
    }
}
