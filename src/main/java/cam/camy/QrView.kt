/*
 * Draws a QR code for a text string as a grid of filled squares. Setting text encodes it at medium
 * error correction into a module matrix. The draw method fills the background, then paints each
 * set module scaled to the canvas width. The color setters only trigger a redraw.
 */
package cam.camy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

class QrView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private var byteMatrix: ByteMatrix? = null
    var text: String? = null
        set(value) {
            field = value

            if (value != null) {
                // Encoding runs synchronously on whichever thread sets text. A null value skips it
                // and leaves byteMatrix as it was.
                val qrCode = Encoder.encode(value, ErrorCorrectionLevel.M)
                byteMatrix = qrCode.matrix
            }

            invalidate()
        }

    private val fgPaint: Paint = Paint()
    var fgColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var bgColor = Color.TRANSPARENT
        set(value) {
            field = value
            invalidate()
        }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.drawColor(bgColor)

        byteMatrix?.let {
            fgPaint.color = fgColor

            // Only the width sets the scale, so cells stay square. For example, a 300 px canvas
            // over a 25-module matrix gives 12 px cells and fills 300 px of height.
            val scaleFactor = canvas.width.toFloat() / it.width

            for (x in 0 until it.width) {
                for (y in 0 until it.height) {

                    if (it.get(x, y).toInt() == 1) {
                        canvas.drawRect(
                            x * scaleFactor,
                            y * scaleFactor,
                            (x + 1) * scaleFactor,
                            (y + 1) * scaleFactor,
                            fgPaint,
                        )
                    }
                }
            }
        }
    }
}
