package cam.camy.utils

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that [reveal] uncovers from left to right: the clip grows from nothing to the
 * whole view.
 */
class RevealImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var animator: ValueAnimator? = null

    fun reveal() {
        animator?.cancel()
        clipBounds = Rect(0, 0, 0, 0)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 750L
            addUpdateListener {
                clipBounds = Rect(0, 0, (width * it.animatedFraction).toInt(), height)
            }
            start()
        }
    }
}
