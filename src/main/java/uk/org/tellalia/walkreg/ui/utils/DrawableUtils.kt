/*
 * Builds bitmaps for icons and map pins. It scales resources from dp to pixels, rasterises any
 * drawable at its intrinsic size, and draws white centred text onto a pin image sized from
 * dimension resources.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import uk.org.tellalia.walkreg.R

object DrawableUtils {

  /**
   * Width and height are in dp: 25 at density 2.0 becomes 50 pixels. Only bitmap resources work,
   * because the cast fails for other drawable types. Scaling is unfiltered.
   */
  fun getResizeIcon(context: Context, image: Int, width: Int = 25, height: Int = 25): Bitmap {
    val display = context.resources
    val pixelDensity = display.displayMetrics.density
    val heightPixels = (height * pixelDensity).toInt()
    val widthPixels = (width * pixelDensity).toInt()
    val drawable = (ResourcesCompat.getDrawable(context.resources, image, null) as BitmapDrawable)
    return Bitmap.createScaledBitmap(drawable.bitmap, widthPixels, heightPixels, false)
  }

  /**
   * Drawables that report no intrinsic size (-1) make createBitmap throw.
   */
  fun getBitMap(drawable: Drawable): Bitmap {
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
      Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
  }
  /**
   * The pin is scaled to the map_pin dimensions before drawing, so text is measured against the
   * final pin width.
   */
  fun writeTextOnDrawable(context: Context,pinText: String, pinResId: Int): Bitmap {
    val bm = BitmapFactory.decodeResource(context.resources, pinResId)

    val textSize = context.resources.getDimension(R.dimen.map_pin_text)
    val bmpLarge = Bitmap.createScaledBitmap(bm,  context.resources.getDimension(R.dimen.map_pin_width).toInt(), context.resources.getDimension(R.dimen.map_pin_height).toInt(), true)
    val paint = Paint()
    paint.style = Paint.Style.FILL
    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = textSize

    val bounds = Rect()
    paint.getTextBounds(pinText, 0, pinText.length, bounds)
    val canvas = Canvas(bmpLarge)

    val pixelDensity = context.resources.displayMetrics.density;

    // Shrink the text when it would not fit inside the pin
    if (bounds.width() >= canvas.width - 4) {
      // Falls back to 7dp when the measured text is within 4 pixels of the pin width or wider.
      paint.textSize = 7 * pixelDensity
    }

    val margin = context.resources.getDimension(R.dimen.map_pin_text_margin).toInt()
    // With centre alignment, x is the text's midpoint. y is the baseline, pushed below the
    // vertical centre by the margin.
    canvas.drawText(pinText, (canvas.width / 2).toFloat(), ((canvas.height / 2)  + margin).toFloat(), paint)
    return bmpLarge
  }
}
