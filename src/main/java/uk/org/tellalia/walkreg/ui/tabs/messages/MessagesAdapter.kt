/*
 * Binds an array of Message entries to list_item_message rows, each showing title, description, an
 * optional image and a new-message badge read from Prefs. A row tap is passed to a
 * MessageListCallback as the message's contentfulId. removeAt deletes a message from Prefs and
 * from the adapter's own array together, replacing the array rather than editing it in place.
 */
package uk.org.tellalia.walkreg.ui.tabs.messages

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.contentful.Message
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.ImageUtil

/**
 * The list may hold nulls: null slots still count as rows in getItemCount, but onBindViewHolder
 * returns without binding them.
 */
class MessagesAdapter(private val context: Context, private var list: Array<out Message?>,
                      val mListener: MessageListCallback) : RecyclerView.Adapter<MessagesAdapter.MessagesHolder>() {

    override fun onBindViewHolder(holder: MessagesHolder, position: Int) {
        val message = list[position] ?: return

        holder.itemView.findViewById<TextView>(R.id.messListItemTitle).text = message.title
        holder.itemView.findViewById<TextView>(R.id.messListItemInfo).text = message.description

        if (Prefs.isNewMessage(message.contentfulId)) {
            holder.itemView.findViewById<ImageView>(R.id.messListItemBadge).visibility = View.VISIBLE
        } else {
            // When the message is not new, the badge is taken out of layout and the title gets
            // WRAP_CONTENT params, centred vertically, with a start margin of item_list_margin.
            holder.itemView.findViewById<ImageView>(R.id.messListItemBadge).visibility = View.GONE
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            layoutParams.marginStart = context.resources.getDimension(R.dimen.item_list_margin).toInt()
            holder.itemView.findViewById<TextView>(R.id.messListItemTitle).layoutParams = layoutParams
        }

        // The image is requested as a square whose side is the square_big_btn dimension in pixels;
        // an empty URI from getImage hides the image view.
        val imgSize = context.resources.getDimension(R.dimen.square_big_btn).toInt()
        val uri = message.getImage(imgSize, imgSize)
        if (uri.isEmpty()) {
            holder.itemView.findViewById<ImageView>(R.id.messListItemImage).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.messListItemImage).visibility = View.VISIBLE
            ImageUtil.setImage(holder.itemView.findViewById<ImageView>(R.id.messListItemImage), uri)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This uses the captured message, not the position, so a tap reports the id that
                // was bound to the row.
                mListener.showMessageDetails(message.contentfulId)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagesHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false)
        return MessagesHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun removeAt(position: Int) {
        // Prefs is updated first, and the !! throws if the slot at position is null.
        Prefs.removeMessageFromList(list[position]!!.contentfulId)
        // Drops every entry sharing the removed message's id
        val oldSize = list.size
        list = list.filter { it?.contentfulId != list[position]!!.contentfulId }.toTypedArray()
        // One removal is reported as such; when duplicates went too, the whole list is redrawn.
        if (oldSize - list.size == 1) notifyItemRemoved(position) else notifyDataSetChanged()
    }

    class MessagesHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // Bold is set once for each inflated holder, so every title bound into it is bold.
            view.findViewById<TextView>(R.id.messListItemTitle).setTypeface(Typeface.DEFAULT_BOLD)
        }
    }

}
