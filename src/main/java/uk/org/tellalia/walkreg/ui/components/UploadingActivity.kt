/*
 * Shows a progress screen while one of two uploads runs, chosen by the "type" extra that
 * newInstance puts on the launching intent: a walk register sent through the data controller's
 * callback API, or a stored walk image sent to an S3-compatible store on a worker thread. Both
 * uploads end in finished, which after one second sets RESULT_OK or RESULT_CANCELED and closes the
 * activity, so the caller reads the outcome from the activity result. Before it uploads, the
 * register path builds a WalkRegister from the current walk, device details and stored walkers. A
 * missing walk or walk leader shows an alert instead, and its OK button closes the screen.
 */
package uk.org.tellalia.walkreg.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.amazonaws.AmazonClientException
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.CannedAccessControlList

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Timer

import kotlin.concurrent.schedule

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.comms.model.register.WalkLeader
import uk.org.tellalia.walkreg.engine.comms.model.register.WalkRegister
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.WalkInfo
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class UploadingActivity : AppCompatActivity() {
    val TAG: String = UploadingActivity::class.java.simpleName

    companion object {
        /**
         * The "type" value "register" selects the register upload, and any other string selects
         * the image upload.
         */
        fun newInstance(context: Context, type: String): Intent {
            val intent = Intent(context, UploadingActivity::class.java)
            intent.putExtra("type", type)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uploading)
        // Set before either upload starts, so uncaught exceptions on threads without their own
        // handler, including the image upload thread, go to MyExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

        // With no "type" extra, neither upload starts and finished is never called, so the screen
        // keeps its initial layout.
        intent.getStringExtra("type")?.also {
            when (it) {
                "register" -> uploadRegister()
                else -> uploadWalkImage()
            }
        }
    }

    private fun uploadRegister() {
        findViewById<TextView>(R.id.loadingTitle).also {
            it.text = resources.getString(R.string.uploading_register_title)
        }
        findViewById<TextView>(R.id.loadingMessage).also {
            it.text = resources.getString(R.string.uploading_register_message)
        }

        // The analytics map with the formatted walk id and rain number is built once and shared by
        // the success and failure paths.
        Engine.instance.tellaliaDataController.getWalk()?.let { walk ->

            val eventMap = hashMapOf(
                        "walkId" to walk.getFormattedWalkId(),
                        "rainNumber" to Engine.instance.authController.getRainNumber()
                    )

            val walkRegister = getWalkRegisterObject(walk)
            // isValid returns an alert text or null, and also passes a non-null text through, so
            // the elvis branch, and with it the upload, runs only when validation returned null.
            isValid(walkRegister)?.also { alert -> goBack(alert) }
                    ?: Engine.instance.tellaliaDataController.uploadWalkParticipants(walkRegister, object : Callback<Void> {
                        // On a transport or conversion failure, a failed submission is tracked and
                        // the activity closes with RESULT_CANCELED after the one-second delay.
                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            eventMap?.also {
                                Engine.instance.analyticsController.trackEvent(EventFactory.walkSubmissionFailed(it))
                            }
                            finished(false)
                        }

                        override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                            // Only a successful status counts; a null response or an error status
                            // takes the failure branch below.
                            if (response?.isSuccessful == true) {
                                // Swaps the spinner for the done image and text, so the user sees
                                // the result during finished's one-second wait.
                                findViewById<ImageView>(R.id.loadingImage).visibility = View.VISIBLE
                                findViewById<ProgressBar>(R.id.loadingSpinner).visibility = View.GONE
                                findViewById<TextView>(R.id.loadingTitle).also {
                                    it.text = getString(R.string.uploading_title_done)
                                }
                                findViewById<TextView>(R.id.loadingMessage).also {
                                    it.text = getString(R.string.uploading_message_done)
                                }
                                eventMap?.also {
                                    Engine.instance.analyticsController.trackEvent(EventFactory.walkSubmitted(it))
                                }
                                finished(true)
                            } else {
                                eventMap?.also {
                                    Engine.instance.analyticsController.trackEvent(EventFactory.walkSubmissionFailed(it))
                                }
                                finished(false)
                            }
                        }
                    })
        } ?: run {
            // Reached when getWalk() yields null; it uses the same text that isValid uses for a
            // missing leader.
            goBack("There was a problem retrieving the Walk Leader, please try again")
        }
    }

    /**
     * Collects what the register submission needs: the walk id, device and display descriptions,
     * the secure Android id as registrar, an OS label, a stored old app version, the walkers
     * queued for this walk and the walk leader.
     */
    private fun getWalkRegisterObject(walk: WalkInfo): WalkRegister {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val walkId: String = walk.getFormattedWalkId()
        val deviceId = " ${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}"
        // Width by height in pixels, so a 1080 by 2340 display gives "1080x2340".
        val resolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
        val registrar = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        val os = getAndroidName()

        val oldAppVersion = Prefs.getFloat("old_app_version", "0").toString()

        val walkers = Engine.instance.tellaliaDataController.getWalkersToSubmit(walk.getFormattedWalkId())

        // A null walk leader stays null here, and isValid then reports it instead of uploading;
        // the leader's method is sent by its display name.
        val walkLeader = walk.walkLeader?.let {
            WalkLeader(it.rainNumber, it.membershipNo, it.isMember, it.firstName, it.lastName, it.groupId, it.method.displayName)
        }

        val submittedBy = Engine.instance.authController.getRegistrar()

        return WalkRegister(walkId, deviceId, resolution, registrar, os, oldAppVersion, walkers, walkLeader, submittedBy)
    }

    /**
     * Loads the image whose name was saved under Constants.IMAGE_FILENAME from the app's files
     * directory. A blank name or a missing file ends at once with RESULT_CANCELED; otherwise the
     * upload runs on a new thread, because the S3 client calls block on the network.
     */
    private fun uploadWalkImage() {
        findViewById<TextView>(R.id.loadingTitle).also {
            it.text = resources.getString(R.string.uploading_image_title)
        }
        findViewById<TextView>(R.id.loadingMessage).also {
            it.text = resources.getString(R.string.uploading_image_message)
        }

        val imageFileName = Prefs.getString(Constants.IMAGE_FILENAME, "")

        if (!imageFileName.isNullOrBlank()) {
            val imageFilePath = "${applicationContext.filesDir}/$imageFileName"
            val imgFile = File(imageFilePath)

            if (imgFile.exists()) {
                val runnable: Runnable = object : Runnable {
                    override fun run() {
                        // The endpoint, keys, bucket and folder all come from remote config at
                        // upload time; path-style access puts the bucket in the URL path instead
                        // of the host name.
                        val awsAccessKey = Engine.instance.remoteDataController.getRemoteConfigParameter("image_aws_access_key")
                        val awsSecretKey = Engine.instance.remoteDataController.getRemoteConfigParameter("image_aws_secret_key")
                        val credentials = BasicAWSCredentials(awsAccessKey, awsSecretKey)
                        val amazonS3Client = AmazonS3Client(credentials)
                        amazonS3Client.setEndpoint(Engine.instance.remoteDataController.getRemoteConfigParameter("image_aws_endpoint"))
                        amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
                        try {
                            if (imgFile == null) {
                                throw FileNotFoundException()
                            }

                            val awsFolder = Engine.instance.remoteDataController.getRemoteConfigParameter("aws_folder")
                            val awsBucket = Engine.instance.remoteDataController.getRemoteConfigParameter("aws_bucket")

                            // Plain concatenation with no separator: a folder "walks/" and a file
                            // "a.jpg" give the key "walks/a.jpg", so any slash must come from the
                            // aws_folder value.
                            val fileKey = awsFolder + imageFileName

                            amazonS3Client.putObject(awsBucket, fileKey, imgFile)
                            // After the upload, the object is made publicly readable; if either
                            // call throws, the catch blocks below report failure.
                            amazonS3Client.setObjectAcl(awsBucket, fileKey, CannedAccessControlList.PublicRead)
                            Log.d(TAG, "uploadWalkImage: The image ${applicationContext.filesDir}/$imageFileName was uploaded successfully ")
                            finished(true)
                        } catch (e: AmazonClientException) {
                            Log.d(TAG, "uploadWalkImage: error: ${e.cause};${e.message}")
                            finished(false)
                        } catch (e: FileNotFoundException) {
                            Log.d(TAG, "uploadWalkImage: error: ${e.cause};${e.message}")
                            finished(false)
                        } catch (e: IOException) {
                            Log.d(TAG, "uploadWalkImage: error: ${e.cause};${e.message}")
                            finished(false)
                        }
                    }
                }
                Thread(runnable).start()
            } else {
                Log.d(TAG, "uploadWalkImage: error: File $imageFileName not found")
                finished(false)
            }
        } else {
            Log.d(TAG, "uploadWalkImage: error: FileName $imageFileName is empty")
            finished(false)
        }
    }

    /**
     * Shared exit for both uploads. A Timer thread waits 1000 ms, then sets the result code with
     * an empty intent and finishes, so the last message stays visible briefly.
     */
    fun finished(successful: Boolean) {
        Timer("SettingUp", false).schedule(delay = 1000) {
            val intent = Intent()
            if (successful) {
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED, intent)
            }
            finish()
        }
    }

    /**
     * Shows an OK alert, with a generic submit error as the default message, whose callback
     * finishes the activity without setting a result, so the caller gets the default
     * RESULT_CANCELED. It always returns null.
     */
    private fun goBack(message: String? = null): WalkInfo? {
        DialogUtil.showAlert(
                this,
                "Submit register",
                message ?:"There was a problem submitting the walkers, please try again later",
                "OK",
                "",
                true,
                object : AlertDialogCallback {
                    override fun callback() {
                        finish()
                    }
                }, null
        )
        return null
    }

    /**
     * Returns the alert text for a register that must not be uploaded, or null when it may go; a
     * missing walk leader is the only case checked.
     */
    private fun isValid(walkRegister: WalkRegister): String? {
        return when {
            walkRegister.walkLeader == null -> "There was a problem retrieving the Walk Leader, please try again"
            else -> null
        }
    }

    /**
     * Builds an OS label from the release string plus the name of each Build.VERSION_CODES
     * constant equal to SDK_INT, found by reflection. For example, release "13" on SDK 33 gives
     * "13(TIRAMISU) : sdk=33".
     */
    private fun getAndroidName(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(Build.VERSION.RELEASE)
        val fields = Build.VERSION_CODES::class.java.fields
        for (field in fields) {
            val fieldName = field.name
            // The value stays -1 when a field can't be read as an int, so that field never matches
            // SDK_INT.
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

            // If no constant matches, the label is just the release; if several constants share
            // the value, each one is appended.
            if (fieldValue == Build.VERSION.SDK_INT) {
                stringBuilder.append("(").append(fieldName).append(") : ")
                stringBuilder.append("sdk=").append(fieldValue)
            }
        }
        return stringBuilder.toString()
    }
}
