package quavinor.phoenix.messages

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import quavinor.phoenix.R

class MessagesPagerAdapter(fm: FragmentManager, context: Context)
    : FragmentPagerAdapter(fm) {

    /**
     * List order fixes page positions: 0 inbox, 1 unread, 2 sent.
     */
    private val tabs: List<TabItem> = listOf(
            TabItem(context.getString(R.string.inbox), { InboxFragment() }),
            TabItem(context.getString(R.string.unread), { UnreadMessagesFragment() }),
            TabItem(context.getString(R.string.sent), { SentMessagesFragment() })
    )

    /**
     * Builds a fresh fragment on every call; i must be below getCount().
     */
    override fun getItem(i: Int): Fragment {
        return tabs[i].fragmentInit()
    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position].title
    }

    class TabItem(val title: String, val fragmentInit: () -> Fragment)
}
