/*
 * Property delegate that keeps a Boolean in an AtomicBoolean, so reads and writes through the
 * delegated property use atomic get and set. atomic stays exposed for compareAndSet.
 */
package cam.camy

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.reflect.KProperty

class atomicBoolean(value: Boolean) {
    @JvmField
    val atomic = AtomicBoolean(value)
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = atomic.get()
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        atomic.set(value)
    }
}
