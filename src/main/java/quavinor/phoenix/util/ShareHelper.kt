/*
 * Opens the system chooser to send plain text to any app that handles ACTION_SEND, titled with the
 * share string resource.
 */
package quavinor.phoenix.util

import android.content.Context
import android.content.Intent
import quavinor.phoenix.R

object ShareHelper {

fun shareText(context: Context, textToShare: String) = with(context) {
    val share = Intent()
    share.action = Intent.ACTION_SEND
    share.putExtra(Intent.EXTRA_TEXT, textToShare)
    share.type = "text/plain"
    startActivity(Intent.createChooser(share, getString(R.string.share)))
}
}
