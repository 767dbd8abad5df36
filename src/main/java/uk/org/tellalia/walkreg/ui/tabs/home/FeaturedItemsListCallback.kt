/*
 * Defines the callback a featured-items list uses to report which item was tapped.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

import uk.org.tellalia.walkreg.engine.comms.model.contentful.FeaturedItem

interface FeaturedItemsListCallback {
    fun showItemDetails(item : FeaturedItem)
}
