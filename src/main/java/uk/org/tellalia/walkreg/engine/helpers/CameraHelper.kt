/*
 * Drives a legacy android.hardware.Camera preview on a SurfaceView and turns a Bitmap into a saved
 * JPEG. startCameraPreview opens the camera into the shared camera field. switchFlashLight and
 * getCamera use that field, and stopCameraPreview releases it and clears it. The bitmap field must
 * be filled through setBitmap before saveImage runs. saveImage writes that bitmap to disk,
 * reorients it and scales it to at most 1000 px, then writes it again under the same file name.
 */
package uk.org.tellalia.walkreg.engine.helpers

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.Camera
import android.media.ExifInterface
import android.util.Log
import android.view.SurfaceView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.components.TellaliaButton
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment
import uk.org.tellalia.walkreg.ui.utils.TakePictureActivity

class CameraHelper(val activity: FragmentActivity, val fragment: WalkDetailsFragment?) {

    private val TAG = CameraHelper::class.java.simpleName
    /**
     * Null until startCameraPreview opens a camera, and null again after stopCameraPreview
     * releases it; switchFlashLight dereferences it with !!, so it needs an open camera.
     */
    private var camera: Camera? = null
    /**
     * Never reassigned here, so Camera.open always gets index 0.
     */
    private var cameraID: Int = 0
    /**
     * Shared working image: setBitmap fills it, rotateBitmap and rotateResizeBitmap replace it,
     * and storeFile writes whatever it currently holds.
     */
    private var bitmap: Bitmap? = null

    /**
     * Sizes the surface to its own width and a height that keeps the chosen preview size's
     * proportions, then starts the preview in portrait.
     */
    fun startCameraPreview(addPhotoSurfaceView: SurfaceView) {
        try {
            val width = addPhotoSurfaceView.width
            camera = Camera.open(cameraID)
            val parameters = camera!!.parameters
            // Passing the width twice asks getOptimalSize for a square size, aiming for a height
            // equal to the surface width.
            val optimalSize = getOptimalSize(parameters.supportedPreviewSizes, width, width)
            parameters.setPreviewSize(optimalSize!!.width, optimalSize.height)
            val optimalSizePic = getOptimalSize(parameters.supportedPictureSizes, width, width)
            parameters.setPictureSize(optimalSizePic!!.width, optimalSizePic.height)
            // With the display turned 90 degrees, the sensor's long side runs vertically: for
            // width 1080 and a 1920x1080 preview, the height becomes 1080*1920/1080 = 1920.
            val height = width * optimalSize.width / optimalSize.height
            val params = addPhotoSurfaceView.layoutParams
            params.height = height
            params.width = width
            addPhotoSurfaceView.layoutParams = params
            camera!!.parameters = parameters
            camera!!.setDisplayOrientation(90)
            val holder = addPhotoSurfaceView.holder
            camera!!.setPreviewDisplay(holder)
            camera!!.startPreview()
        } catch (e: Exception) {
            // Every failure here is only printed, including a null size from an empty size list
            // hitting !!, and a camera opened before the failure stays assigned.
            e.printStackTrace()
        }
    }

    fun stopCameraPreview(addPhotoCameraButton: TellaliaButton) {

        try {
            // Does nothing, and leaves the button text alone, when no camera is open.
            camera?.let {
                it.stopPreview()
                it.setPreviewDisplay(null)
                it.release()
                camera = null
                addPhotoCameraButton.setText("Take another one")
            }
        } catch (e: Exception) {
            // Failures are sent to Crashlytics rather than rethrown.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Returns null when the data controller gives no file name or the bitmap is null. If
     * reorienting fails, it returns the path of the first, untouched write.
     */
    fun saveImage(storageDir: String, imageFromGallery: Boolean): String? {
        var fullFilePath: String? = null
        Engine.instance.tellaliaDataController.getPictureFilename()?.let { fileName ->
            fullFilePath = storeFile(storageDir, fileName)
            fullFilePath?.let {
                val rotateResizeResult = rotateResizeBitmap(imageFromGallery, "$storageDir/$fileName")
                rotateResizeResult?.let {
                    // Overwrites the same file with the reoriented, downscaled bitmap.
                    fullFilePath = storeFile(storageDir, fileName)
                }
            }
        }
        return fullFilePath
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to filePath/fileName.jpg and returns the absolute
     * path, or null when there is no bitmap or an I/O error occurs.
     */
    private fun storeFile(filePath: String, fileName: String): String? {
        return bitmap?.let {
            try {
                val file = File(filePath, "$fileName.jpg")
                val fos = FileOutputStream(file)
                val bos = BufferedOutputStream(fos)
                it.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                bos.flush()
                bos.close()
                Log.d(TAG, "saveImage: Image saved path --> ${file.absolutePath}")
                if (file.absolutePath.isEmpty()) null else file.absolutePath
            } catch (e: FileNotFoundException) {
                Log.d(TAG, "saveImage: error -> ${e.cause};${e.message}")
                null
            } catch (e: IOException) {
                Log.d(TAG, "saveImage: error -> ${e.cause};${e.message}")
                null
            }
        }
    }

    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun setBitmap(pBitmap: Bitmap) {
        bitmap = pBitmap
    }

    /**
     * Caps the longer side at 1000 px and keeps the aspect ratio: 4000x3000 becomes 1000x750, and
     * 3000x4000 becomes 750x1000. If reorienting fails, the bitmap field is set to null.
     */
    private fun rotateResizeBitmap(imageFromGallery: Boolean, filePath: String): Bitmap? {
        var newWidth: Int
        var newHeight: Int
        if (bitmap != null) {
            val rotatedBitmap = rotateBitmap(filePath, imageFromGallery)

            rotatedBitmap?.let {
                newWidth = it.width
                newHeight = it.height
                if (it.width >= 1000) {
                    if (it.width >= it.height) {
                        newHeight = Math.round(1000 / (it.width.toFloat() / it.height))
                        newWidth = 1000
                    } else {
                        newHeight = 1000
                        newWidth = Math.round(1000 / (it.height.toFloat() / it.width))
                    }
                }
                // Covers images narrower than 1000 but taller than 1000: 800x1200 becomes
                // 667x1000. For images already handled by the width branch, it recomputes the same
                // size.
                if (it.height > 1000) {
                    if (it.width >= it.height) {
                        newHeight = Math.round(1000 / (it.width.toFloat() / it.height))
                        newWidth = 1000
                    } else {
                        newHeight = 1000
                        newWidth = Math.round(1000 / (it.height.toFloat() / it.width))
                    }
                }
                // The bitmap field is replaced by the scaled copy, which storeFile then writes.
                bitmap = Bitmap.createScaledBitmap(it, newWidth, newHeight, false)
            } ?: run {
                bitmap = null
            }
        }
        return bitmap
    }

    /**
     * Returns null if the EXIF data can't be read or the bitmap can't be created. Expects the
     * bitmap field to be non-null, which rotateResizeBitmap checks.
     */
    private fun rotateBitmap(filePath: String, imageFromGallery: Boolean): Bitmap? {

        var rotatedBitmap: Bitmap?

        // first work out the correct orientation of the image
        // from the metadata embedded in the file
        val ei: ExifInterface
        try {
            ei = ExifInterface("$filePath.jpg")
        } catch (e: IOException) {
            Log.d(TAG, "CameraHelper.rotateBitmap: error getting ExifInterface --> ${e.cause} ${e.message}")
            return null
        }
        // A missing tag gives ORIENTATION_UNDEFINED, which falls to the empty else branch and
        // leaves an identity matrix.
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        Log.d(TAG, "CameraHelper.rotateBitmap: orientation = $orientation")

        val matrix = Matrix()
        when (orientation) {
            android.media.ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            android.media.ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            android.media.ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            // The flip and transpose cases combine a rotation with a horizontal mirror,
            // postScale(-1, 1), applied after it.
            android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            android.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            android.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> {
            }
        }


        // now rotate the image
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "CameraHelper.rotateBitmap: Error creating bitmap --> ${e.toString()}")
            return null
        }

        // camera pictures are turned by a further 90 degrees from the original bitmap
        if (!imageFromGallery) {
            // For camera images the result is rebuilt from the original bitmap with a fixed
            // 90-degree turn, so the EXIF matrix built above only takes effect for gallery images.
            if (rotatedBitmap != null) {
                val matrix1 = Matrix()
                matrix1.postRotate(90f)
                rotatedBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix1, true)
            } else {
                rotatedBitmap = null
            }
        }

        bitmap = rotatedBitmap

        return rotatedBitmap
    }

    /**
     * First looks for the size within 0.05 of the w/h ratio whose height is nearest h. If none
     * matches, it takes the nearest height from all sizes. Returns null for a null or empty list.
     * With the strict less-than comparison, the earlier of two equally close sizes wins.
     */
    private fun getOptimalSize(sizes: List<Camera.Size>?, w: Int, h: Int): Camera.Size? {
        val aspectRatio = w.toDouble() / h
        if (sizes == null) return null

        var optimalSize: Camera.Size? = null
        var minDiff =  Double.MAX_VALUE

        var targetHeight = h

        // Try to find an size match aspect ratio and size
        for (size in sizes) {
            val ratio = size.width.toDouble() / size.height
            // For a square target (ratio 1.0), a 1920x1080 size (ratio 1.78) is skipped, and only
            // sizes with a ratio between 0.95 and 1.05 are compared.
            if (abs(ratio - aspectRatio) > 0.05) continue
            if (abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = abs(size.height - targetHeight).toDouble()
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Reset so the fallback pass compares heights from scratch.
            minDiff = Double.MAX_VALUE
            for (size in sizes) {
                if (abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = abs(size.height - targetHeight).toDouble()
                }
            }
        }

        return optimalSize
    }

    fun launchActivity(activity: FragmentActivity) {
        val intent = Intent(activity.applicationContext, TakePictureActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Sets torch or off mode and writes the parameters back to the camera; throws if no camera is
     * open.
     */
    fun switchFlashLight(on: Boolean) {
        val parameters = camera!!.parameters
        parameters?.let {
            if (on) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera!!.parameters = parameters
            } else if (!on) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
            }
        }
    }

    /**
     * Returns null when no preview is running.
     */
    fun getCamera(): Camera? {
        return camera
    }
}
