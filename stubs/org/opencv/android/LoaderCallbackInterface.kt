// Replacement for OpenCV's Android loader callback (see OpenCVLoader).
package org.opencv.android

interface LoaderCallbackInterface {
    fun onManagerConnected(status: Int)
    fun onPackageInstall(operation: Int, callback: InstallCallbackInterface)

    companion object {
        const val SUCCESS = 0
        const val INIT_FAILED = 255
    }
}
