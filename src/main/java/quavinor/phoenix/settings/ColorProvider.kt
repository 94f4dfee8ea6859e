/*
 * Resolves theme-dependent text colors: each call reads the dark-theme flag from Prefs, picks the
 * dark or light color resource, and turns it into a color int through the held Context, so a
 * changed flag takes effect on the next call without recreating the provider.
 */
package quavinor.phoenix.settings

import android.content.Context
import androidx.core.content.ContextCompat
import quavinor.phoenix.R
import quavinor.phoenix.util.Prefs

class ColorProvider (
    private val context: Context
) {

    fun getPrimaryTextColor(): Int {
        return resolveColor(R.color.light_theme_text_primary, R.color.dark_theme_text_primary)
    }

    fun getDisabledTextColor(): Int {
        return resolveColor(R.color.light_theme_text_disabled, R.color.dark_theme_text_disabled)
    }

    private fun resolveColor(lightThemeResolveId: Int, darkThemeResolveId: Int): Int {
        val isDarkTheme = Prefs.getBoolean("SETTINGS_DARK_THEME_KEY", false)

        val resolveId = if (isDarkTheme) darkThemeResolveId else lightThemeResolveId

        return ContextCompat.getColor(context, resolveId)
    }
}
