/*
 * Supplies the onboarding pager with one page fragment per string resource id in a fixed list of
 * 13. Every page uses the same image.
 */
package cam.camy.onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cam.camy.R
import cam.camy.onboarding.screens.FirstViewPage

class ViewPagerAdapter(fm: Fragment) : FragmentStateAdapter(fm) {

    var strings: Array<Int> = arrayOf(
        R.string.onboarding_1,
        R.string.onboarding_2,
        R.string.onboarding_3,
        R.string.onboarding_4,
        R.string.onboarding_5,
        R.string.onboarding_6,
        R.string.onboarding_7,
        R.string.onboarding_8,
        R.string.onboarding_9,
        R.string.onboarding_10,
        R.string.onboarding_11,
        R.string.onboarding_12,
        R.string.onboarding_13
            )

    /**
     * Reorders the array in place and sends no data-change notification, so it is only safe to
     * call before the adapter is attached.
     */
    fun shuffleStrings(){
        strings.shuffle()
    }

    override fun getItemCount(): Int {
        // The page count follows the array length, 13 here.
        return strings.size
    }

    override fun createFragment(position: Int): Fragment {
        // Position indexes the possibly shuffled array, so page 0 shows whichever tip the shuffle
        // put first.
        return FirstViewPage.newInstance(strings[position], R.drawable.idea)
    }
}
