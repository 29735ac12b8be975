/*
 * Contract a viewer-connection owner uses to learn when a viewer connects or leaves.
 */
package cam.camy.viewersconnections

interface ViewerConnectionCallback {
    fun onConnect()
    fun onDisconnect()
}
