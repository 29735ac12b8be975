/*
 * Builds a page with a looping background video, two links that open text documents, and buttons
 * that report purchase, restore or skip through StartScreensPlugin.instance. init must be called
 * after the view exists, because the video lookup and every listener lookup go through view;
 * before that it does nothing. Once the video is prepared it starts and the placeholder image is
 * hidden. onDestroy stops playback.
 */
package cam.camy

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import cam.camy.utils.FillVideoView
import kotlin.KotlinNullPointerException

class FifthFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.landing

    override fun getImages() = listOf(R.id.perks to R.drawable.perks, R.id.placeholder to R.drawable.foo)

    private fun getVideoView(): FillVideoView? = view?.findViewById(R.id.sabaka)

    fun init() {
        getVideoView()?.let {
            // The android.resource URI points at the raw resource named sabaka inside this
            // package.
            it.setVideoURI(Uri.parse("android.resource://cam.camy/raw/sabaka"))
            it.setOnPreparedListener { mp ->
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                mp.isLooping = true
                mp.setScreenOnWhilePlaying(false)
                it.start()
                // The placeholder covers the video area until playback starts, then it is removed
                // from the layout.
                view!!.findViewById<AppCompatImageView>(R.id.placeholder).visibility = View.GONE
            }
        }
        view?.let { view ->
            view.findViewById<AppCompatButton>(R.id.terms).setOnClickListener {
                // If no app can handle the VIEW intent, the ActivityNotFoundException is swallowed
                // and the tap does nothing.
                try {
                    val viewIntent = Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://app.example/tou.txt")
                    )
                    it.context.startActivity(viewIntent)
                } catch (_: ActivityNotFoundException) {
                }
            }
            view.findViewById<AppCompatButton>(R.id.privacy).setOnClickListener {
                try {
                    val viewIntent = Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://app.example/pp.txt")
                    )
                    it.context.startActivity(viewIntent)
                } catch (_: ActivityNotFoundException) {
                }
            }

            view.findViewById<AppCompatButton>(R.id.buy_button).setOnClickListener {
                // The tap is reported only when eventSink is set; otherwise it is dropped.
                StartScreensPlugin.instance.eventSink?.success("purchase");
            }

            view.findViewById<AppCompatButton>(R.id.restore_button).setOnClickListener {
                StartScreensPlugin.instance.eventSink?.success("restore");
            }

            view.findViewById<AppCompatImageButton>(R.id.skip_button).setOnClickListener {
                StartScreensPlugin.instance.hide(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // getVideoView yields null once the view is gone, in which case nothing is stopped.
        try {
            getVideoView()?.stopPlayback()
        } catch (_: KotlinNullPointerException) {
        }
    }
}
