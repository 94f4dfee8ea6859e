/*
 * Shows one submission and wires up its action buttons. The submission comes as a parcelable in
 * the fragment arguments, put there by newInstance and read lazily on first use. onActivityCreated
 * binds the click listeners, fills the PostDetailsView, and hides the save and comment buttons for
 * users who are not logged in. It also observes the view model's loading, error and saved values
 * to drive the loading view, the snackbar and the save icon. Resume and pause are passed on to the
 * PostDetailsView, and results from started activities are shown as snackbar messages.
 */
package quavinor.phoenix.comments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import quavinor.phoenix.R
import quavinor.phoenix.account.AccountHolder
import quavinor.phoenix.api.query.SubmissionsModel
import quavinor.phoenix.phoenix.BaseActivity
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.ShareHelper
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.LoadingView
import quavinor.phoenix.views.PostDetailsView
import quavinor.phoenix.views.StackingMenuItem

class PostDetailsFragment : BaseFragment() {

    /**
     * Read once from the arguments; the fragment must be created through newInstance, or the !!
     * throws on null arguments.
     */
    private val postModel by lazy {
        arguments!!.getParcelable<SubmissionsModel>(MODEL_KEY)
    }

    /**
     * Scoped to this fragment, so the same view model, and its loading and saved state, is
     * returned after a configuration change.
     */
    private val postDetailsViewModel: PostDetailsViewModel by lazy {
        ViewModelProviders.of(this).get(PostDetailsViewModel::class.java)
    }

    /**
     * Looked up again on each access; requireView throws if this is read while the fragment has no
     * view.
     */
    override val coordinatorLayout: CoordinatorLayout get() {
        return requireView().findViewById<CoordinatorLayout>(R.id.post_details_coordinator)
    }

    companion object {
        private const val MODEL_KEY = "MODEL_KEY"

        fun newInstance(model: SubmissionsModel): PostDetailsFragment {
            val fragment = PostDetailsFragment()
            val args = Bundle()
            args.putParcelable(MODEL_KEY, model)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_post_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host activity must be a BaseActivity, or this cast throws when the button is
        // clicked.
        requireView().findViewById<StackingMenuItem>(R.id.post_details_comments).setOnClickListener {
            (activity as BaseActivity).openCommentTree(postModel)
        }
        requireView().findViewById<FloatingActionButton>(R.id.post_details_save).setOnClickListener { postDetailsViewModel.toggleSubmissionSave(postModel) }
        requireView().findViewById<StackingMenuItem>(R.id.post_details_link).setOnClickListener { openUrl(postModel.url) }
        // Throws if the submission has no id.
        requireView().findViewById<StackingMenuItem>(R.id.post_details_comment).setOnClickListener { startCommentActivity(postModel.name, postModel.id!!) }
        // When the URL is null, the fallback text is shared instead.
        requireView().findViewById<StackingMenuItem>(R.id.post_details_share).setOnClickListener { ShareHelper.shareText(requireContext(), postModel.url ?: "Error: bad URL") }
        val postDetailsView = requireView().findViewById<PostDetailsView>(R.id.post_details_view)
        postDetailsView.setData(postModel)
        // Only save and comment are hidden; link, share and the comments button stay usable while
        // logged out.
        if (! AccountHolder.accountManager.isLoggedIn) {
            hideActionButtons()
        }
        // These observers use the view's lifecycle, so they go with the view and are added
        // again for a new one.
        postDetailsViewModel.loading.observe(viewLifecycleOwner, Observer { isLoading ->
            if (isLoading) {
                requireView().findViewById<LoadingView>(R.id.post_details_comments_loading_view).showLoading()
            } else {
                requireView().findViewById<LoadingView>(R.id.post_details_comments_loading_view).hideLoading()
            }
        })
        postDetailsViewModel.errorMessage.observe(viewLifecycleOwner, Observer { message -> showSnackbar(message) })
        postDetailsViewModel.saved.observe(viewLifecycleOwner, Observer { saved ->
            val saveButton = requireView().findViewById<FloatingActionButton>(R.id.post_details_save)
            // A filled icon marks a saved submission and an outlined icon marks an unsaved one.
            if (saved) {
                saveButton.setImageDrawable(PhoenixApplication.getDrawable(R.drawable.ic_save_filled_white))
            } else {
                saveButton.setImageDrawable(PhoenixApplication.getDrawable(R.drawable.ic_save_border_white))
            }
        })
    }

    /**
     * PostDetailsView needs the fragment's resume and pause calls passed on to it.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<PostDetailsView>(R.id.post_details_view).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<PostDetailsView>(R.id.post_details_view).onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun hideActionButtons() {
        ViewUtils.hide(requireView().findViewById(R.id.post_details_save))
        ViewUtils.hide(requireView().findViewById(R.id.post_details_comment))
    }

    /**
     * Only an OK result with request code 9001 or 9002 shows a message; any other code or a
     * cancelled result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
            showSnackbar(R.string.message_delivered)
        }
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK) {
            showSnackbar(R.string.comment_posted)
        }
    }

}
