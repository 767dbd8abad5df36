/*
 * Wraps a Contentful message entry, reading its title, body, link and creation date on each
 * access, with empty strings when a field is absent. The companion functions sort a raw entry by
 * its "messageType" field. They decide whether the entry appears in the featured area, in the
 * normal list, or in both.
 */
package uk.org.tellalia.walkreg.engine.comms.model.contentful

import com.contentful.java.cda.CDAEntry

import java.util.Calendar

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.utils.DateUtils

class Message(cdaResource: CDAEntry) {

    private val previewContent: CDAEntry = cdaResource

    val contentfulId: String get() {
        return previewContent.getAttribute("id") as String
    }

    fun getImage(width: Int, height: Int): String {
        return Engine
                .getInstance()
                .remoteDataController
                .getImageUrl(previewContent, "image", width, height, "offers") ?: ""
    }

    val title: String get() {
        return previewContent.getField("title") as String? ?: ""
    }

    val description: String get() {
        return previewContent.getField("body") as String? ?: ""
    }

    val link: String get() {
        return previewContent.getField("link") as String? ?: ""
    }

    val linkTitle: String get() {
        return previewContent.getField("linkTitle") as String? ?: ""
    }

    /**
     * A missing createdAt attribute is passed to the formatter as an empty string rather than
     * skipped.
     */
    val createdDate: String get() {
        return DateUtils.getMessageFormattedDate(previewContent.getAttribute("createdAt") as String? ?: "")
    }

    companion object {
        /**
         * Only the two featured types return true; renewal messages and unknown types are never
         * featured.
         */
        fun isFeatured(item: CDAEntry): Boolean {
            return when (item.getField("messageType") as String) {
                "normal only" -> false
                "renewal message" -> false
                "featured only" -> true
                "normal and featured" -> true
                else -> false
            }
        }

        /**
         * Unknown types are listed. Null is returned only for a renewal message when the auth
         * controller has no expiry date.
         */
        fun isListed(item: CDAEntry): Boolean? {
            return when (item.getField("messageType") as String) {
                "normal only" -> true
                "featured only" -> false
                "normal and featured" -> true
                "renewal message" -> {
                    // A renewal message is listed once the expiry falls within 30 days. For
                    // example, an expiry 20 days ahead gives true and one 40 days ahead gives
                    // false; a past expiry also passes the <= check.
                    val thirty_days_from_now: Calendar = Calendar.getInstance()
                    thirty_days_from_now.add(Calendar.DAY_OF_YEAR, 30)
                    // The expiry goes through toLong and is compared with now plus 30 days in
                    // Calendar milliseconds.
                    Engine.getInstance().authController.getExpiryDate()?.let { it.toLong() <= thirty_days_from_now.timeInMillis }
                }
                else -> true
            }
        }
    }
}
