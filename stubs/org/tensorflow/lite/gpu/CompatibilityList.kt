// Stand-in for TensorFlow Lite's GPU delegate support: there is no GPU delegate on this JVM.
package org.tensorflow.lite.gpu

class CompatibilityList {
    val isDelegateSupportedOnThisDevice: Boolean get() = false
}
