/*
 * Shows the offers list with a sort button and opens an offer's details when a row is tapped. Once
 * the view exists, it creates an OffersPresenter, sets the no-offers message from it and asks it
 * to sort by "Newest". In the sort callback it attaches a fresh OffersAdapter over
 * presenter.offerList. The sort button opens a selection dialog whose callback reads the chosen
 * option from Prefs, sorts again, replaces the adapter and relabels the button. Row taps come back
 * through OffersListCallback, which logs analytics and leaves navigation to the host activity.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.CustomDialogInterface
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.components.SortFilterButtonView

class OffersFragment : Fragment(), OffersContract.OffersView, OffersListCallback, CustomDialogInterface {

    private val TAG = OffersFragment::class.java.simpleName

    /**
     * Null until onViewCreated runs with a context attached; until then, calls made through ?. do
     * nothing.
     */
    internal var presenter: OffersContract.OffersPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.offers_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context nothing is set up: the list gets no adapter and the sort button gets
        // no listener.
        if (this.context != null) {
            Engine.getInstance().getAnalyticsController().trackEvent(EventFactory.viewScreen(ScreenName.MORE_OFFERS), activity)
            this.presenter = OffersPresenter(this)
            val noOffersTextView = requireView().findViewById<TextView>(R.id.offersNoOffers)
            noOffersTextView.visibility = presenter?.noOffersVisibility!!
            val offersRecyclerView = requireView().findViewById<RecyclerView>(R.id.offersList)
            offersRecyclerView.layoutManager = LinearLayoutManager(this.context)
            // The adapter is attached only inside the callback, so the list stays empty until
            // sortList calls back.
            presenter?.sortList("Newest") {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.offersList)
                recyclerView.adapter = OffersAdapter(context, this@OffersFragment, presenter?.offerList!!)
            }
            val sortOffersButton = requireView().findViewById<SortFilterButtonView>(R.id.offerSortButton)
            sortOffersButton.setOnClickListener(sortButtonListener)
        }
    }

    private val sortButtonListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val activityNew = activity
            if (activityNew != null) {
                val sortButton = requireView().findViewById<SortFilterButtonView>(R.id.offerSortButton)
                // The button's current label is passed to the dialog, and the fragment registers
                // itself as the dialog's callback.
                val dialog = CustomSelectionDialog.newInstance(sortButton.getText(), 2)
                dialog.setCallback(this@OffersFragment)
                dialog.show(activityNew.supportFragmentManager, " ")
            }
        }
    }

    override fun dialogCallback(dialogType: Int) {
        // Returns early if the fragment has no context.
        val localContext = this.context ?: return
        if (requireView().findViewById<RecyclerView>(R.id.offersList) == null) return
        // The option stored under "option_selected" defaults to a single space; the same string is
        // passed to sortList and shown on the button.
        val sortOption = Prefs.getString("option_selected", " ")
        presenter?.sortList(sortOption) {
            val offersRecyclerView = requireView().findViewById<RecyclerView>(R.id.offersList)
            offersRecyclerView.adapter = OffersAdapter(localContext, this@OffersFragment, presenter?.offerList!!)
        }
        val sortButton = requireView().findViewById<SortFilterButtonView>(R.id.offerSortButton)
        sortButton.setText(sortOption)
    }

    override fun showOfferDetails(contentfulId: String) {
        // Logs an offer-details event with the id. The host activity must implement Navigator; any
        // other host makes the cast throw ClassCastException.
        Engine.getInstance().getAnalyticsController().trackEvent(EventFactory.offerDetails(hashMapOf(Pair("offerId", contentfulId))))
        (activity as Navigator).switchDetailsFragment(OfferDetailsFragment.newInstance(contentfulId), R.anim.slide_in_left, R.anim.slide_in_left)
    }
}
