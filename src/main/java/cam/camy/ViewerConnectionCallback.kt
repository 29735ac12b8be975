/*
 * Callback pair that reports a viewer connecting and viewers disconnecting.
 */
package cam.camy

interface ViewerConnectionCallback {
    fun onConnect()
    fun onDisconnect()
}
