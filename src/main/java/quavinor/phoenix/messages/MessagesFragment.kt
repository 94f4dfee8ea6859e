package quavinor.phoenix.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.NoSwipeViewPager
import quavinor.phoenix.views.TabSelector

class MessagesFragment : BaseFragment() {

    /**
     * Created on first use and scoped to this fragment.
     */
    private val messagesViewModel by lazy { ViewModelProviders.of(this)[MessagesViewModel::class.java] }

    /**
     * view!! throws when no view exists, so this is valid only while the layout is inflated.
     */
    override val coordinatorLayout: CoordinatorLayout get() = view!!.findViewById(R.id.messages_coordinator_layout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    /**
     * Every view!! here needs the layout from onCreateView to already exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setActionBarTitle(PhoenixApplication.getString(R.string.messages), false)
        // Observing with this fragment as owner stops updates once it is destroyed.
        messagesViewModel.loading.observe(this,
                Observer<Boolean> { loading ->
                    if (loading) {
                        view!!.findViewById<LoadingView>(R.id.messages_loading_view).showLoading()
                    } else {
                        view!!.findViewById<LoadingView>(R.id.messages_loading_view).hideLoading()
                    }
                }
        )

        val viewPager: NoSwipeViewPager = view!!.findViewById(R.id.messages_view_pager)
        // Pages are managed by this fragment's child fragment manager, so they go with it.
        viewPager.adapter = MessagesPagerAdapter(childFragmentManager, requireContext())
        view!!.findViewById<TabSelector>(R.id.messages_tab_layout).setViewPager(viewPager)
        view!!.findViewById<FloatingActionButton>(R.id.messages_new).setOnClickListener {
            view!!.findViewById<FloatingActionMenu>(R.id.messages_fab_menu).close(false)
            // No values are passed, so the messenger opens with all three arguments null.
            openMessenger(null, null, null)
        }
        view!!.findViewById<FloatingActionButton>(R.id.messages_read_all).setOnClickListener {
            view!!.findViewById<FloatingActionMenu>(R.id.messages_fab_menu).close(false)
            // The result is only visible through the loading state.
            messagesViewModel.markAllRead()
        }
    }
}
