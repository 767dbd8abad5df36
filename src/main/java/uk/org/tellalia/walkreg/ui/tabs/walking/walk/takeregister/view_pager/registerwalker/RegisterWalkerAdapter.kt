/*
 * Shows a walk's participants as rows. It marks the row whose position equals the parent's
 * leaderPosition, and it sends taps on a row to the parent as a request to set the leader or
 * remove that walker.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.registerwalker

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class RegisterWalkerAdapter(val mItems : ArrayList<WalkParticipant>, val mParent: RegisterWalkerParent) : RecyclerView.Adapter<RegisterWalkerAdapter.RegisterWalkerHolder>()  {
    private var holderPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegisterWalkerHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_walker, parent, false)
        return RegisterWalkerHolder(view)
    }

    override fun getItemCount(): Int = mItems.size


    /**
     * Rows show "first last" when a first name is present. Otherwise they show the last name and
     * membership number, so a blank first name with last name Smith and number 42 gives "Smith
     * (42)".
     */
    override fun onBindViewHolder(holder: RegisterWalkerHolder, position: Int) {
        if (!mItems[position].firstName.isBlank())
            holder.itemView.findViewById<TextView>(R.id.addWalkerText).text = mItems[position].firstName+" "+ mItems[position].lastName
        else
            holder.itemView.findViewById<TextView>(R.id.addWalkerText).text = mItems[position].lastName+" ("+ mItems[position].membershipNo+")"

         // Both branches set the icon and typeface, because recycled holders keep whatever the
         // previous row set.
         if (position==mParent.leaderPosition) {
             holder.itemView.findViewById<ImageView>(R.id.addWalkerLeftIcon).visibility = View.VISIBLE
             holder.itemView.findViewById<TextView>(R.id.addWalkerText).typeface = Typeface.DEFAULT_BOLD
         }
        else {
             holder.itemView.findViewById<ImageView>(R.id.addWalkerLeftIcon).visibility = View.GONE
             holder.itemView.findViewById<TextView>(R.id.addWalkerText).typeface = Typeface.DEFAULT
         }

        // A row tap is sent to the checkbox, so both paths end in the same listener.
        holder.itemView.setOnClickListener {
            holder.itemView.findViewById<CheckBox>(R.id.addWalkerCheckBox).performClick()
        }

        holder.itemView.findViewById<CheckBox>(R.id.addWalkerCheckBox).setOnClickListener {
            // The position is read from the holder at click time rather than captured from the
            // bind, because it can change after the row was bound.
            holderPosition = holder.adapterPosition
            mParent.showSetLeaderRemoveDialog(holderPosition)
        }
    }


    inner class RegisterWalkerHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Every row hides its checkbox and shows the right-hand icon.
            itemView.findViewById<CheckBox>(R.id.addWalkerCheckBox).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.addWalkerRightIcon).visibility = View.VISIBLE
        }
    }


}
