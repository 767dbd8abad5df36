/*
 * Shows a swipeable, full-screen pager of image paths taken from the data controller. onCreate
 * picks the route's or the walk's list from a Prefs flag, hands it to ImagesAdapter, and for
 * routes jumps to a stored page. Each page is a plain ImageView filled by ImageUtil.
 */
package uk.org.tellalia.walkreg.ui.utils

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.utils.Prefs

/**
 * Pages through the images of the walk or route being shown. Prefs "IMAGE_VIEWER_TYPE" says which:
 * "WALK" for the saved walk, "ROUTE" for the current route, opened on the route image last shown.
 */
class ImageViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        val dataController = Engine.getInstance().tellaliaDataController
        val isRoute = Prefs.getString("IMAGE_VIEWER_TYPE", "WALK") == "ROUTE"
        // A missing route, walk or image list leaves an empty pager rather than failing.
        val images: List<String> = if (isRoute) {
            dataController.getCurrentRoute()?.imagesPath?.toList() ?: emptyList()
        } else {
            dataController.getWalk()?.getWalkImages() ?: emptyList()
        }

        val pager = findViewById<ViewPager2>(R.id.imageViewerPager)
        pager.adapter = ImagesAdapter(images)
        if (isRoute) {
            // false jumps without the scroll animation; ViewPager2 clamps an index beyond the list
            // to its last page.
            pager.setCurrentItem(Prefs.getInt("ROUTE_IMAGE_ID", "0"), false)
        }
    }

    class ImagesAdapter(private val images: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val imageView = ImageView(parent.context)
            // ViewPager2 pages must fill the pager.
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // An anonymous holder suffices, because binding only needs itemView.
            return object : RecyclerView.ViewHolder(imageView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // FIT_CENTER shows the whole image scaled to fit, with margins where its aspect ratio
            // differs from the page.
            ImageUtil.setImage(holder.itemView as ImageView, images[position], ImageView.ScaleType.FIT_CENTER)
        }

        override fun getItemCount(): Int = images.size
    }
}
