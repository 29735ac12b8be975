/*
 * Holds one app-wide, nullable page-change callback that the onboarding pager forwards selections
 * to.
 */
package cam.camy.onboarding

import androidx.viewpager2.widget.ViewPager2

object ViewPagerCallbackManager {
    var onPageChangeCallback: ViewPager2.OnPageChangeCallback? = null
}
