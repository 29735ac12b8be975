/*
 * A plain page: the second_page layout with one background image.
 */
package cam.camy

class SecondFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.second_page

    override fun getImages() = listOf(R.id.bg to R.drawable.second_page_bg)
}
