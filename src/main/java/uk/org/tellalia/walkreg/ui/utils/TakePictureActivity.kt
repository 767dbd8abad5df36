package uk.org.tellalia.walkreg.ui.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.SurfaceHolder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import java.io.IOException

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import android.graphics.BitmapFactory

import kotlinx.android.synthetic.main.activity_take_picture.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.analytics.EventFactory
import uk.org.tellalia.walkreg.engine.analytics.ScreenName
import uk.org.tellalia.walkreg.engine.helpers.CameraHelper
import uk.org.tellalia.walkreg.engine.utils.Constants
import uk.org.tellalia.walkreg.engine.utils.MyExceptionHandler
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.components.AlertDialogCallback
import uk.org.tellalia.walkreg.ui.components.UploadingActivity

class TakePictureActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private val TAG = TakePictureActivity::class.java.simpleName

    private lateinit var cameraHelper: CameraHelper

    // used for the orientation of the picture taken
    private var mOrientationListener: CameraOrientationListener? = null

    // set when the image comes from the gallery, so it isn't saved to the gallery again
    private var imageFromGallery = false

    // flag used to avoid switching the flash while a taken picture is shown
    private var flashEnabled = true

    // flag used to switch between ON and OFF status in the flash
    private var flashOff = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_picture)

        Engine.instance.analyticsController.trackEvent(EventFactory.viewScreen(ScreenName.ADD_WALK_PICTURE), this)
        // This replaces the handler for every thread in the process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this))

        // used to handle the picture frame and be square
        addPhotoPictureFrame.post {
            // post runs after layout, so the width is measured here. For example a width of 1080
            // gives a height of 1080, making the frame square.
            if (addPhotoPictureFrame != null) {
                val params = addPhotoPictureFrame.layoutParams
                params.height = addPhotoPictureFrame.width
                addPhotoPictureFrame.layoutParams = params
            }
        }

        // used to set the photo orientation based on the user device position
        mOrientationListener = CameraOrientationListener(this)
        mOrientationListener!!.enable()

        // create the CameraHelper and add the CallBack for the SurfaceView
        val previewHolder = addPhotoSurfaceView.holder
        previewHolder.addCallback(this)

        cameraHelper = CameraHelper(this, null)

        /*********************
         * BUTTONS
         *********************/

        // close the TakePictureActivity
        addPhotoCloseButton.setOnClickListener({ onBackPressed() })

        addPhotoFlashButton.setOnClickListener(flashButtonListener)

        // this button shows the camera view to take a picture (the camera view is by default)
        addPhotoCameraButton.tag = "Take Photo"
        addPhotoCameraButton.setOnClickListener(cameraButtonListener)

        addPhotoRejectGalleryButton.tag = "Photo Library"
        addPhotoRejectGalleryButton.setButtonTextColor(ResourcesCompat.getColor(resources, R.color.ocean, null))

        addPhotoRejectGalleryButton.setOnClickListener(rejectGalleryListener)
    }

    override fun onRestart() {
        super.onRestart()
        // Disabled in onStop, so enabled again when the screen comes back.
        mOrientationListener!!.enable()
    }

    override fun onStop() {
        mOrientationListener!!.disable()
        // Stops the preview while the screen is hidden. It is started again from surfaceCreated or
        // showTakePictureLayout.
        cameraHelper.stopCameraPreview(addPhotoCameraButton)
        super.onStop()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The preview can only start once the surface exists, so it is started here rather than in
        // onCreate.
        cameraHelper.startCameraPreview(addPhotoSurfaceView)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // do nothing
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // do nothing
    }

    /**
     * Method used to handle the flash button. While a taken picture is shown the flash
     * can't be switched and a toast asks to reject or submit the picture first
     */
    private val flashButtonListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // flashEnabled is false from takePicture until showTakePictureLayout, so the flash
            // can't be switched while a picture is on screen.
            if (flashEnabled) {
                // switch the camera flash ON/OFF
                if (flashOff) {
                    cameraHelper.switchFlashLight(true)
                    flashOff = false
                    addPhotoFlashButton.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.flash_on, null))
                } else {
                    cameraHelper.switchFlashLight(false)
                    flashOff = true
                    addPhotoFlashButton.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.flash_off, null))
                }
            } else {
                DialogUtil.showToast(applicationContext, "Tap on Reject/Submit picture before setting the flash, please")
            }
        }
    }

    private val cameraButtonListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // if we have to take a picture
            if (addPhotoCameraButton.tag.toString().contains("Take")) {
                takePicture()
            }
            // if we are in a submit image state
            if (addPhotoCameraButton.tag.toString().contains("Submit")) {
                // saveImage returns the saved path or null; on null only the alert is shown and
                // nothing is uploaded.
                cameraHelper.saveImage(applicationContext.filesDir.toString(), imageFromGallery)?.let {

                    // assign the default coordinates (0,0)
                    var coordinates = arrayListOf("0.0", "0.0")

                    Engine.instance.tellaliaDataController.getWalk()?.let {
                        // Without a current walk the gallery copy keeps the "0.0", "0.0" strings.
                        coordinates = arrayListOf(it.getLatitude().toString(), it.getLongitude().toString())
                    }

                    // Gallery picks are already in the gallery, so only camera pictures are
                    // inserted.
                    if (!imageFromGallery) {
                        SavePhotoGallery.insertImage(contentResolver,
                                cameraHelper.getBitmap(),
                                it.substringAfterLast("/"),
                                coordinates)
                    }
                    Log.d(TAG, "saveImage: Image $it was saved successfully in the device")
                    // Only the file name after the last "/" is stored, for example
                    // "/data/files/img1.jpg" gives "img1.jpg".
                    Prefs.putString(Constants.IMAGE_FILENAME, it.substringAfterLast("/"))
                    // Request code 4 must match the upload branch in onActivityResult.
                    startActivityForResult(UploadingActivity.newInstance(applicationContext, "image"), 4)


                } ?: DialogUtil.showAlert(this@TakePictureActivity, "Take Photo", "There was a problem getting the image, please try again later", "OK", "", true)

            }
        }
    }

    /**
     * Perform a gallery view or the take picture layout depending of the state of the button.
     * The state of the button is handle in the showPictureTakenLayout and  showTakePictureLayout
     * methods.
     */
    private val rejectGalleryListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Exact match on the tag text, so the tags set in showPictureTakenLayout and
            // showTakePictureLayout must stay spelled exactly the same.
            if (addPhotoRejectGalleryButton.tag.toString() == "Photo Library") {
                showGallery()
            } else {
                showTakePictureLayout()
            }
        }
    }

    /**
     * This method perform the picture action in the camera object
     */
    private fun takePicture() {
        try {
            // avoid turn the flash ON/OFF
            flashEnabled = false
            // avoid saving twice the gallery image
            imageFromGallery = false
            // button for taking a photo or submit the image
            addPhotoCameraButton.isEnabled = false
            // On empty data or a failed decode nothing is emitted, so showPictureTakenLayout is
            // not called and the layout keeps its taking-picture state.
            cameraHelper.getCamera()?.takePicture(null, null, Camera.PictureCallback { data, _ ->
                Observable.create(Observable.OnSubscribe<Bitmap> { subscriber ->
                    if (data == null || data.isEmpty()) {
                        return@OnSubscribe
                    }
                    // convert the byte array to Bitmap
                    val myImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    myImageBitmap?.let {
                        // Stored before emitting so that saveImage and insertImage use this bitmap
                        // once Submit is tapped.
                        cameraHelper.setBitmap(myImageBitmap)

                        subscriber.onNext(myImageBitmap)
                        subscriber.onCompleted()
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            showPictureTakenLayout()
                        })
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Calls the gallery image intent picker
     */
    private fun showGallery() {
        // to avoid twice saving in the gallery
        imageFromGallery = true
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Request code 5 must match the gallery branch in onActivityResult. If the pick is
        // cancelled imageFromGallery stays true until takePicture resets it.
        startActivityForResult(photoPickerIntent, 5)
    }

    /**
     * This method stops the camera preview and changes the text and the tag of the buttons
     * for reject or accept the picture taken
     */
    fun showPictureTakenLayout() {
        // stop the camera preview
        cameraHelper.stopCameraPreview(addPhotoCameraButton)
        // button for taking a photo or submit the image
        addPhotoCameraButton.isEnabled = true
        // The text and the tag are set together because the click listeners go by the tag, not the
        // text.
        addPhotoCameraButton.setText("Submit")
        addPhotoCameraButton.tag = "Submit"
        addPhotoRejectGalleryButton.setText("Reject")
        addPhotoRejectGalleryButton.tag = "Reject"
    }

    /**
     * This method starts the camera preview. Also clear the gallery image and
     * resets the buttons and the flash
     */
    private fun showTakePictureLayout() {
        cameraHelper.startCameraPreview(addPhotoSurfaceView)
        addPhotoCameraButton.setText("Take Photo")
        addPhotoCameraButton.tag = "Take Photo"
        addPhotoGalleryImage.visibility = View.GONE
        addPhotoRejectGalleryButton.setText("Photo Library")
        addPhotoRejectGalleryButton.tag = "Photo Library"
        // Only the icon and the flags are reset here; the helper's flash is not switched.
        addPhotoFlashButton.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.flash_off, null))
        flashOff = true
        flashEnabled = true
    }

    /**
     * Handle the result from the gallery picker and the upload image activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick usually returns no data, and then the layout is left as it was.
        if (requestCode == 5 && data != null) {
            val selectedImage = data.data
            try {
                // Get the image
                val imageBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
                // Kept on the helper so that Submit saves the gallery bitmap instead of a camera
                // one.
                cameraHelper.setBitmap(imageBitmap)
                // Set the bitmap to the ImageView
                addPhotoGalleryImage.visibility = View.VISIBLE
                addPhotoGalleryImage.setImageBitmap(cameraHelper.getBitmap())
                showPictureTakenLayout()
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d(TAG, "TakePictureActivity.GalleryActivityResult: error --> " + e.message)
            }
        }

        // Custom alert to show after the image is uploaded (success or error)
        val alertCallback = object : AlertDialogCallback {
            override fun callback() {
                finish()
            }
        }

        // The analytics event is tracked whatever the result, and both alerts finish this activity
        // through alertCallback.
        if (requestCode == 4) {

            Engine.instance.tellaliaDataController.getWalk()?.let {
                val parameters = hashMapOf("walkId" to it.getWalkId())
                Engine.instance.analyticsController.trackEvent(EventFactory.addWalkPicture(parameters))
            }

            if (resultCode == Activity.RESULT_OK) {
                DialogUtil.showAlert(this, "Walk Details", "We've submitted your photo. Please check back later to see it on this walk",
                        "OK", "", true, alertCallback, null)
            } else {
                // if I get anything different than an ok, something went wrong
                DialogUtil.showAlert(this, "Walk Details", "There was a problem submitting your photo",
                        "OK", "", true, alertCallback, null)
            }
        }
    }

}
