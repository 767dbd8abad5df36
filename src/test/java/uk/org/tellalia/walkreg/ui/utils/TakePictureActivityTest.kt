/*
 * Robolectric test of adding a photo to a walk. The picture is taken from the gallery, saved to
 * app storage under a name built from the walk and user ids, and uploaded. An alert confirms the
 * upload before the screen closes. The gallery pick is answered by handing the activity a result
 * intent that points at a file in the test data.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.ui.components.UploadingActivity
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.details.WalkDetailsFragment

class TakePictureActivityTest : AppTest() {

    @Test
    fun pictureFromTheGalleryIsSavedUnderTheWalksNameAndUploaded() {
        val main = signIn()
        // Granting both permissions up front lets the photo screen open without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tapHomeCard(main, "Riverside Loop")
        shownDetails<WalkDetailsFragment>(main).requireView().findViewById<View>(R.id.walkDetailsPicture).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        val camera = next(TakePictureActivity::class.java)

        camera.findViewById<View>(R.id.addPhotoRejectGalleryButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // The gallery button starts an ACTION_PICK for a result; receiveResult below supplies the
        // chosen file.
        val pick = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(data, "images/walks/canal.png"))))
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.addPhotoGalleryImage).visibility)
        camera.findViewById<View>(R.id.addPhotoCameraButton).findViewById<View>(R.id.ramblerButtonBackground).performClick()
        // Confirming goes through UploadingActivity, whose result is returned to the photo screen.
        returnResult(next(UploadingActivity::class.java), camera)

        val saved = camera.filesDir.listFiles()!!.single { it.name.endsWith(".jpg") }
        // The name is walk id 1001, user 1000001, then a run of digits, underscores and dashes,
        // ending .jpg.
        assertTrue(saved.name, saved.name.matches(Regex("1001_1000001_[0-9_-]+\\.jpg")))
        // The uploaded copy under data's s3/walk-photos/photos must match the saved file byte for
        // byte.
        assertArrayEquals(saved.readBytes(), File(data, "s3/walk-photos/photos/${saved.name}").readBytes())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("We've submitted your photo. Please check back later to see it on this walk", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        // Dismissing the alert finishes the photo screen.
        waitFor { camera.isFinishing }
    }
}
