/*
 * Builds the More tab screen: it inflates the layout, logs a screen view, shows a version line and
 * wires each row to a handler. Row taps go through onClickedEvent by view id, which logs an
 * analytics event and then hands navigation to the host activity. The host must therefore
 * implement Navigator, and be a MainActivity for the onboarding row. Log out asks for confirmation
 * in a dialog first, and help opens the Zendesk help centre.
 */
package uk.org.tellalia.walkreg.ui.tabs.more

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.tab_more_fragment.view.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.MainActivity
import uk.org.tellalia.walkreg.ui.Navigator
import uk.org.tellalia.walkreg.ui.tabs.more.offers.OffersFragment

import zendesk.support.guide.HelpCenterActivity

class MoreTabFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_more_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The block only runs while the fragment has a context, so when detached nothing is
        // tracked and no listener is set.
        context?.let {
            Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.MORE),activity)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(requireView().tabMoreVersion, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            // The stored float is shown in Kotlin's default string form, so a whole number still
            // prints with a trailing .0.
            val oldVersion = Prefs.getFloat("old_app_version", "0").toString()
            val versionAndroid = getAndroidName()
            val device = " " + Build.MANUFACTURER + " " + Build.MODEL
            // Joins three parts with colons, so a stored 2.5, release "11" on SDK 30 and the
            // build's maker and model give "2.5:11(R)sdk30: maker model". The device part starts
            // with a space.
            requireView().tabMoreVersion.apply { text = oldVersion + ":" + versionAndroid + ":" + device}
            requireView().tabMoreOffers.setOnClickListener { onClickedEvent(R.id.tabMoreOffers)}
            requireView().tabMoreHelp.setOnClickListener { onClickedEvent(R.id.tabMoreHelp)}
            requireView().tabMoreUsing.setOnClickListener { onClickedEvent(R.id.tabMoreUsing)}
            requireView().tabMoreTerms.setOnClickListener { onClickedEvent(R.id.tabMoreTerms)}
            requireView().tabMorePrivacyPolicy.setOnClickListener {onClickedEvent(R.id.tabMorePrivacyPolicy)}
            requireView().tabMoreLogOut.setOnClickListener(logOutListener)
        }
    }

    /**
     * Dispatches on the clicked row's id, and an id not listed does nothing. Each branch casts the
     * activity, so a host of another type throws ClassCastException.
     */
    private fun onClickedEvent(viewID: Int) {
        when (viewID) {
            R.id.tabMoreOffers -> (activity as Navigator).switchDetailsFragment(OffersFragment(), R.anim.slide_in_left, R.anim.slide_in_left)
            R.id.tabMoreHelp -> showZendesk()
            R.id.tabMoreUsing -> { Engine.instance.analyticsController.trackEvent(EventFactory.moreOnBoarding())
                (activity as MainActivity).showOnBoarding()}
            R.id.tabMoreTerms -> { Engine.instance.analyticsController.trackEvent(EventFactory.moreTerms())
                (activity as Navigator).launchBrowser(Engine.instance.remoteDataController.getRemoteConfigParameter("terms_url"))}
            R.id.tabMorePrivacyPolicy -> { Engine.instance.analyticsController.trackEvent(EventFactory.morePrivacy())
                (activity as Navigator).launchBrowser(Engine.instance.remoteDataController.getRemoteConfigParameter("privacy_policy_url"))}
        }
    }

    private val logOutListener = View.OnClickListener {
        AlertDialog.Builder(context!!).apply {
            setTitle("Tellalia")
            setMessage("Are you sure you want to log out?")
            // Confirming logs the logout event before asking the host to log the user out, while
            // No only closes the dialog.
            setPositiveButton("Yes") { di, i ->
                Engine.instance.analyticsController.trackEvent(EventFactory.logout(), null)
                (activity as Navigator).logOutUser()
            }
            setNegativeButton("No") { di, i ->
                di.dismiss()
            }
        }.create().show()
    }

    fun showZendesk() {
        context?.let {
            Engine.instance.analyticsController.trackEvent(EventFactory.moreZendesk())
            // Logs the event, then starts Zendesk's help centre activity from this context. When
            // detached it does nothing.
            HelpCenterActivity.builder().show(it)
        }
    }

    // Appends the codename of the running SDK level, found by matching the VERSION_CODES constants
    private fun getAndroidName(): String {
        val versionRelease = Build.VERSION.RELEASE
        // Reads every public field of VERSION_CODES by reflection. These are static, so the object
        // passed to getInt is ignored.
        val fields = Build.VERSION_CODES::class.java.fields
        val stringBuilder = StringBuilder()
        stringBuilder.append(versionRelease)
        for (field in fields) {
            val fieldName = field.name
            // The value stays -1 when a field can't be read as an int, so it never matches SDK_INT
            // and that field is skipped.
            var fieldValue = -1
            try {
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            // Stops at the first field, in reflection order, whose value equals the running SDK.
            // If none matches, only the release string is returned.
            if (fieldValue == Build.VERSION.SDK_INT) {
                stringBuilder.append("(").append(fieldName).append(")")
                stringBuilder.append("sdk").append(fieldValue)
                break
            }
        }

        return stringBuilder.toString()

    }
}
