/*
 * Draws a filled, anti-aliased white triangle whose base runs along the bottom edge of the view
 * and whose apex sits at the view's centre. The path can only be built once the measured size is
 * known, so init registers a global layout listener that builds it on the first layout. Until then
 * the path is empty, and onDraw fills nothing.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

class WhiteTriangle @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attributeSet, defStyleAttr) {
  private val TAG = WhiteTriangle::class.java.simpleName

  private val stroke = Paint().apply {
    color = Color.WHITE
    style = Paint.Style.FILL
    isAntiAlias = true
  }
  private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }

  init {
    // Build the triangle once the view has been measured
    viewTreeObserver.addOnGlobalLayoutListener(
        object : ViewTreeObserver.OnGlobalLayoutListener {
          override fun onGlobalLayout() {
            val measuredWidth = measuredWidth
            val measuredHeight = measuredHeight
            Log.d(TAG, "setBounds = $measuredWidth , $measuredHeight")
            val bottomLeft = PointF(0.0f, measuredHeight.toFloat())
            val bottomRight = PointF(measuredWidth.toFloat(), measuredHeight.toFloat())
            // The apex is at half the height, so the triangle covers only the lower half of the
            // view: a 200 x 100 view gives corners (0,100), (200,100) and (100,50).
            val top = PointF(measuredWidth / 2.0f, measuredHeight / 2.0f)
            path.moveTo(bottomLeft.x, bottomLeft.y)
            path.lineTo(bottomRight.x, bottomRight.y)
            path.lineTo(top.x, top.y)
            path.close()
            // Removing the listener stops later layouts from appending a second triangle to the
            // same path, so the path keeps the first measured size.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            invalidate()
          }
        })
    isFocusable = true
    isFocusableInTouchMode = true
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (context == null) {
      return
    }
    canvas.drawPath(path, stroke)
  }
}
