/*
 * Wraps a Contentful entry together with a type label, reading its id, title, creation date and
 * raw entry afresh on each access.
 */
package uk.org.tellalia.walkreg.engine.comms.model.contentful

import com.contentful.java.cda.CDAEntry

import uk.org.tellalia.walkreg.engine.Engine

class FeaturedItem(private val previewContent: CDAEntry, val type: String) {

    val contentfulId: String get() {
        return previewContent.getAttribute("id") as String
    }

    /**
     * Builds the URL from the entry's "image" field at the given size; a null from the remote data
     * controller becomes an empty string.
     */
    fun getImage(width: Int, height: Int): String {
        return Engine
                .getInstance()
                .remoteDataController
                .getImageUrl(previewContent, "image", width, height, "offers") ?: ""
    }

    val title: String get() {
        return previewContent.getField("title") as String? ?: ""
    }

    val date: String get() {
        return previewContent.getAttribute("createdAt") as String? ?: ""
    }

    val content: CDAEntry get() {
        return previewContent
    }
}
