/*
 * Loads a possibly null URL into an ImageView through Glide after setting its scale type, caching
 * results on disk under DiskCacheStrategy.ALL.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object ImageUtil {

  fun setImage(iv: ImageView, imageUrl: String?, scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP) {
    iv.scaleType = scaleType
    Glide.with(iv.context)
      .load(imageUrl).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
      .into(iv)
  }
}
