/*
 * Receives one client's lifecycle events: onConnected at most once through reportConnected, and
 * onDisconnected from the first closeAndDispose.
 */
package cam.camy

interface WebRtcObserver {
    fun onConnected()
    fun onDisconnected()
}
