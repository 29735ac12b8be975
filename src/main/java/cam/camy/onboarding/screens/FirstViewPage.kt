/*
 * Shows one onboarding page with a text and an image, both passed as resource ids. newInstance
 * stores the ids in the fragment's arguments bundle, onCreate reads them back into fields, and
 * onCreateView sets them on the inflated views. Because the ids live in arguments rather than
 * constructor parameters, a fragment recreated by the system shows the same content.
 */
package cam.camy.onboarding.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cam.camy.R

class FirstViewPage: Fragment() {

    /**
     * Both ids stay 0 when no arguments bundle was set.
     */
    private var imageId: Int = 0
    private var textId: Int = 0

    companion object {
        fun newInstance(text: Int, image: Int): FirstViewPage {
            val fragment = FirstViewPage()
            val args = Bundle()
            // These keys must match the ones read in onCreate.
            args.putInt("text_id", text)
            args.putInt("image_id", image)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so an absent entry leaves that id at 0.
        arguments?.let {
            textId = it.getInt("text_id")
            imageId = it.getInt("image_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.onboarding_first_screen, container, false)

        val textView: TextView = view.findViewById(R.id.onboarding_textView)
        val imageView: ImageView = view.findViewById(R.id.onboarding_imageView)

        // The ids are resolved here rather than in onCreate, because the views only exist once the
        // layout is inflated.
        textView.setText(textId)
        imageView.setImageResource(imageId)

        return view
    }
}
