/*
 * Supplies the shared view setup for pages: a subclass names a layout and (view id, drawable)
 * pairs, and onCreateView inflates it, loads each drawable with Glide and makes continue_button
 * pass result to callback.
 */
package cam.camy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

abstract class BaseFragment : Fragment() {

    /**
     * Null unless a subclass sets it; FourthFragment stores a Boolean here.
     */
    var result: Any? = null
    var callback: ((Any?) -> Unit)? = null

    abstract fun getLayoutId(): Int

    abstract fun getImages(): List<Pair<Int, Int>>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(getLayoutId(), container, false)
        root.findViewById<AppCompatButton>(R.id.continue_button)?.let {
            it.setOnClickListener {
                callback?.invoke(result)
            }
        }
        // A pair whose id is absent from the layout is skipped by the safe call.
        for ((id, res) in getImages()) {
            root.findViewById<ImageView>(
                    id
            )?.let { Glide.with(this@BaseFragment).load(res).into(it) }
        }
        return root
    }
}
