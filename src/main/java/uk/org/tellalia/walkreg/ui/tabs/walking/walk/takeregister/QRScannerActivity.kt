/*
 * Reads member cards as QR codes through a ZXing camera view and builds a list of scanned walkers
 * for the register. Each scan is split into fields and validated, then turned into a
 * WalkParticipant. A walker whose name is already in the list is skipped, and the latest rows are
 * shown on screen. On back, close or a denied camera permission, the list is stored as JSON in
 * Prefs under "scan_result" and the activity finishes with RESULT_OK. The camera is restarted
 * after every result, because each scan stops delivery until the handler is set again.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.components.ListItemView
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class QRScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private val TAG = QRScannerActivity::class.java.simpleName

    private lateinit var mScannerView: ZXingScannerView
    /**
     * Counts rows added to the on-screen list. It gives each row its tag and decides when the
     * oldest row is removed.
     */
    private var numberWalkersRead = 0
    private var walkersRead = ArrayList<WalkParticipant>()
    /**
     * Set by the first scan of any kind; onDetachedFromWindow reads it.
     */
    private var resultHandled = false
    private lateinit var qrCode: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scanner_view)
        // Replaces the process-wide default handler, so uncaught exceptions on any thread go to
        // MyExceptionHandler, not only those raised here.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))
        // Request code 1 is matched in onRequestPermissionsResult. The answer arrives
        // asynchronously, so the camera below is started before it is known.
        requestPermission(Manifest.permission.CAMERA,
                1)
        mScannerView = ZXingScannerView(this)
        val layout = findViewById<RelativeLayout>(R.id.scanner_layout)
        layout.addView(mScannerView)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        mScannerView.layoutParams = params
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
        findViewById<ImageView>(R.id.scannerCloseButton).setOnClickListener { onBackPressed() }
        findViewById<TellaliaButton>(R.id.scannerButton).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.scannerFlashButton).setOnClickListener(flashButtonListener)
    }

    /**
     * Scanned text is split on '^' into the member card's fields: membership number, RAIN, first
     * name, last name, group code, expiry date. A scan that fails validation shows a dialog, and the
     * camera restarts once that dialog is dismissed.
     */
    override fun handleResult(rawResult: Result) {
        qrCode = getCode(rawResult.text)
        resultHandled = true
        if (qrCode.isNotEmpty()) {
            if (validateQrCode(qrCode)) {
                Log.d(TAG, "QRScannerActivity.handleResult: This is the code = " + rawResult.text + ", numberRead = " + numberWalkersRead)

                val membershipNo :String = qrCode[0]
                val rainNumber :String = qrCode[1]
                // An empty first name stays empty, e.g. "123456^12345^^Jones^AB12^06-25" gives "".
                val firstName : String = if(TextUtils.isEmpty(qrCode[2])) {""} else {qrCode[2]}
                val lastName  :String = qrCode[3]
                val groupId : String = qrCode[4]
                val expiryDate : String = qrCode[5]
                val method = WalkParticipant.Method.SCAN
                val tempWalker = WalkParticipant(rainNumber = rainNumber, membershipNo = membershipNo, firstName = firstName, lastName = lastName,
                        isMember = true, groupId = groupId, strExpiryDate = expiryDate, method = method)
                // A repeat scan of a name already read is dropped silently: no dialog is shown and
                // no row is added.
                if (validWalker(tempWalker)) {
                    walkersRead.add(tempWalker)
                    updateLayout(tempWalker)
                }

                // Runs for kept and dropped walkers alike, so scanning continues either way.
                restartCamera()
                return
            }
        }
        showWrongQRCode()
        Log.d(TAG, "QRScannerActivity.handleResult: There was an issue reading the QRCode")
    }

    /**
     * Local record of the torch state, assumed off when the activity opens; the view's real flash
     * state is not read back.
     */
    private var flashOff = true
    private val flashButtonListener = View.OnClickListener {
        if (flashOff) {
            mScannerView.setFlash(true)
            flashOff = false
            findViewById<ImageView>(R.id.scannerFlashButton).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.flash_on, null))
        } else {
            mScannerView.setFlash(false)
            flashOff = true
            findViewById<ImageView>(R.id.scannerFlashButton).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.flash_off, null))
        }
    }


    override fun onResume() {
        super.onResume()
        // Turns the camera back on after onPause has stopped it.
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Stop camera on pause
        mScannerView.stopCamera()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // If the window goes away before any scan, this leaves through the same path as back, so a
        // result is still set.
        if (!resultHandled) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        mScannerView.stopCamera()
        // With no walkers read, Prefs is not written at all.
        if (!walkersRead.isEmpty()) {
            val gson = Gson()
            val walkerReadJson = gson.toJson(walkersRead)
            Prefs.putString("scan_result", walkerReadJson)
        }
        // The result carries the launching intent unchanged; the scanned list reaches the caller
        // only through Prefs.
        this.setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun validateQrCode(qrCode : List<String> ): Boolean {
        // A code needs at least 6 fields, a membership number of 6 or more characters and a RAIN
        // of 5 or more.
        return (qrCode.size >= 6 && qrCode[0].length >= 6 && qrCode[1].length >= 5)
    }

    private fun getCode(resultText: String) = resultText.split('^')

    private fun showWrongQRCode() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("INVALID QR CODE")
        builder.setMessage("Please try scanning another code")
        builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
        // The scanner stops and drops its handler after each result, so reading resumes here.
        builder.setOnDismissListener { restartCamera() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Walkers match by first and last name only. For example, a second "John Smith" with a
     * different membership number is rejected. Comparing with == also treats two null first names
     * as equal.
     */
    private fun validWalker(scannedWalker: WalkParticipant) : Boolean{
        if(walkersRead.isEmpty()) return true
        for (currentWalker in walkersRead) {
            if(currentWalker.firstName == scannedWalker.firstName && currentWalker.lastName.equals(scannedWalker.lastName)) {
                return false
            }
        }
        return true
    }


    /**
     * Keeps at most three rows, assuming the container starts empty. On the fourth walker the
     * count becomes 4, row 0 is removed, and then the new row is added, leaving three rows.
     */
    private fun updateLayout(scannedWalker: WalkParticipant) {
        numberWalkersRead += 1
        val item = ListItemView(applicationContext)
        if(!scannedWalker.firstName.isNullOrBlank()) {
            item.setText(scannedWalker.firstName + " " + scannedWalker.lastName)
        } else {
            // A walker with no first name shows as, e.g., "Jones (123456)".
            item.setText(scannedWalker.lastName + " (" + scannedWalker.membershipNo + ")")
        }
        item.tag = numberWalkersRead

        if(numberWalkersRead >= 4) {
            findViewById<LinearLayout>(R.id.scannerResultContainer).removeViewAt(0)
        }

        findViewById<LinearLayout>(R.id.scannerResultContainer).addView(item)
    }



    /**
     * Stopping first and then setting the handler again lets the view deliver the next result.
     */
    private fun restartCamera() {
        mScannerView.stopCamera()
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    private fun requestPermission(permissions : String, callbackCode: Int): Boolean {
        // Runtime permission checks apply only above API 22. On older versions the permission is
        // taken as granted from the manifest, and the method returns true.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            val permissionCheck = ContextCompat.checkSelfPermission(this,
                    permissions)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(permissions), callbackCode)
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1) {
            // An empty grantResults array, as when the request is interrupted, is handled like a
            // denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DialogUtil.showToast(applicationContext, resources.getString(R.string.camera_permision_revoked))
                onBackPressed()
            }
        }
    }
}
