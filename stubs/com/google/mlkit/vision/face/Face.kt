// Stand-in for ML Kit face detection (an engine not served for this JVM): one face found.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect, val headEulerAngleY: Float)
