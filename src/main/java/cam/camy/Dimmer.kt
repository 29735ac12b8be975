/*
 * A FrameLayout that calls callback on a double tap, and again when an animator it listens to ends
 * at fraction 1 while isThumbDown is true. It holds a hidden red-dot ImageView added at zero size.
 */
package cam.camy

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

class Dimmer@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), Animator.AnimatorListener {
    /**
     * This is 500 dp converted to pixels for the current density, so a density of 2.0 gives 1000
     * px.
     */
    private val _500dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500.0f, resources.displayMetrics)
    private val ripple = ImageView(context)
    private val gestureDetector = GestureDetector(context, GestureListener())
    var isThumbDown = false
    private var animator: ValueAnimator? = null
    var callback: (() -> Unit)? = null

    inner class GestureListener: GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            callback?.invoke()
            return super.onDoubleTap(e)
        }
    }

    init {
        addView(ripple, 0, 0)
        with(ripple) {
            setImageResource(R.drawable.red_dot)
            visibility = GONE
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector sees each event first; the FrameLayout's own handling runs only
        // when the detector reports it unhandled.
        return (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event))
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // onAnimationEnd also follows a cancel, where the fraction is below 1, so only a completed
        // run with the thumb held down fires callback.
        if (animator?.animatedFraction == 1f && isThumbDown) {
            callback?.invoke()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
