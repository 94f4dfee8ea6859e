/*
 * Process-wide slot for a ColorProvider; reading it before assignment throws.
 */
package quavinor.phoenix.settings

object ThemeColors {

    lateinit var colorProvider: ColorProvider
}
