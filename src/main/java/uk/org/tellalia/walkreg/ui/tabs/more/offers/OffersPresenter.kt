/*
 * Presents the offers held by an OffersModel it creates itself, reorders them inside that model on
 * request, and shows the empty-state view only while the list is empty.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import android.view.View.GONE
import android.view.View.VISIBLE
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Offer

class OffersPresenter(val view: OffersContract.OffersView) : OffersContract.OffersPresenter {

    private var model: OffersContract.OffersModel? = OffersModel()

    override val noOffersVisibility: Int get() = if (offerList.isEmpty()) VISIBLE else GONE

    override fun sortList(sortBy : String, callback: () -> Unit) {
        if (sortBy.isNotBlank()) {
            // Any sort key other than "Expiry Date" sorts newest created first (ascending, then
            // reversed); "Expiry Date" sorts soonest expiry first; a blank key changes nothing and
            // skips the callback.
            val listToSort = if (sortBy != "Expiry Date") offerList.sortedBy { it.createdAt }.toTypedArray().apply { reverse() } else offerList.sortedBy { it.longExpiryDate }.toTypedArray()
            model?.setOfferList(listToSort)
            callback()
        }
    }

    /**
     * Reads through to the model on every access, so it always reflects the last setOfferList.
     */
    override val offerList: Array<Offer> get() = model?.getOffers()!!

}
