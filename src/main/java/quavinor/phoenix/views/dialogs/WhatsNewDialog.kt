/*
 * Shows a release-notes dialog with a version label, a list of notes read from a raw JSON
 * resource, and a don't-show-again checkbox. onStart attaches the lazily built WhatsNewAdapter to
 * the list, parses the JSON with Gson into ReleaseNoteDto and passes its notes to the adapter.
 * onDismiss turns the checkbox into a preference that decides whether the dialog should appear
 * again.
 */
package quavinor.phoenix.views.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.views.recycler.ReleaseNoteDto
import quavinor.phoenix.views.recycler.WhatsNewAdapter
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class WhatsNewDialog : DialogFragment() {
    /**
     * Created once per fragment instance and reattached to the list on each start.
     */
    private val whatsNewAdapter : WhatsNewAdapter by lazy {
        WhatsNewAdapter()
    }

    companion object WhatsNewCompanion {
        fun newInstance(): WhatsNewDialog {
            return WhatsNewDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireDialog().setCanceledOnTouchOutside(true)
        // Title removal has to be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        requireDialog().window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_whats_new_dialog, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                dismiss()
            }
        }
    }

    override fun onDismiss(di: DialogInterface) {
        val checkBox: CheckBox = requireView().findViewById(R.id.whats_new_dont_show_again)
        // Stores the inverse of the checkbox, so ticking don't-show-again writes false and leaving
        // it clear writes true. This runs before super.onDismiss, while the view still exists.
        Prefs.putBoolean("SETTINGS_SHOW_WHATS_NEW_KEY", !checkBox.isChecked)
        super.onDismiss(di)
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<RecyclerView>(R.id.whats_new_list)
                .setAdapter(whatsNewAdapter)
        requireView().findViewById<RecyclerView>(R.id.whats_new_list)
                .setLayoutManager(LinearLayoutManager(PhoenixApplication.instance))
        requireView().findViewById<TextView>(R.id.whats_new_version).setText(
                String.format(getString(R.string.version), "3.0.860-9186014"))
        requireView().findViewById<TextView>(R.id.whats_new_awesome)
                .setOnClickListener { dismiss() }

        // The JSON is read again on every start. use closes the reader even if parsing throws, and
        // notes must be present or the !! throws.
        val jsonInputStream: InputStream = resources.openRawResource(R.raw.release_notes)
        val reader = BufferedReader(InputStreamReader(jsonInputStream))
        val gson = Gson()
        val releaseNotes: ReleaseNoteDto = reader.use { gson.fromJson(it, ReleaseNoteDto::class.java) }
        whatsNewAdapter.setReleaseNotes(
                releaseNotes.notes!!)

        requireDialog().window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
