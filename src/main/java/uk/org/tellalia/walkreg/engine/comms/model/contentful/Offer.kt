/*
 * Wraps a Contentful offer entry, exposing its text fields, the URLs of its image, logo and
 * barcode image, and its expiry and creation dates in several forms. Text fields fall back to
 * empty strings. Image URLs come from the engine's remote data controller, with the same fallback.
 * The companion functions judge a raw entry: isFeatured reads one field, and isNotExpired wraps
 * the entry in an Offer and parses its expiry string.
 */
package uk.org.tellalia.walkreg.engine.comms.model.contentful

import com.contentful.java.cda.CDAEntry

import java.text.ParseException
import java.util.Calendar

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.utils.DateUtils

class Offer(cdaResource: CDAEntry) {
    private val previewContent: CDAEntry = cdaResource
    val contentfulId: String get() {
        return previewContent.getAttribute("id") as String
    }

    fun getImage(width: Int, height: Int): String {
        return Engine
                .getInstance()
                .remoteDataController
                .getImageUrl(previewContent, "image", width, height, "offers") ?:""

    }

    fun getLogo(width: Int, height: Int): String {
        return Engine
                .getInstance()
                .remoteDataController
                .getImageUrl(previewContent, "logo", width, height, " ") ?: ""
    }

    val title: String get() {
        return previewContent.getField("title") as String? ?: ""
    }

    val link: String get() {
        return previewContent.getField("link") as String? ?: ""
    }

    val linkTitle: String get() {
        return previewContent.getField("linkTitle") as String? ?: ""
    }

    val barCodeTitle: String get() {
        return previewContent.getField("codeTitle") as String? ?: ""
    }

    fun getBarCodeImage(width: Int, height: Int): String {
        return Engine
                .getInstance()
                .remoteDataController
                .getImageUrl(previewContent, "codeImage", width, height, "offers") ?: ""
    }

    val aboutText: String get() {
        return previewContent.getField("description") as String? ?: ""
    }

    val terms: String get() {
        return previewContent.getField("termsConditions") as String? ?: ""
    }

    /**
     * A missing expiry falls back to a single space, which isNotExpired treats as blank and so as
     * never expiring.
     */
    fun getExpiryDate(): String {
        return previewContent.getField("expiryDate") as String? ?: " "
    }

    /**
     * Expiry as epoch milliseconds, or 0 when the field is missing or empty.
     */
    val longExpiryDate: Long get() {
        return (previewContent.getField("expiryDate") as String?)?.takeIf { it.isNotEmpty() }?.let {
            DateUtils.expiryDateOffersFormat.parse(it).time
        } ?: 0
    }

    val expiryFormattedDate: String get() {
        return DateUtils.getOffersExpiryStringDate(getExpiryDate())
    }

    /**
     * Creation time in milliseconds, or -1 when the attribute is missing or DateUtils returns no
     * calendar for it.
     */
    val createdAt: Long get() {
        return (previewContent.getAttribute("createdAt") as String?)?.let {
            DateUtils.getCalendarDate(it)?.timeInMillis ?: -1
        } ?: -1
    }

    companion object {
        fun isFeatured(item: CDAEntry): Boolean {
            return item.getField("isFeatured") as Boolean
        }

        /**
         * A blank expiry gives true. Otherwise the expiry must lie strictly after DateUtils'
         * current time, so an offer expiring exactly now counts as expired. An unparseable date is
         * logged and treated as expired.
         */
        fun isNotExpired(item: CDAEntry): Boolean {
            val offer = Offer(item)
            return if (offer.getExpiryDate().isNotBlank()) {
                try {
                    val itemDate = Calendar.getInstance()
                    itemDate.time = DateUtils.offerExpiryDateFormat.parse(offer.getExpiryDate())
                    // This return leaves the function from inside the try, so only the catch and
                    // else branches supply the if-expression's value.
                    return itemDate.timeInMillis > DateUtils.getNowInMillis()
                } catch (ex: ParseException) {
                    ex.printStackTrace()
                    false
                }
            } else
                true
        }
    }
}
