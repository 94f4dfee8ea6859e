/*
 * Decides whether one "major.minor" string is newer, comparing major first and minor only on a
 * tie.
 */
package quavinor.phoenix.util

object VersionComparator {
    fun isNewerVersion(version1: String, version2: String): Boolean {
        // Compares 2 versions considering both major and minor version
        return parseMajor(version1) > parseMajor(version2) ||
                (parseMajor(version1) == parseMajor(version2) && parseMinor(version1) > parseMinor(version2))
    }

    private fun parseMajor(version: String): Int {
        // "1.2"
        // "1.2-alpha"
        try {
            return version.split(".")[0].toInt()
        } catch (ignore: Exception) {
        }
        return -1
    }

    private fun parseMinor(version: String): Int {
        try {
            // Parts after the second are ignored, and a non-numeric or missing part becomes -1, so
            // "1.2" counts as newer than "1.2-alpha" (2 > -1).
            return version.split(".")[1].toInt()
        } catch (ignore: Exception) {
        }
        return -1
    }
}
