package quavinor.phoenix.views.recycler

import com.google.gson.annotations.SerializedName

/**
 * Used for deserializing release notes.
 */
data class ReleaseNoteDto (

        @SerializedName("releaseNotes")
        val notes: List<String>? = null
)
