/*
 * Supplies the add-walker page with walk data and gates the selection dialog behind a login. init
 * copies the current walk's formatted id into the model, or sends the view back when there is no
 * walk; count and participant queries then go to the data controller with that id.
 * showSelectWalkerDialog opens the dialog at once if Prefs hold a token whose stored expiry is
 * still ahead; otherwise it runs a web login, stores the new token and its expiry as Date.toString
 * text, then opens it.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.addwalker

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.utils.Prefs

class AddWalkerPagePresenter(val view: AddWalkerPageContract.AddWalkerPageView) :
    AddWalkerPageContract.AddWalkerPagePresenter {
    private val TAG = AddWalkerPagePresenter::class.java.simpleName
    private var model: AddWalkerPageContract.AddWalkerPageModel = AddWalkerPageModel()
    init {
        val walk = Engine.getInstance().tellaliaDataController.getWalk()
        if(walk != null) {
            model.walkId = walk.getFormattedWalkId()
        } else {
            // Construction still completes after goBack, so later queries run with the model's
            // default walk id.
            view.goBack()
        }
    }

    override fun getCountVisibility() : Int {
        return if(getParticipantsNumber() > 0) { View.VISIBLE } else { View.GONE }
    }

    override fun getCountText(singularText: String, pluralText: String): String {
        val participantCount: String

        // With 1 the singular text is used as is; any other count, 0 included, is the single
        // format argument of pluralText, so 4 yields pluralText formatted with 4.
        if (getParticipantsNumber() == 1) {
            participantCount = singularText
        } else {
            participantCount = String.format(pluralText, getParticipantsNumber())
        }

        return fromHtml(participantCount)
    }

    override fun showSelectWalkerDialog(activity: FragmentActivity, auth0Scheme: String) {
        val accessToken = Prefs.getString("access_token", "")
        val accessTokenExpDate = Prefs.getString("access_token_exp_date", "")
        // An empty token or expiry goes straight to login; isValidAccessToken is only reached with
        // a non-empty expiry.
        if (accessToken.isNotEmpty() && accessTokenExpDate.isNotEmpty() && isValidAccessToken(
                accessTokenExpDate
            )
        )
        {
            view.showCustomSelectionDialog()
        } else {
            WebAuthProvider.login(Auth0(activity.applicationContext))
                .withScheme(auth0Scheme)
                .withAudience("https://audience.example/getWalkRegister")
                .withScope("openid profile")
                .start(activity, object : Callback<Credentials, AuthenticationException> {
                    override fun onFailure(error: AuthenticationException) {
                        view.showErrorDialog("There was a problem fetching the list. Please try again")
                        Log.d(TAG,"AddWalkerPageFragment.WebAuthProvider.onFailure: e.description = ${error.description}")
                    }

                    override fun onSuccess(result: Credentials) {
                        Log.d(TAG,"AddWalkerPageFragment.WebAuthProvider.onSuccess: User validation successful")
                        // The spinner is posted to the main looper; the fragment's dialogCallback
                        // is where it is hidden again.
                        Handler(Looper.getMainLooper()).post {
                            view.showSpinner(View.VISIBLE)
                        }

                        // expiresAt is saved as Date.toString text, the form stringToDate parses
                        // back on the next check.
                        expDateTime = result.expiresAt
                        val accessToken = result.accessToken
                        Prefs.putString("access_token", accessToken)
                        Prefs.putString(
                            "access_token_exp_date",
                            expDateTime.toString()
                        )
                        view.showCustomSelectionDialog()
                    }
                })
        }
    }

    /**
     * Written both by isValidAccessToken on every check and by login success.
     */
    var expDateTime: Date? = null
    private fun isValidAccessToken(expDate: String): Boolean {
        expDateTime = stringToDate(expDate)
        val currentDate = Calendar.getInstance().time
        return currentDate.before(expDateTime)
    }

    // Parses the format produced by Date.toString(), which is always English
    private fun stringToDate(aDate: String?): Date? {
        if (aDate == null) return null
        val pos = ParsePosition(0)
        val simpleDateFormat = SimpleDateFormat("EEE MMM d HH:mm:ss zz yyyy", Locale.US)
        // This parse overload returns null instead of throwing when the text does not match.
        return simpleDateFormat.parse(aDate, pos)
    }


    private fun fromHtml(text: String): String {
        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            text.indexOf("have")+5,
            text.indexOf("on")-1,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable.toString()
    }

    /**
     * Fixed after init; every controller query in this class uses it.
     */
    override fun getWalkId(): String {
        return model.walkId
    }

    /**
     * This and getParticipantsNumber query the controller on every call, so counts follow adds
     * made elsewhere.
     */
    override fun getParticipants(): ArrayList<WalkParticipant> {
        return Engine.getInstance().tellaliaDataController.getWalkParticipants(getWalkId())
    }

    private fun getParticipantsNumber(): Int {
        return Engine.getInstance().tellaliaDataController.getWalkParticipantsNumber(getWalkId())
    }
}
