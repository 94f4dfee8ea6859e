/*
 * Supplies the profile pager with three tabs, comments, posts and saved, each pairing a localized
 * title with a lambda that creates its fragment.
 */
package quavinor.phoenix.comments2

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import quavinor.phoenix.R

class ProfileTabsAdapter(fm: FragmentManager, context: Context) : FragmentPagerAdapter(fm) {

    private val tabs = listOf(
            Tab(context.getString(R.string.comments_label), { CommentsFragment() }),
            Tab(context.getString(R.string.posts_label), { PostsFragment() }),
            Tab(context.getString(R.string.saved), { SavedFragment() })
    )

    /**
     * Each call to fragmentInit builds a new fragment.
     */
    inner class Tab(val title: String, val fragmentInit: () -> Fragment)

    override fun getItem(position: Int): Fragment {
        // The position must be 0, 1 or 2, matching the order of tabs.
        return tabs[position].fragmentInit()
    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence = tabs[position].title
}
