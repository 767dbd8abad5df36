/*
 * Lets the offers list report a tapped offer's id to its host.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

interface OffersListCallback {
    fun showOfferDetails(contentfulId: String)
}
