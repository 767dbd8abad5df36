/*
 * Holds the offers array, read once from the remote data controller when the model is built.
 * setOfferList swaps in a whole new array, and getOffers returns the current one.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Offer

class OffersModel : OffersContract.OffersModel {

    private var mOffersList: Array<Offer> = Engine.getInstance().getRemoteDataController().getAllOffers()

    override fun getOffers(): Array<Offer> {
        return mOffersList
    }

    override fun setOfferList(offersList: Array<Offer>) {
        mOffersList = offersList
    }
}
