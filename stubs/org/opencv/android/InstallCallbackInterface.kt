// Replacement for OpenCV's Android loader install callback (see OpenCVLoader); no member is called.
package org.opencv.android

interface InstallCallbackInterface
