/*
 * Third onboarding page, which drops its two pictures in from above while spinning them; the
 * activity calls animate after this page's replace transaction commits.
 */
package cam.camy

import android.util.TypedValue
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

class ThirdFragment : BaseFragment() {
  override fun getLayoutId() = R.layout.third_page
  override fun getImages() = listOf(
    Pair(R.id.bg, R.drawable.bg3),
    Pair(R.id.pic1, R.drawable.pic1_3x),
    Pair(R.id.pic2, R.drawable.pic2_3x)
  )

  public fun animate() {
    val pic1 = view?.findViewById<ImageView>(R.id.pic1) ?: return
    val pic2 = view?.findViewById<ImageView>(R.id.pic2) ?: return

    // 100dp in pixels, so the travel scales with screen density.
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics)

    val a1 = AnimationSet(true)
    a1.interpolator = DecelerateInterpolator()
    a1.duration = 1000
    a1.fillAfter = true
    // pic1 starts 100dp right and 400dp up and ends 100dp left at its layout height; fillAfter
    // keeps that end pose.
    a1.addAnimation(TranslateAnimation(px, -px, 4 * -px, 0f))
    a1.addAnimation(RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
    pic1.startAnimation(a1)

    val a2 = AnimationSet(true)
    a2.interpolator = DecelerateInterpolator()
    a2.duration = 1000
    a2.fillAfter = true
    // Mirror of a1: pic2 moves left to right and turns the opposite way.
    a2.addAnimation(TranslateAnimation(-px, px, 4 * -px, 0f))
    a2.addAnimation(RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
    pic2.startAnimation(a2)
  }
}
