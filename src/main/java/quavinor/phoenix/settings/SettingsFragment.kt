/*
 * Builds the settings screen: each preference switch is loaded from Prefs and writes back when
 * toggled, and the word-filter list is kept as Gson JSON in Prefs under one key. Setup runs in
 * onActivityCreated, after onCreateView has inflated the layout, since every lookup goes through
 * requireView(). The add handler and each chip's close handler read the stored JSON fresh, change
 * the list, write it back and call showWordFilters, which rebuilds all chips from the list it is
 * given, so the screen mirrors what was last saved.
 */
package quavinor.phoenix.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import com.google.gson.Gson
import quavinor.phoenix.R
import quavinor.phoenix.phoenix.BaseFragment
import quavinor.phoenix.phoenix.PhoenixApplication
import quavinor.phoenix.util.Prefs
import quavinor.phoenix.util.SimpleTextWatcher
import quavinor.phoenix.util.ViewUtils
import quavinor.phoenix.views.RedditGoldView
import quavinor.phoenix.views.RedditPlatinumView
import quavinor.phoenix.views.RedditSilverView

class SettingsFragment : BaseFragment() {

    /**
     * Looked up on every access, so it works only while the fragment has a view.
     */
    override val coordinatorLayout: CoordinatorLayout
        get() = requireView().findViewById(R.id.settings_coordinator_layout)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setActionBarTitle(PhoenixApplication.getString(R.string.settings), false)


        requireView().findViewById<RedditSilverView>(R.id.settings_reddit_silver_example).setupView(123)
        requireView().findViewById<RedditGoldView>(R.id.settings_reddit_gold_example).setupView(123)
        requireView().findViewById<RedditPlatinumView>(R.id.settings_reddit_platinum_example).setupView(123)

        bindSwitch(requireView().findViewById(R.id.settings_whats_new_switch), "SETTINGS_SHOW_WHATS_NEW_KEY", true)
        bindSwitch(requireView().findViewById(R.id.settings_reddit_silver_switch), "SETTINGS_SHOW_REDDIT_SILVER_KEY", true)
        bindSwitch(requireView().findViewById(R.id.settings_reddit_gold_switch), "SETTINGS_SHOW_REDDIT_GOLD_KEY", true)
        bindSwitch(requireView().findViewById(R.id.settings_reddit_platinum_switch), "SETTINGS_SHOW_REDDIT_PLATINUM_KEY", true)
        bindSwitch(requireView().findViewById(R.id.settings_nsfw_switch), "SETTINGS_SHOW_NSFW_KEY", true)
        bindSwitch(requireView().findViewById(R.id.settings_viewed_post_switch), "SETTINGS_SHOW_VIEWED_POST_KEY", true)
        // Dark theme defaults to false, the same default ColorProvider uses for this key; once the
        // new value is saved, PhoenixApplication.startMainActivity is called.
        bindSwitch(requireView().findViewById(R.id.settings_dark_theme_switch), "SETTINGS_DARK_THEME_KEY", false) {
            PhoenixApplication.startMainActivity(requireActivity())
        }

        loadWordFilters()
    }

    /**
     * A missing key yields the JSON of an empty PostWordFilters, so a first run parses to an empty
     * list rather than null.
     */
    private fun loadWordFilters() {
        val defaultWordFilters = PostWordFilters(mutableListOf())
        val defaultFiltersJson = Gson().toJson(defaultWordFilters)
        val filtersJson = Prefs.getString("SETTINGS_WORD_FILTER_KEY", defaultFiltersJson)
        val wordFilters = Gson().fromJson(filtersJson, PostWordFilters::class.java)

        showWordFilters(wordFilters)

        val editText = requireView().findViewById<EditText>(R.id.word_filter_edit_text)

        // Enables the add button only for text with a non-whitespace character; for example "  "
        // keeps it disabled.
        editText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val addButton = requireView().findViewById<Button>(R.id.word_filter_add_button)
                addButton.isEnabled = s.isNotBlank()
            }
        })

        val addButton = requireView().findViewById<Button>(R.id.word_filter_add_button)

        // Re-reads the stored list instead of reusing wordFilters from above, since chip removals
        // may have saved a newer list after this listener was attached. The text is appended as
        // typed, untrimmed, and a word already present is added again.
        addButton.setOnClickListener {
            val defaultWordFilters = PostWordFilters(mutableListOf())
            val defaultFiltersJson = Gson().toJson(defaultWordFilters)
            val filtersJson = Prefs.getString("SETTINGS_WORD_FILTER_KEY", defaultFiltersJson)
            val wordFilters = Gson().fromJson(filtersJson, PostWordFilters::class.java)

            wordFilters.filters.add(requireView().findViewById<EditText>(R.id.word_filter_edit_text).text.toString())

            Prefs.putString("SETTINGS_WORD_FILTER_KEY", Gson().toJson(wordFilters))

            // Clearing the field fires the text watcher with empty text, which disables the add
            // button again.
            requireView().findViewById<EditText>(R.id.word_filter_edit_text).setText("")

            showWordFilters(wordFilters)
        }
    }

    /**
     * Shows the empty-state label when the list is empty; otherwise rebuilds every chip from
     * scratch.
     */
    private fun showWordFilters(wordFilters: PostWordFilters) {
        if (wordFilters.filters.isEmpty()) {
            ViewUtils.show(requireView().findViewById<TextView>(R.id.settings_word_filters_no_words))
            ViewUtils.hide(requireView().findViewById<FlexboxLayout>(R.id.settings_word_filter_list))
        } else {
            ViewUtils.hide(requireView().findViewById<TextView>(R.id.settings_word_filters_no_words))
            ViewUtils.show(requireView().findViewById<FlexboxLayout>(R.id.settings_word_filter_list))

            // Clearing first keeps repeated calls from stacking duplicate chips.
            requireView().findViewById<FlexboxLayout>(R.id.settings_word_filter_list).removeAllViews()

            for (filter in wordFilters.filters) {
                val chip = Chip(requireContext())
                chip.text = filter
                chip.isCloseIconVisible = true
                chip.isClickable = false
                chip.setTextColor(PhoenixApplication.getColor(R.color.white_text_primary))
                chip.setCloseIconTintResource(R.color.white_text_secondary)
                chip.setChipBackgroundColorResource(R.color.colorPrimary)
                // Right and bottom margins space the chips within the wrapping rows.
                val lp = FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMargins(0, 0, ViewUtils.dpToPx(4), ViewUtils.dpToPx(4))
                chip.layoutParams = lp
                // Removes by the chip's text after reading the list from Prefs again, then saves
                // and redraws the whole list. List.remove drops only the first match, so with
                // "cat" stored twice, one close click leaves one "cat".
                chip.setOnCloseIconClickListener {
                    val chipText = (it as Chip).text.toString()

                    val defaultWordFilters = PostWordFilters(mutableListOf())
                    val defaultFiltersJson = Gson().toJson(defaultWordFilters)
                    val filtersJson = Prefs.getString("SETTINGS_WORD_FILTER_KEY", defaultFiltersJson)
                    val wordFilters = Gson().fromJson(filtersJson, PostWordFilters::class.java)
                    wordFilters.filters.remove(chipText)

                    Prefs.putString("SETTINGS_WORD_FILTER_KEY", Gson().toJson(wordFilters))

                    showWordFilters(wordFilters)
                }
                requireView().findViewById<FlexboxLayout>(R.id.settings_word_filter_list).addView(chip)
            }
        }
    }

    /**
     * Sets the checked state before attaching the listener, so loading the stored value neither
     * writes Prefs nor runs onChanged. On a toggle the value is saved first and onChanged runs
     * after, so code in onChanged already sees the new value in Prefs.
     */
    private fun bindSwitch(switch: Switch, prefsKey: String, defaultValue: Boolean, onChanged: ()->Unit = { }) {
        switch.isChecked = Prefs.getBoolean(prefsKey, defaultValue)
        switch.setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean(prefsKey, isChecked)
            onChanged()
        }
    }
}
