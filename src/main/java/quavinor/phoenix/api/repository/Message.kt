/*
 * Turns a parsed MessageData into a display-ready Message, with a localized relative-time string
 * computed once, when the Message is created.
 */
package quavinor.phoenix.api.repository

import android.content.Context
import quavinor.phoenix.api.repository.MessageListing.ListingData.ListingChild.MessageData
import quavinor.phoenix.util.RelativeTime

/**
 * isNew is the only field that can change after construction.
 */
class Message (
        val id: String,
        val createdUtc: Long,
        val subject: String,
        val author: String,
        val name: String, // ex: for comments, t1_dabcrfd
        var isNew: Boolean,
        val wasComment: Boolean,
        val body: String,
        val destination: String,
        val timeAgo: String
) {

    class MessageFactory(private val context: Context) {
        /**
         * A null input gives "error" for every string, 0L for createdUtc and false for both flags,
         * so the result is never null. timeAgo picks a plural resource from createdUtc and passes
         * the same relative value as both the plural quantity and the format argument, so a value
         * of 3 selects the plural form for 3 and fills it with 3.
         */
        fun create(messageData: MessageData?) =
                Message(
                        id = messageData?.id ?: "error",
                        createdUtc = messageData?.createdUtc ?: 0L,
                        subject = messageData?.subject ?: "error",
                        author = messageData?.author ?: "error",
                        name = messageData?.name ?: "error",
                        isNew = messageData?.isNew ?: false,
                        wasComment = messageData?.wasComment ?: false,
                        body = messageData?.body ?: "error",
                        destination = messageData?.destination ?: "error",
                        timeAgo = messageData?.let { context.resources.getQuantityString(
                                RelativeTime.getRelativeTimeStringRes(it.createdUtc),
                                RelativeTime.getRelativeTimeValue(it.createdUtc),
                                RelativeTime.getRelativeTimeValue(it.createdUtc)
                        ) } ?: "error"
                )
    }
}
