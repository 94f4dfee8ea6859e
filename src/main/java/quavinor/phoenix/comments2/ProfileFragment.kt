/*
 * Shows the profile screen: a tab pager, a row of trophy icons and text with karma and the
 * account's creation time. onCreateView only inflates the layout. onActivityCreated then sets up
 * the pager and observes the view model's LiveData. Every observer finds its views through
 * requireView, so it depends on the fragment's view being present. A trophy update either hides
 * the scrolling wrapper when the list is empty or rebuilds the row of icons.
 */
package quavinor.phoenix.comments2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import quavinor.phoenix.R
import quavinor.phoenix.api.me.TrophyFetchDto
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.NoSwipeViewPager
import quavinor.phoenix.views.TabSelector

class ProfileFragment : BaseFragment() {

    /**
     * Looked up on each access, so it only works once the view exists.
     */
    override val coordinatorLayout
        get() = requireView().findViewById<CoordinatorLayout>(R.id.profile_coordinator_layout)
    /**
     * Created on first use, which is in onActivityCreated, and scoped to this fragment by
     * ViewModelProviders.of(this).
     */
    private val profileViewModel by lazy {
        ViewModelProviders.of(this).get(ProfileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBarTitle(PhoenixApplication.getString(R.string.profile), false)
        val pager = requireView().findViewById<NoSwipeViewPager>(R.id.profile_view_pager)
        // childFragmentManager is used because the tab pages are fragments nested inside this one.
        pager.adapter = ProfileTabsAdapter(childFragmentManager,
                                           requireContext())
        val tabSelector = requireView().findViewById<TabSelector>(R.id.profile_tab_layout)
        // Looks up the same pager by id again and links the tab selector to it.
        tabSelector.setViewPager(requireView().findViewById(R.id.profile_view_pager))
        profileViewModel.errorMessage.observe(this, Observer { showSnackbar(it) })
        // An empty list hides the horizontal wrapper, and any other list rebuilds the icons.
        profileViewModel.trophies.observe(this) {
            if (it.isEmpty()) {
                val wrapper = requireView().findViewById<HorizontalScrollView>(
                    R.id.profile_trophy_wrapper)
                ViewUtils.hide(wrapper)
            } else {
                renderTrophies(it)
            }
        }
        profileViewModel.identity.observe(this) {
            // Locale.US fixes only the day and month names; the time zone is the device default.
            val df = SimpleDateFormat("EEEE dd MMM yyyy HH:mm", Locale.US)
            // createdUtc is in seconds
            val date = df.format(Date(it.createdUtc * 1000L))

            requireView().findViewById<TextView>(R.id.profile_link_karma).text =
                    "${it.linkKarma} link karma"
            requireView().findViewById<TextView>(R.id.profile_comment_karma).text =
                    "${it.commentKarma} comment karma"
            requireView().findViewById<TextView>(R.id.profile_created_utc).text =
                    "Account created $date"
        }
    }

    private fun renderTrophies(trophies: List<TrophyFetchDto.TrophiesData.Trophy>) {
        // Clearing the container first makes each new emission replace the icons instead of
        // appending to them.
        requireView().findViewById<LinearLayout>(R.id.profile_trophy_container).removeAllViews()
        trophies.forEach { trophy ->
            val img = ImageView(context)
            // Each icon gets its own 32dp square params with a 10dp end margin, converted to
            // pixels.
            val params = ViewGroup.MarginLayoutParams(PhoenixApplication.dpToPx(32f).toInt(),
                                                      PhoenixApplication.dpToPx(32f).toInt())
            params.marginEnd = PhoenixApplication.dpToPx(10f).toInt()
            img.layoutParams = params
            requireView().findViewById<LinearLayout>(R.id.profile_trophy_container).addView(img)
            ViewUtils.loadImage(img, requireContext(), trophy.data.imageUrl, R.drawable.ic_placeholder_white)
        }
    }
}
