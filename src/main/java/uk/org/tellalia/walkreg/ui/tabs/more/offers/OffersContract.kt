/*
 * Declares the presenter, model and view roles of the offers screen; the presenter supplies sorted
 * offers and the visibility of the no-offers message.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import uk.org.tellalia.walkreg.engine.comms.model.contentful.Offer

interface OffersContract {

    interface OffersPresenter {
        val noOffersVisibility: Int
        val offerList: Array<Offer>
        fun sortList(sortBy: String, callback: () -> Unit)
    }

    interface OffersModel {
        fun getOffers(): Array<Offer>
        fun setOfferList(offersList: Array<Offer>)
    }

    interface OffersView
}
