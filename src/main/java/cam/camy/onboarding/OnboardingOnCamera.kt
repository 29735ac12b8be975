/*
 * Builds the onboarding screen. It inflates a layout and fills a ViewPager2 with tip pages from
 * ViewPagerAdapter, shuffled into a random order. Each page selection is forwarded to whatever
 * callback is stored in ViewPagerCallbackManager. A worm-style dots indicator is bound to the
 * pager to show the current position.
 */
package cam.camy.onboarding

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import cam.camy.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class OnboardingOnCamera : Fragment() {

    lateinit var viewPager: ViewPager2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.onboarding, container, false)

        viewPager = view.findViewById(R.id.viewPager2)

        // The shuffle runs inside apply, before the adapter is assigned, so the pager only ever
        // sees the shuffled order and no change notification is needed.
        val adapter = ViewPagerAdapter(this).apply {
            this.shuffleStrings()
        }
        viewPager.adapter = adapter

        try {
            val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The shared callback is read at every selection, so one set after this view
                    // is created still gets events; the safe call does nothing while it is null.
                    ViewPagerCallbackManager.onPageChangeCallback?.onPageSelected(position)
                }
            }

            viewPager.registerOnPageChangeCallback(onPageChangeCallback)
        }catch (e: Exception) {
            Log.d("viewPager2", e.toString())
        }

        val dotsIndicator = view.findViewById<WormDotsIndicator>(R.id.dots_indicator)
        dotsIndicator.setViewPager2(viewPager) // dotsindicator 4.2's name for what 4.3 on calls attachTo

        return view
    }
}
