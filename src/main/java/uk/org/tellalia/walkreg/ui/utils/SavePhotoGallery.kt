package uk.org.tellalia.walkreg.ui.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore

object SavePhotoGallery {

    /**
     * Adds the picture to the device's gallery under title, tagged with coordinates
     * [latitude, longitude]. Returns the new image's content URI, or null when there is no bitmap
     * or the gallery refuses it.
     */
    fun insertImage(cr: ContentResolver, source: Bitmap?, title: String, coordinates: ArrayList<String>): String? {
        if (source == null) return null
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.LATITUDE, coordinates[0].toDouble())
        values.put(MediaStore.Images.Media.LONGITUDE, coordinates[1].toDouble())
        return try {
            val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            cr.openOutputStream(uri)?.use { source.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            uri.toString()
        } catch (e: Exception) {
            null
        }
    }
}
