/*
 * Shows an array of offers in a RecyclerView as one row per offer plus a footer row at the end.
 * getItemCount and getItemViewType place the footer at index items.size. onCreateViewHolder picks
 * the footer or offer layout from the sign of the view type. onBindViewHolder fills each offer row
 * with its title, expiry date, image and logo. The first image that gets measured sets imageWidth
 * and imageHeight, which size every later image request, and tapping a row passes the offer's
 * contentfulId to the listener.
 */
package uk.org.tellalia.walkreg.ui.tabs.more.offers

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Offer
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

/**
 * items is never replaced inside the adapter; the fragment builds a new adapter after each sort.
 */
class OffersAdapter(
        val context: Context?,
        val listener: OffersListCallback,
        private var items: Array<Offer>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The footer's view type is negative so it cannot clash with offer rows, whose view type is
     * their own position (0 and up).
     */
    private var FOOTER = -1

    /**
     * Size of the offer image in pixels once it has been laid out; -1 for both means it has not
     * been measured yet.
     */
    internal var imageWidth = -1
    internal var imageHeight = -1


    /**
     * Only the footer has a negative type, and every other type is a position, so RecyclerView
     * reuses an offer holder only for that same position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType < 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_offer_footer_list, parent, false)
            holder = OffersFooterHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_offer_list, parent, false)
            holder = OffersHolder(view)
        }
        return holder
    }

    /**
     * With 3 offers, positions 0 to 2 are bound here, while position 3 (the footer) keeps its
     * layout as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position != items.size) {
            val offer = items[position]

            val offerItemText = holder.itemView.findViewById<TextView>(R.id.offerItemText)
            offerItemText.text = offer.title
            val offerItemExpiry = holder.itemView.findViewById<TextView>(R.id.offerItemExpiry)
            offerItemExpiry.text = offer.expiryFormattedDate

            // Before any size is known, the listener stays attached through layout passes until
            // the image view reports a positive width and height. It then loads the image at that
            // size, stores the size and removes itself.
            if (imageWidth == -1 && imageHeight == -1) {
                val offerItemImage = holder.itemView.findViewById<ImageView>(R.id.offerItemImage)
                offerItemImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (offerItemImage.measuredWidth > 0 && offerItemImage.measuredHeight > 0) {
                            val width: Int = holder.itemView.findViewById<ImageView>(R.id.offerItemImage).measuredWidth
                            val height: Int = holder.itemView.findViewById<ImageView>(R.id.offerItemImage).measuredHeight
                            if (width > 0 && height > 0) {
                                ImageUtil.setImage(holder.itemView.findViewById<ImageView>(R.id.offerItemImage), offer.getImage(width, height))
                                imageWidth = width
                                imageHeight = height
                            }
                            offerItemImage.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            } else {
                // With a stored size such as 320x180, each later offer calls getImage(320, 180)
                // right away.
                val offerItemImage = holder.itemView.findViewById<ImageView>(R.id.offerItemImage)
                ImageUtil.setImage(offerItemImage, offer.getImage(imageWidth, imageHeight))
            }

            // getDimension returns a float in pixels, and toInt truncates it, so 48.75 becomes a
            // 48x48 logo request.
            val squareBigButton = context!!.resources.getDimension(R.dimen.square_big_btn).toInt()
            val offerItemLogo = holder.itemView.findViewById<ImageView>(R.id.offerItemLogo)
            ImageUtil.setImage(offerItemLogo, offer.getLogo(squareBigButton, squareBigButton))

            // The handler captures the offer from this bind, so a rebound row reports the right
            // id.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.showOfferDetails(offer.contentfulId)
                }
            })

        }
    }

    /**
     * The extra row is the footer; an empty array still shows the footer alone.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == items.size) FOOTER else position
    }

    /**
     * Text is made bold once, when the row view is created, rather than on every bind.
     */
    class OffersHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val offerItemText = itemView.findViewById<TextView>(R.id.offerItemText)
            offerItemText.setTypeface(Typeface.DEFAULT_BOLD)
            val offerItemExpiry = itemView.findViewById<TextView>(R.id.offerItemExpiry)
            offerItemExpiry.setTypeface(Typeface.DEFAULT_BOLD)
        }
    }

    class OffersFooterHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val offerItemFooter = itemView.findViewById<TextView>(R.id.offerItemFooter)
            offerItemFooter.setTypeface(Typeface.DEFAULT_BOLD)
        }
    }
}
