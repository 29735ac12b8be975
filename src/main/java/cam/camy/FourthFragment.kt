/*
 * Shows a page with a viewer choice and a camera choice and stores the pick as a Boolean in
 * result, which BaseFragment's continue button passes to callback. result starts as true, and
 * onStart selects viewer again on every start. The arrow image swings back and forth between -15
 * and 15 degrees: forward and backward each start a 600 ms rotation, and its end listener starts
 * the other one. onDestroy cancels the rotation started last and clears both references.
 */
package cam.camy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView

class FourthFragment : BaseFragment() {
    init {
        result = true
    }

    override fun getLayoutId() = R.layout.forth_page

    override fun getImages() =
            listOf(
                    R.id.bg to R.drawable.bg4,
                    R.id.viewer_button to R.drawable.viewer,
                    R.id.camera_button to R.drawable.camera
            )

    /**
     * Assigned in onCreateView, which runs before onStart, so setIsViewer finds both buttons set.
     */
    private lateinit var viewerButton: AppCompatImageButton
    private lateinit var cameraButton: AppCompatImageButton

    /**
     * Nullable so onDestroy can release it; forward and backward do nothing once it is null.
     */
    private var arrow: AppCompatImageView? = null
    /**
     * Holds whichever rotation forward or backward started last, so onDestroy can cancel it.
     */
    private var animator: RotateAnimation? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // super inflates the layout, loads the images and wires continue_button before the two
        // choice buttons are looked up.
        val root = super.onCreateView(inflater, container, savedInstanceState)
        viewerButton = root.findViewById(R.id.viewer_button)
        cameraButton = root.findViewById(R.id.camera_button)

        viewerButton.setOnClickListener { setIsViewer(true) }
        cameraButton.setOnClickListener { setIsViewer(false) }

        arrow = root.findViewById(R.id.arrow)
        // Starts the swing as soon as the view exists; each end callback then starts the opposite
        // swing.
        forward()
        return root
    }

    private fun forward() {
        arrow?.let { image ->
            val rotateAnimation =
                    RotateAnimation(
                            -15f,
                            15f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f
                    )
            rotateAnimation.duration = 600L
            rotateAnimation.interpolator = LinearInterpolator()
            animator = rotateAnimation
            rotateAnimation.setAnimationListener(
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            backward()
                        }

                        override fun onAnimationStart(animation: Animation?) {}
                    }
            )
            image.startAnimation(rotateAnimation)
        }
    }

    private fun backward() {
        arrow?.let { image ->
            val rotateAnimation =
                    RotateAnimation(
                            15f,
                            -15f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f
                    )
            rotateAnimation.duration = 600L
            rotateAnimation.interpolator = LinearInterpolator()
            animator = rotateAnimation
            rotateAnimation.setAnimationListener(
                    object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            forward()
                        }

                        override fun onAnimationStart(animation: Animation?) {}
                    }
            )
            image.startAnimation(rotateAnimation)
        }
    }

    override fun onStart() {
        super.onStart()
        setIsViewer(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        animator?.cancel()
        animator = null
        arrow = null
    }

    private fun setIsViewer(isViewer: Boolean) {
        // true means viewer and false means camera; this value reaches callback when continue is
        // tapped.
        result = isViewer
        // The chosen button gets selected_bg and the other gets rounded_red_bg, so only one shows
        // as selected.
        when {
            isViewer -> {
                viewerButton.setBackgroundResource(R.drawable.selected_bg)
                cameraButton.setBackgroundResource(R.drawable.rounded_red_bg)
            }
            else -> {
                viewerButton.setBackgroundResource(R.drawable.rounded_red_bg)
                cameraButton.setBackgroundResource(R.drawable.selected_bg)
            }
        }
    }
}
