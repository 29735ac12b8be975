/*
 * Makes a VideoView size itself from the video's dimensions by reading VideoView's private player
 * through reflection, and uses standard measuring when that fails.
 */
package cam.camy.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

class FillVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : VideoView(context, attrs, defStyleAttr) {
    // Measures to the video's own size, read from VideoView's private media player
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val mField = VideoView::class.java.getDeclaredField("mMediaPlayer")
            mField.isAccessible = true
            // If the field is null, the cast throws and measurement falls back to super.onMeasure.
            val mediaPlayer = mField.get(this) as MediaPlayer
            setMeasuredDimension(View.getDefaultSize(mediaPlayer.videoWidth, widthMeasureSpec), View.getDefaultSize(mediaPlayer.videoHeight, heightMeasureSpec))
        } catch (e: Exception) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
