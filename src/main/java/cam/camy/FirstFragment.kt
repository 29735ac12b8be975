/*
 * Shows the first page and runs two entrance effects on every start: reveal() on the
 * RevealImageView and a slide of the tripod image to the right.
 */
package cam.camy

import android.util.TypedValue
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatImageView
import cam.camy.utils.RevealImageView

class FirstFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.first_page

    override fun getImages() =
            listOf(
                    R.id.bg to R.drawable.first_page_bg,
                    R.id.reveal to R.drawable.first_page_bg,
                    R.id.tripod to R.drawable.tripod_3x
            )

    override fun onStart() {
        super.onStart()

        view?.findViewById<RevealImageView>(R.id.reveal)?.let { reveal ->
            reveal.reveal()
        }
        view?.findViewById<AppCompatImageView>(R.id.tripod)?.let { tripod ->
            val distance =
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            350f,
                            resources.displayMetrics
                    )
            val anim = TranslateAnimation(0f, distance, 0f, 0f)
            anim.duration = 750L
            // fillAfter keeps the tripod at its end position after the 750 ms run instead of
            // snapping back.
            anim.fillAfter = true
            tripod.startAnimation(anim)
        }
    }
}
