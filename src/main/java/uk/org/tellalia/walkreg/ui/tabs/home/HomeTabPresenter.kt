/*
 * Acts as the home tab's presenter: it reads featured walks and routes from the engine's data
 * controller, decides whether the unsubmitted-walk message is shown, and sends taps to detail or
 * register screens through view.goTo. showMessage and onClick share state through Prefs:
 * showMessage writes the unsubmitted walk as JSON under "not_submitted_walk", and onClick reads it
 * back, so onClick only navigates after a walk has been stored there. Each navigation first sets
 * "come_from_home" to true. checkAppRatingDialog counts its calls in Prefs and offers the rating
 * prompt once the count reaches five.
 */
package uk.org.tellalia.walkreg.ui.tabs.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState
import uk.org.tellalia.walkreg.engine.comms.model.contentful.FeaturedItem
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.RouteInfo
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.tabs.messages.details.MessageDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.more.offers.OfferDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class HomeTabPresenter(private val view: HomeTabContract.HomeTabView):HomeTabContract.HomeTabPresenter{

    override fun getFeaturedWalks(): Array<WalkInfo?> {
        return Engine.getInstance().tellaliaDataController.getFeaturedWalks()
    }

    override fun getFeaturedRoutes(): Array<RouteInfo?> = Engine.getInstance().tellaliaDataController.getFeaturedRoutes() as Array<RouteInfo?>

    override fun onClick() {
        val gson = Gson()
        // If no walk was ever stored, Gson's fromJson returns null for this default, so the branch
        // below is skipped and onClick does nothing.
        val walkstring = Prefs.getString("not_submitted_walk", "")
        // The anonymous TypeToken subclass keeps the WalkInfo type at runtime so Gson knows what
        // to build.
        val type = object :TypeToken<WalkInfo>(){}.type

        val walkinfo = gson.fromJson<WalkInfo>(walkstring, type)

        if(walkinfo != null){
            // The stored walk is saved to the data controller again before the register screen
            // opens.
            Engine.getInstance().tellaliaDataController.saveWalk(walkinfo)
            Prefs.putBoolean("come_from_home",true)
            view.goTo(TakeRegisterFragment())
        }
    }

    override fun showItemDetails(item: FeaturedItem) {
        // The event is tracked before the type check, so taps on items of any type are counted,
        // including types that do not navigate.
        Engine.getInstance().analyticsController.trackEvent(EventFactory.homeFeaturedDetails(hashMapOf("featuredId" to item.contentfulId)))

        // Only "messages" and "offers" open a screen; any other type leaves the view unchanged.
        when(item.type){
            "messages" ->{
                Prefs.putBoolean("come_from_home",true)
                view.goTo(MessageDetailsFragment.newInstance(item.contentfulId))
            }
            "offers" ->{
                Prefs.putBoolean("come_from_home",true)
                view.goTo(OfferDetailsFragment.newInstance(item.contentfulId))
            }
        }
    }

    /**
     * Returns View.VISIBLE only when three checks all pass: a not-submitted walk is reported,
     * getWalk finds it, and its register state is UNSUBMITTED or FAILED. Any null or other state
     * gives View.GONE.
     */
    override fun showMessage(): Int {
        val show: Int
        val notSubmittedWalk = Engine.getInstance().tellaliaDataController.areThereNotSubmittedWalks()

        show = if(notSubmittedWalk != null){
            val notSubmittedWalkInfo = Engine.getInstance().tellaliaDataController.getWalk(notSubmittedWalk)

            if(notSubmittedWalkInfo != null){
                val state = Engine.getInstance().tellaliaDataController.getRegisterState(notSubmittedWalkInfo.getWalkId())

                if(state != null && (state.state == WalkRegisterState.State.UNSUBMITTED || state.state == WalkRegisterState.State.FAILED )){
                    val gson = Gson()
                    // The walk is serialised here so that onClick can rebuild it later from Prefs.
                    val walkstring = gson.toJson(notSubmittedWalkInfo)

                    Prefs.putString("not_submitted_walk",walkstring)
                    View.VISIBLE
                }else
                    View.GONE
            } else
                View.GONE
        } else
            View.GONE

        return show
    }

    override fun checkAppRatingDialog(activity: FragmentActivity?) {
        if(activity != null){
            // The counter grows on every call with a non-null activity. It is never reset, so the
            // prompt appears only on the call that takes it from 4 to 5, and not on later calls.
            Prefs.putInt("app_launch_amount", Prefs.getInt("app_launch_amount", "0") + 1)

            if(Prefs.getInt("app_launch_amount", "0") == 5){
                DialogUtil.showAlert(activity, "Rate Us!", "We hope you're enjoying the Tellalia app. If you are, please give us 5 stars on the Google Play Store!", "OK", "Maybe Later", false, object : AlertDialogCallback{
                    override fun callback() {
                        // The positive button first tries the market: scheme for this app's
                        // package.
                        val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                        // If no app handles market:, the browser Play Store URL is opened instead.
                        // That second startActivity is not inside a try block.
                        try {
                            activity.startActivity(goToMarket)
                        } catch (e: ActivityNotFoundException) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)))
                        }
                    }

                }, null)
            }
        }
    }
}
