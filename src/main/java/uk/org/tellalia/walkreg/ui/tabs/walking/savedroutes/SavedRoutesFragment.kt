/*
 * Hosts the saved-routes list. When its view is created, it builds its presenter, wires the back
 * button and the sort control, and fills the RecyclerView through setAdapter, which is also part
 * of the view contract. Row taps from SavedRoutesAdapter come back here. Offline, route details
 * open at once; online, the presenter is first asked for the route's path. Remove and refresh
 * requests from the row dialogs are forwarded to the presenter. The sort control opens a selection
 * dialog, and its result returns through dialogCallback to update the list.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.WalkLeadersApplication
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.components.CustomDialogInterface
import uk.org.tellalia.walkreg.ui.components.CustomSelectionDialog
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class SavedRoutesFragment : Fragment(), SavedRoutesContract.SavedRoutesView, CustomDialogInterface {
    /**
     * The presenter stays null until onViewCreated runs with an activity. Calls made through ?. do
     * nothing before then, while the !! uses would throw.
     */
    private var presenter: SavedRoutesContract.SavedRoutesPresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_savedroutes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter, listeners and list are set up only when an activity is attached. Without
        // one, the RecyclerView gets no adapter.
        activity?.let { activity ->
            presenter = SavedRoutesPresenter(this)

            requireView().findViewById<ImageView>(R.id.savedRoutesToolbarBackBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        goBack()
                    }
                })
            requireView().findViewById<LinearLayout>(R.id.savedRoutesToolbarSortContainer)
                .setOnClickListener(sortButtonListener)

            val context = activity.applicationContext
            val linearLayoutManager = LinearLayoutManager(context)
            val routesListRecycle =
                requireView().findViewById<RecyclerView>(R.id.savedRoutesList)
            routesListRecycle.layoutManager = linearLayoutManager
            // The !! cannot fail here because the presenter was assigned just above.
            setAdapter(presenter?.getRoutes()!!)
        }
    }

    override fun setAdapter(routes: Array<RouteInfo>) {
        val routesListText =
            requireView().findViewById<TextView>(R.id.savedRoutesNoRoutes)
        // The presenter's answer is used directly as a visibility constant, so View.GONE, for
        // example, hides the "no routes" text.
        routesListText.visibility = presenter?.areThereRoutes()!!

        // Each call installs a new adapter in place of the old one, which is how changed routes
        // reach the screen.
        val adapter = SavedRoutesAdapter(this, routes)
        val mapRoutesListRecycle =
            requireView().findViewById<RecyclerView>(R.id.savedRoutesList)
        mapRoutesListRecycle.adapter = adapter
    }

    override fun goBack() {
        (activity as MainActivity).onBackPressed();
    }

    /**
     * This is called by the adapter when a row is tapped, and it does nothing if the fragment has
     * no context.
     */
    internal fun goToRouteDetails(route: RouteInfo) {

        // The flag is stored and the route becomes the current one before either branch. Online,
        // its path is requested with the progress dialog shown, and no navigation happens here.
        // Offline, the path is requested offline and details open immediately, and analytics is
        // tracked only on this branch.
        context?.let { context ->
            Prefs.putBoolean("comes_from_savedRoutes", true)
            presenter?.saveRoute(route)
            when {
                WalkLeadersApplication.isOnline(context) -> {
                    showProgressDialog()
                    presenter?.requestPath(route.getRouteId(), true)
                }
                else -> {
                    presenter?.requestPath(route.getRouteId(), false)
                    hideProgressBar()
                    goToRouteDetails()

                    Engine.instance.analyticsController.trackEvent(
                        EventFactory.routeDetailsEvent(
                            hashMapOf(
                                "routeId" to route.getRouteId()
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * This no-argument form is the one required by the view contract, and the offline branch above
     * calls it too. The cast throws if the activity does not implement Navigator.
     */
    override fun goToRouteDetails() {
        ((activity) as Navigator).switchDetailsFragment(
            RouteDetailsFragment(),
            R.anim.slide_in_left,
            R.anim.slide_in_left
        )
    }


    /**
     * Opens the selection dialog with the last choice stored under "option_selected", defaulting
     * to "Nearest to Me". The fragment is registered as the callback, and dialogCallback acts only
     * on type 1.
     */
    private val sortButtonListener =
        object : View.OnClickListener {
            override fun onClick(view: View) {
                activity?.let { activity ->
                    val customSelectionDialog: CustomSelectionDialog = CustomSelectionDialog
                        .newInstance(
                            Prefs.getString(
                                "option_selected",
                                "Nearest to Me"
                            ),
                            1,
                            -1
                        )
                    customSelectionDialog.setCallback(this@SavedRoutesFragment)
                    customSelectionDialog.show(activity.supportFragmentManager, "")


                }
            }
        }

    private fun showProgressDialog() {
        (activity as MainActivity).showProgressDialog()
    }

    override fun hideProgressBar() {
        (activity as MainActivity).hideProgressBar()
    }

    /**
     * Shows the message under the title "Saved Routes" with an "Ok" label and an empty second
     * label.
     */
    override fun showErrorMessage(message: String) {
        DialogUtil.showAlert(
            activity,
            "Saved Routes",
            message,
            "Ok",
            "",
            false
        );
    }

    /**
     * Dialog types other than 1 are ignored.
     */
    override fun dialogCallback(dialogType: Int) {
        //If the dialog was one for filtering data, update the data displayed
        if (dialogType == 1) {
            presenter?.updateRoutesList();
        }
    }

    /**
     * Called from the adapter's remove dialogs. The request reaches the presenter only while the
     * fragment is attached to an activity.
     */
    internal fun removeRoute(routeId: String) {
        activity?.let {
            presenter?.removeRoute(routeId);

        }
    }


    /**
     * Called from the adapter's expired-route dialog. It is forwarded under the same activity
     * check as removeRoute.
     */
    internal fun refreshRoute(routeId: String) {
        activity?.let {
            presenter?.refreshRoute(routeId);
        }
    }
}
