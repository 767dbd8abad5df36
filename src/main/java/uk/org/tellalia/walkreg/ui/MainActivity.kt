/*
 * Runs the app's main screen, a bottom navigation bar whose tabs each swap in a root fragment,
 * plus a details container stacked above it for drill-down screens. Tab taps and performClick both
 * end in switchFragment, which keeps one back-stack entry named "ROOT_FRAGMENT".
 * switchDetailsFragment pushes entries named "DETAILS_FRAGMENT", and closeDetailsFragment pops
 * them. Back presses are routed by the class name of the fragment in the details container, with
 * one-shot Prefs flags choosing where some screens return. The activity also asks for runtime
 * permissions and, once one is granted, reattaches the affected fragment so it reloads.
 */
package uk.org.tellalia.walkreg.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_main.*
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.launch.login.LoginActivity
import uk.org.tellalia.walkreg.ui.launch.onboarding.OnBoardingActivity
import uk.org.tellalia.walkreg.ui.tabs.home.HomeTabFragment
import uk.org.tellalia.walkreg.ui.tabs.membership.MembershipTabFragment
import uk.org.tellalia.walkreg.ui.tabs.messages.MessagesTabFragment
import uk.org.tellalia.walkreg.ui.tabs.messages.details.MessageDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.more.MoreTabFragment
import uk.org.tellalia.walkreg.ui.tabs.more.offers.OfferDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.more.offers.OffersFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.WalkingTabFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.map.MapFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.route.details.RouteDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.route.follow.RouteFollowFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.savedroutes.SavedRoutesFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.TakeRegisterFragment
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually.AddWalkerManuallyFragment
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.ImageViewerActivity

class MainActivity : AppCompatActivity(), Navigator, PermissionsRequester {
    private val TAG = MainActivity::class.simpleName
    /**
     * Each tab puts its own "on" icon on the tapped item and installs a fresh tab fragment as the
     * root. Returning true lets the bar mark the item as selected, while false for an unknown id
     * leaves the selection as it was.
     */
    private val onNavigationItemSelected = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when(item.itemId) {
                R.id.bottombarHome-> {
                    item.icon = ResourcesCompat.getDrawable(resources,R.drawable.home_on,null)
                    switchFragment(HomeTabFragment())
                    return true
                }
                R.id.bottombarMessages-> {
                    item.icon = ResourcesCompat.getDrawable(resources,R.drawable.messages_on,null)
                    switchFragment(MessagesTabFragment())
                    return true
                }
                R.id.bottombarMembership-> {
                    switchFragment(MembershipTabFragment())
                    item.icon = ResourcesCompat.getDrawable(resources,R.drawable.membership_on,null)
                    return true
                }
                R.id.bottombarWalks -> {
                    item.icon = ResourcesCompat.getDrawable(resources,R.drawable.walks_on,null)
                    switchFragment(WalkingTabFragment())
                    return true
                }
                R.id.bottombarMore->{
                    item.icon = ResourcesCompat.getDrawable(resources,R.drawable.more_on,null)
                    switchFragment(MoreTabFragment())
                    return true
                }
            }
            return false
        }
    }
    // Request codes for permission requests.
    companion object {
        /**
         * The codes must stay distinct, because onRequestPermissionsResult picks its branch by
         * value alone; a result under any other code is ignored.
         */
        private const val PERMISSION_CAMERA = 1
        private const
        val PHONE_STATE = 4
        private const
        val STORAGE_PERMISSION = 5
        private const
        val PERMISSION_LOCATION = 6
    }

    /**
     * The layout must be set before customiseBottomNavigationBar reaches bottomNavigator, and
     * selecting the home item there is what shows the first tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Installs MyExceptionHandler as the default handler for uncaught exceptions on every
        // thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))
        // permitAll turns off every StrictMode thread-policy check, so disk or network work on the
        // main thread is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build());

        customiseBottomNavigationBar()
        // This runs on every creation; if the permission is already held, it returns true and no
        // dialog or callback follows.
        requestPermission(Manifest.permission.READ_PHONE_STATE, PHONE_STATE)

    }

    /**
     * Returns true when the permission is already held, or on API 22 and below. Otherwise it
     * starts the system request and returns false, and the outcome arrives later in
     * onRequestPermissionsResult under callbackCode.
     */
    override fun requestPermission(permissions: String, callbackCode: Int): Boolean {

        if (Build.VERSION.SDK_INT > 22) {
            val hasPermission = ContextCompat.checkSelfPermission(this, permissions)
            if (hasPermission == PackageManager.PERMISSION_GRANTED)
                return true
            else {
                ActivityCompat.requestPermissions(this, arrayOf(permissions), callbackCode)
                return false
            }
        } else
        // runtime permissions only exist from API 23 on
            return true
    }

    /**
     * Returns true only if both permissions are held. If either is missing, both are requested in
     * one dialog, so the result arrays hold two entries in the order given.
     */
    override fun requestPermissions(permission1: String, permission2: String, callbackCode: Int): Boolean {

        if (Build.VERSION.SDK_INT > 22) {
            val hasPermission1 = ContextCompat.checkSelfPermission(this, permission1)
            val hasPermission2 = ContextCompat.checkSelfPermission(this, permission2)
            if (hasPermission1 == PackageManager.PERMISSION_GRANTED && hasPermission2 == PackageManager.PERMISSION_GRANTED)
                return true
            else {
                ActivityCompat.requestPermissions(this, arrayOf(permission1, permission2), callbackCode)
                return false
            }
        } else
        // runtime permissions only exist from API 23 on
            return true
    }

    /**
     * An empty grantResults, which the platform sends when a request is interrupted, falls into
     * the denied branch and shows a toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CAMERA -> {
                // Both the first and the second entries must be granted, as for a two-permission
                // request.
                if (grantResults.isNotEmpty() && (grantResults[0]) == PackageManager.PERMISSION_GRANTED && (grantResults[1]) == PackageManager.PERMISSION_GRANTED)
                // camera permission granted, call helper to continue
                    CameraHelper(this, null).launchActivity(this)
                else {
                    val message = resources.getString(R.string.camera_permision_revoked)
                    DialogUtil.showToast(applicationContext, message)
                }
                return
            }
            PHONE_STATE -> {
                // Detaching and reattaching the same fragment tears down and rebuilds its view, so
                // RouteDetailsFragment runs its view setup again now that the permission is held.
                if (grantResults.isNotEmpty() && (grantResults[0]) == PackageManager.PERMISSION_GRANTED)
                // phone state permission granted, reload the route details if they are shown
                    (supportFragmentManager.findFragmentById(R.id.detailsContainer) as? RouteDetailsFragment)?.let { supportFragmentManager.beginTransaction().detach(it).attach(it).commit() }
                else {
                    val message = resources.getString(R.string.phone_permision_revoked)
                    DialogUtil.showToast(applicationContext, message)
                }
                return
            }
            STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && (grantResults[0]) == PackageManager.PERMISSION_GRANTED)
                // storage permission granted, reload the route details if they are shown
                    (supportFragmentManager.findFragmentById(R.id.detailsContainer) as? RouteDetailsFragment)?.let { supportFragmentManager.beginTransaction().detach(it).attach(it).commit() }
                else {
                    val message = resources.getString(R.string.phone_permision_revoked)
                    DialogUtil.showToast(applicationContext, message)
                }
                return
            }
            PERMISSION_LOCATION -> {
                // The map is found by the root tag rather than by container, since switchFragment
                // adds every root under "ROOT_FRAGMENT". The safe cast gives null, and so no
                // reload, when another tab is the root.
                if (grantResults.isNotEmpty() && (grantResults[0]) == PackageManager.PERMISSION_GRANTED)
                // location permission granted, reload the map if it is shown
                    (supportFragmentManager.findFragmentByTag("ROOT_FRAGMENT") as? MapFragment)?.let { supportFragmentManager.beginTransaction().detach(it).attach(it).commit() }
                else {
                    val message = resources.getString(R.string.phone_permision_revoked)
                    DialogUtil.showToast(applicationContext, message)
                }
                return
            }
        }
    }

    /**
     * The top details fragment is matched by simple class name; when the details container is
     * empty, the main container decides instead. Most details screens either close or replace
     * themselves with the screen they lead back to.
     */
    override fun onBackPressed() {
        val topFragment = supportFragmentManager.findFragmentById(R.id.detailsContainer)
        if (topFragment != null) {
            val fragmentClassName = topFragment!!.javaClass.simpleName

            if (fragmentClassName == WalkDetailsFragment::class.java.simpleName) {
                // The flag is reset before acting, so it affects only one back press; when set,
                // switchFragment rebuilds the home tab and clears the details stack with it.
                if (Prefs.getBoolean("come_from_home", "false")) {
                    Prefs.putBoolean("come_from_home", false)
                    switchFragment(HomeTabFragment())
                } else {
                    // While the walk details map is fullscreen, back does nothing here and the
                    // fragment stays in place.
                    if (!Prefs.getBoolean("walk_details_fullscreen_map", "false")) {
                        closeDetailsFragment(topFragment)
                    }
                }
            } else if (fragmentClassName == TakeRegisterFragment::class.java.simpleName) {
                // A new WalkDetailsFragment is added on top rather than popping the register, so
                // the back stack grows by one details entry each time.
                switchDetailsFragment(WalkDetailsFragment(), R.anim.fade_in, R.anim.slide_out_right)
            } else if (fragmentClassName == AddWalkerManuallyFragment::class.java.simpleName) {
                switchDetailsFragment(TakeRegisterFragment(), R.anim.fade_in, R.anim.slide_out_right)
            } else if (fragmentClassName == OffersFragment::class.java.simpleName) {
                closeDetailsFragment(topFragment)
            } else if (fragmentClassName == OfferDetailsFragment::class.java.simpleName) {
                if (Prefs.getBoolean("come_from_home", "false")) {
                    Prefs.putBoolean("come_from_home", false)
                    closeDetailsFragment(topFragment)
                } else {
                    switchDetailsFragment(OffersFragment(), R.anim.fade_in, R.anim.slide_out_right)
                }
            } else if (fragmentClassName == MessageDetailsFragment::class.java.simpleName) {
                if (Prefs.getBoolean("come_from_home", "false")) {
                    Prefs.putBoolean("come_from_home", false)
                    closeDetailsFragment(topFragment)
                } else {
                    switchFragment(MessagesTabFragment())
                }
            } else if (fragmentClassName == RouteDetailsFragment::class.java.simpleName) {
                // This is the same one-shot pattern: the flag is cleared, then the saved routes
                // list is shown again instead of closing.
                if( Prefs.getBoolean("comes_from_savedRoutes", "false") ) {
                    Prefs.putBoolean("comes_from_savedRoutes",false)
                    switchDetailsFragment(SavedRoutesFragment(), R.anim.fade_in, R.anim.slide_out_right)
                }else
                    closeDetailsFragment(topFragment)
            } else if (fragmentClassName == RouteFollowFragment::class.java.simpleName) {
                switchDetailsFragment(RouteDetailsFragment(), R.anim.fade_in, R.anim.slide_out_right)
            } else if (fragmentClassName == SavedRoutesFragment::class.java.simpleName) {
                closeDetailsFragment(topFragment)
            } else {
                // Any details fragment not listed here defers to the main container.
                onBackMainFragmentContainerPressed()
            }
        }else
            onBackMainFragmentContainerPressed()
    }

    /**
     * From the map, back returns to the walking tab; from any other root, or an empty container,
     * the activity finishes.
     */
    private fun onBackMainFragmentContainerPressed() {
        val topFragment = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
        if (topFragment != null) {
            val fragmentClassName = topFragment!!.javaClass.simpleName

            if( fragmentClassName!! == MapFragment::class.java.simpleName  ){
                switchFragment(WalkingTabFragment())
            }else
                finish()
        }else
            finish()
    }

    /**
     * popBackStackImmediate with POP_BACK_STACK_INCLUSIVE drops everything down to and including
     * the latest "ROOT_FRAGMENT" entry, which takes any details entries pushed after it too. The
     * new fragment then becomes the only root. commitAllowingStateLoss lets this run after state
     * is saved, but the change can then be lost on restore.
     */
    override fun switchFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        supportFragmentManager.popBackStackImmediate("ROOT_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().add(R.id.mainFragmentContainer, fragment, "ROOT_FRAGMENT").addToBackStack("ROOT_FRAGMENT").commitAllowingStateLoss()
    }

    /**
     * Each call stacks another fragment in detailsContainer under the shared name, and
     * findFragmentById returns the latest one, which is what onBackPressed inspects. Unlike the
     * other transactions this uses commit(), which throws if the activity's state has already been
     * saved.
     */
    override fun switchDetailsFragment(fragment: Fragment, enterAnim: Int, exitAnim: Int) {
        supportFragmentManager.beginTransaction().setCustomAnimations(enterAnim, exitAnim)
                .add(R.id.detailsContainer, fragment, "DETAILS_FRAGMENT")
                .addToBackStack("DETAILS_FRAGMENT").commit()
    }

    /**
     * After the animated removal, the inclusive pop also takes earlier consecutive
     * "DETAILS_FRAGMENT" entries, because they share the name. For example, SavedRoutesFragment
     * followed by RouteDetailsFragment both come off together.
     */
    private fun closeDetailsFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.slide_out_right)
                .remove(fragment).commitAllowingStateLoss()
        supportFragmentManager.popBackStackImmediate("DETAILS_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * With CLEAR_TOP, a LoginActivity already in the task comes back with the activities above it
     * closed, and finish() keeps back from login from returning here.
     */
    override fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    override fun openImageViewer() {
        val intent = Intent(this, ImageViewerActivity::class.java)
        startActivity(intent)
    }

    override fun navigateBack() {
        onBackPressed()
    }

    /**
     * Both controllers are logged out and the stored Auth0 credentials are cleared before
     * goToLogin, which also finishes this activity.
     */
    override fun logOutUser() {
        Engine.instance.authController.logout()
        Engine.instance.tellaliaDataController.logout()
        Engine.instance.authController.getAuth0credentialsManager(applicationContext).clearCredentials()
        goToLogin()
    }

    /**
     * ACTION_VIEW hands the URL to whichever app handles it; if none does, startActivity throws
     * ActivityNotFoundException.
     */
    override fun launchBrowser(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(url)
        startActivity(browserIntent)
    }

    /**
     * The "comes_from_more" flag is set before OnBoardingActivity starts, and this activity stays
     * underneath it.
     */
    fun showOnBoarding(){
        Prefs.putBoolean("comes_from_more",true)
        startActivity(Intent(this,OnBoardingActivity::class.java))
    }

    /**
     * Setting selectedItemId fires the navigation listener just as a tap would, so the tab's
     * fragment is switched in. tabNumber runs 0 walks, 1 membership, 2 home, 3 messages, 4 more,
     * independent of the menu positions used in updateBadges, and any other value does nothing.
     */
    override fun performClick(tabNumber: Int) {
        when(tabNumber) {
            0-> bottomNavigator.selectedItemId = R.id.bottombarWalks
            1-> bottomNavigator.selectedItemId = R.id.bottombarMembership
            2-> bottomNavigator.selectedItemId = R.id.bottombarHome
            3-> bottomNavigator.selectedItemId = R.id.bottombarMessages
            4-> bottomNavigator.selectedItemId = R.id.bottombarMore
        }
    }
    /**
     * Dims the content with a translucent black overlay and shows the spinner; hideProgressBar
     * undoes both.
     */
    fun showProgressDialog() {
        mainLoadingContainer.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.black30, null));
        mainProgressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        mainLoadingContainer.setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null));
        mainProgressBar.visibility = View.GONE
    }
    private fun customiseBottomNavigationBar() {


        // The listener is registered first so that selecting home just below runs it and adds
        // HomeTabFragment as the root.
        bottomNavigator.setOnNavigationItemSelectedListener(onNavigationItemSelected)
        bottomNavigator.selectedItemId = R.id.bottombarHome
        updateBadges()

    }

    /**
     * Index 3 of the menu is taken as the walking item and index 1 as messages. A badge is
     * inflated as an extra child of the item view. Anything at child index 2 or later counts as a
     * badge and is removed when there is nothing to flag.
     */
    fun updateBadges(){
        // The menu view is taken as the first child of bottomNavigator, and items are then reached
        // by their position in it.
        val menuView = bottomNavigator.getChildAt(0) as BottomNavigationMenuView
        val walkingView = menuView.getChildAt(3) as BottomNavigationItemView
        // Any non-null result counts as having unsubmitted walks.
        if( Engine.instance.tellaliaDataController.areThereNotSubmittedWalks() != null ){
            // Inflating against menuView with attachToRoot false gives the badge suitable layout
            // params without attaching it, so it can go into the item view.
            walkingView.addView(
                    LayoutInflater.from(this).inflate(
                            R.layout.bottom_bar_badge,
                            menuView,
                            false
                    )
            )
        }else{
            // Removing at index 2 shifts later children down, so the loop clears every badge; for
            // example, a child count of 4 takes two removals.
            if( walkingView.childCount >= 3 ){
                while(walkingView.childCount >= 3)
                    walkingView.removeViewAt(2)
            }
        }

        val messagesView = menuView.getChildAt(1) as BottomNavigationItemView
        // The messages item follows the same add-or-clear rule, driven by areThereNewMessages.
        if( Engine.instance.remoteDataController.areThereNewMessages() ){
            messagesView.addView(
                    LayoutInflater.from(this).inflate(
                            R.layout.bottom_bar_badge,
                            menuView,
                            false
                    )
            )
        }else{
            if( messagesView.childCount >= 3 ){
                while(messagesView.childCount >= 3)
                    messagesView.removeViewAt(2)
            }
        }
    }
}
