/*
 * Shows one list-picking dialog whose behaviour is chosen by the integer dialog type passed to
 * newInstance: 0 is a filter list, 1 and 2 are sort lists, 3 toggles walkers on the current walk
 * and 4 picks one walk leader. onViewCreated reads the arguments, asks CustomSelectionHelper for
 * the row labels into mItems and attaches DialogAdapter, which binds rows and handles taps
 * differently for each type. Taps record the chosen row in itemViewSelected, and for the leader
 * also in itemWalkerSelected, while walker taps write straight to the engine's data controller.
 * The back key and the dialog button both end in onBackPressed, which commits the choice, notifies
 * the callback and dismisses.
 */
package uk.org.tellalia.walkreg.ui.components

import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.helpers.CustomSelectionHelper
import uk.org.tellalia.walkreg.engine.utils.Prefs
import uk.org.tellalia.walkreg.ui.utils.DialogUtil
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

/**
 * Also acts as the search view's listener, but the search callbacks only change what is shown when
 * the dialog type is 3, because only that type counts rows from the adapter's filtered list.
 */
class CustomSelectionDialog : DialogFragment(), SearchView.ISearchParent {

    /**
     * Label to show as checked when its row is first bound in types 0 to 2; it is cleared once
     * matched, so later rebinds do not mark it again.
     */
    private var preSelectedItem = ""
    /**
     * Stays -1 until onViewCreated reads the arguments; on -1 onViewCreated returns before setting
     * a title or attaching an adapter, leaving an empty list.
     */
    private var dialogType = -1
    /**
     * Full label list from the helper; the adapter indexes it for every type except 3, and search
     * results are always filtered from it, never from the previous result.
     */
    private var mItems: ArrayList<String> = arrayListOf()
    /**
     * Set in onViewCreated only after the walk check passes; the adapter is attached after that,
     * so row binding and taps can rely on it.
     */
    private lateinit var dialogHelper: CustomSelectionHelper

    /**
     * Receives dialogType when the dialog completes; if setCallback was never called, completion
     * still stores or applies the choice but notifies nobody.
     */
    private var mCallback: CustomDialogInterface? = null
    /**
     * Holder of the currently marked row for types 0, 1, 2 and 4; its itemView tag holds that
     * row's adapter position as an Int, which onBackPressed and leader binding read back.
     */
    var itemViewSelected: RecyclerView.ViewHolder? = null
    /**
     * For type 4 holds zero or one participant; it is set and cleared together with
     * itemViewSelected, which lets leader binding dereference itemViewSelected whenever this list
     * is non-empty.
     */
    var itemWalkerSelected: ArrayList<WalkParticipant> = arrayListOf()

    /**
     * Stays empty for types 0 to 2; for 3 and 4 it is the current walk's id, used when adding or
     * removing participants.
     */
    private var walkId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Removes the dialog's title bar; the layout supplies its own title row.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val v: View? = inflater.inflate(R.layout.dialog_custom_selection, container, false)

        // Making the root focusable and focused lets its key listener receive the back key, so
        // back goes through onBackPressed.
        v?.isFocusableInTouchMode = true
        v?.requestFocus()
        v?.setOnKeyListener(object : View.OnKeyListener {

            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                // Only the down event acts, so one back press runs onBackPressed once; returning
                // true consumes it, which is why types 0 to 2 stay open when nothing is selected.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    onBackPressed()
                    return true
                }
                return false
            }
        })
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // newInstance always stores this string, so the non-null assertion holds for dialogs
            // built through it.
            preSelectedItem = it.getString(PRE_SELECTED)!!
            dialogType = it.getInt(DIALOG_TYPE)

            if (dialogType == -1) return

            // walker and leader dialogs need the current walk
            if (dialogType > 2) {
                // Types 3 and 4 need the current walk; with no walk the method returns before any
                // adapter is set, so the list stays empty.
                val walk = Engine.instance.tellaliaDataController.getWalk()
                if (walk != null) walkId = walk.getWalkId()
                else return
            }

            // walkId is still empty here for types 0 to 2.
            dialogHelper = CustomSelectionHelper(walkId)

            val activity = activity ?: return
            val dialogContainer = requireView().findViewById<RelativeLayout>(R.id.dialogContainer)
            KeyboardUtils.hideKeyboardTappingOutside(activity, dialogContainer)

            when (dialogType) {
                // filter
                0 -> {
                    requireView().findViewById<TextView>(R.id.dialogTitle).text =
                        activity.getString(R.string.dialog_filter_title)
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).visibility =
                        View.GONE
                    mItems = dialogHelper.populateFilterItems()
                }

                // walks sort
                1 -> {
                    requireView().findViewById<TextView>(R.id.dialogTitle).text =
                        activity.getString(R.string.dialog_sort_title)
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).visibility =
                        View.GONE
                    // Passes the dataType argument, which is -1 when newInstance was called
                    // without one.
                    mItems = dialogHelper.populateWalksSortItems(it.getInt(DATA_TYPE))
                }

                // offers sort
                2 -> {
                    requireView().findViewById<TextView>(R.id.dialogTitle).text =
                        activity.getString(R.string.dialog_sort_title)
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).visibility =
                        View.GONE
                    mItems = dialogHelper.populateOffersSortItems()
                }

                // walkers
                3 -> {
                    requireView().findViewById<TextView>(R.id.dialogTitle).text =
                        activity.getString(R.string.dialog_choose_walker_title)
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon)
                        .setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.step1_unselected,
                                null
                            )
                        )
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).visibility =
                        View.VISIBLE
                    requireView().findViewById<SearchView>(R.id.dialogSearch).visibility =
                        View.VISIBLE
                    // Only the walker dialog shows the search box and routes its queries to
                    // onSearch, synchronizedSearch and onXClicked in this class.
                    requireView().findViewById<SearchView>(R.id.dialogSearch).setListener(this)
                    requireView().findViewById<TellaliaButton>(R.id.dialogButton).setText(
                        activity.getString(R.string.add_walker_dialog_btn))
                    val user = Engine.instance.authController.getUser()
                    // Without a logged-in user the dialog is dismissed, but the code below still
                    // runs and attaches an adapter over the empty list.
                    if (user != null) mItems = dialogHelper.populateAllParticipants(
                        user.groupId,
                        user.druuiidNumber,
                        Prefs.getString("access_token", "")
                    )
                    else dismiss()
                }

                // walk leader
                4 -> {
                    requireView().findViewById<TextView>(R.id.dialogTitle).text =
                        activity.getString(R.string.dialog_choose_leader_title)
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.step3,
                            null
                        )
                    )
                    requireView().findViewById<ImageView>(R.id.dialogTitleIcon).visibility =
                        View.VISIBLE
                    requireView().findViewById<TellaliaButton>(R.id.dialogButton).setText(
                        activity.getString(R.string.choose_leader_dialog_btn))
                    // Disabled until a leader row is starred; the leader click handler enables and
                    // disables it.
                    requireView().findViewById<TellaliaButton>(R.id.dialogButton).isEnabled = false
                    mItems = dialogHelper.populateWalkParticipants()
                }
            }

            val rv = requireView().findViewById<RecyclerView>(R.id.dialogList)
            rv.layoutManager = LinearLayoutManager(activity.applicationContext)
            // mItems is passed as the adapter's initial mList, so before any search both names
            // refer to the same list.
            requireView().findViewById<RecyclerView>(R.id.dialogList).adapter =
                DialogAdapter(mItems)
            // The button shares onBackPressed with the back key, so both commit the choice the
            // same way.
            requireView().findViewById<TellaliaButton>(R.id.dialogButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBackPressed()
                    }
                })
        }
    }

    override fun onResume() {
        super.onResume()

        val activity = activity ?: return
        dialog?.window?.let {

            val size = DialogUtil.getScreenSize(activity)

            // Width and height are the configured dimensions minus one horizontal padding, clamped
            // to the screen: for example a 400 px dimension with 16 px padding gives 384, and on a
            // 360 px wide screen the clamp gives 360 - 16 = 344 instead.
            val width: Int =
                activity.resources.getDimension(R.dimen.dialog_width).toInt() - activity.resources.getDimension(
                    R.dimen.global_horizontal_padding
                ).toInt()

            // Height also subtracts the horizontal padding, both here and when clamping against
            // size[1].
            val height: Int =
                activity.resources.getDimension(R.dimen.dialog_height).toInt() - activity.resources.getDimension(
                    R.dimen.global_horizontal_padding
                ).toInt()

            it.setLayout(
                if (width > size[0]) size[0] - activity.resources.getDimension(R.dimen.global_horizontal_padding)
                    .toInt() else width,
                if (height > size[1]) size[1] - activity.resources.getDimension(R.dimen.global_horizontal_padding)
                    .toInt() else height
            )

            // For the walker dialog the search box text is set to the hint string on every resume.
            if (dialogType == 3) {
                requireView().findViewById<SearchView>(R.id.dialogSearch)
                    .setText(resources.getString(R.string.search_view_walkers_hint))
            }
        }
    }

    /**
     * Commits the result by type: 4 applies the starred leader if there is one, 3 only reports
     * because participant changes were already written on each tap, and 0 to 2 store the chosen
     * label in Prefs under option_selected. In every branch nothing happens when the fragment has
     * no activity.
     */
    fun onBackPressed() {

        when (dialogType) {
            4 -> {
                val activity = activity ?: return
                // With no leader starred the dialog closes without setting a leader or calling the
                // callback.
                if (itemWalkerSelected.size > 0) {
                    Engine.instance.tellaliaDataController.setWalkLeader(itemWalkerSelected[0])
                    mCallback?.dialogCallback(dialogType)
                    KeyboardUtils.hideKeyboard(
                        activity,
                        requireView().findViewById<RelativeLayout>(R.id.dialogContainer)
                    )
                }
                dismiss()
            }
            3 -> {
                val activity = activity ?: return
                // The callback fires even if no walker was toggled.
                mCallback?.dialogCallback(dialogType)
                KeyboardUtils.hideKeyboard(
                    activity,
                    requireView().findViewById<RelativeLayout>(R.id.dialogContainer)
                )
                dismiss()
            }
            else -> {
                val activity = activity ?: return
                // Types 0 to 2 refuse to close without a selection and show a toast instead.
                if (itemViewSelected == null) {
                    DialogUtil.showToast(
                        activity.applicationContext, "Please select and option before"
                    )
                } else {
                    // The tag holds the adapter position recorded when the row was marked;
                    // choosing the third label, for example, stores mItems[2].
                    val pos = itemViewSelected!!.itemView.tag as Int
                    Prefs.putString("option_selected", mItems[pos])
                    mCallback?.dialogCallback(dialogType)
                    KeyboardUtils.hideKeyboard(
                        activity,
                        requireView().findViewById<RelativeLayout>(R.id.dialogContainer)
                    )
                    dismiss()
                }
            }
        }
    }

    fun setCallback(callback: CustomDialogInterface) {
        mCallback = callback
    }

    companion object {

        private const val PRE_SELECTED = "preSelectedItem"
        private const val DATA_TYPE = "dataType"
        private const val DIALOG_TYPE = "dialogType"

        /**
         * dataType defaults to -1 and is read only by the walks sort type.
         */
        fun newInstance(
            preSelectedItem: String, dialogType: Int, dataType: Int = -1
        ): CustomSelectionDialog {
            val fragment = CustomSelectionDialog()
            fragment.arguments = Bundle().apply {
                putString(PRE_SELECTED, preSelectedItem)
                putInt(DIALOG_TYPE, dialogType)
                putInt(DATA_TYPE, dataType)
            }
            return fragment
        }
    }

    /**
     * Plain holder for leader rows; all binding is done in onBindViewHolder.
     */
    inner class ChooseLeaderHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Used for types 0 to 3; the soon label is made bold once per created row.
     */
    inner class FilterListHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.findViewById<TextView>(R.id.dialogListItemSoon).typeface =
                Typeface.DEFAULT_BOLD
        }
    }

    /**
     * mList is the list that type 3 binds and that searches replace; other types ignore it and
     * bind mItems.
     */
    inner class DialogAdapter(var mList: ArrayList<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Every row uses one view type, so the layout is chosen only by dialogType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            return if (dialogType == 4) {
                ChooseLeaderHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_choose_leader_dialog, parent, false)
                )
            } else {
                FilterListHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_filter_dialog, parent, false)
                )
            }
        }

        override fun getItemCount(): Int {
            // Only type 3 counts the filtered list; for the other types updateDataSet does not
            // change the row count.
            return if (dialogType == 3) mList.size else mItems.size
        }

        /**
         * Replaces the whole list and redraws every row; rows rebound this way recompute their
         * checked state from the helper.
         */
        fun updateDataSet(newList: ArrayList<String>) {
            mList = newList
            notifyDataSetChanged()
        }

        /**
         * Besides setting text and styling, each bind installs fresh click listeners that read
         * holder.adapterPosition at click time, so a recycled holder acts on the row it now shows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val activity = activity ?: return

            when (dialogType) {

                // walkers: toggles walk participants
                3 -> {
                    if (mList.size > 0) {
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText).text =
                            mList[position]
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemSoon).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText)
                            .setTextColor(ContextCompat.getColor(activity, R.color.black))
                        // A row shows as checked when the helper finds a walk participant for its
                        // label, so the checked state follows the stored walk rather than earlier
                        // taps in this dialog.
                        if (isCurrentParticipant(position, mList)) {
                            holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                true
                            holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                Typeface.DEFAULT_BOLD
                        } else {
                            holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                false
                            holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                View.INVISIBLE
                            holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                Typeface.DEFAULT
                        }
                        // Tapping the checkbox forwards to the row, so both go through one toggle
                        // handler.
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    holder.itemView.performClick()
                                }
                            }
                            )
                        holder.itemView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The checkbox's visibility, not its checked flag, decides which
                                // way the toggle goes.
                                when (holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility) {
                                    View.VISIBLE -> {

                                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                            false
                                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                            View.INVISIBLE
                                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                            Typeface.DEFAULT
                                        // Unchecking deletes the matching participant from the
                                        // walk right away; if the helper finds none, only the
                                        // row's look changes.
                                        val selectedParticipant = dialogHelper.getWalkParticipant(
                                            mList[holder.adapterPosition]
                                        )
                                        if (selectedParticipant != null)
                                            Engine.instance.tellaliaDataController.deleteWalkParticipant(
                                                walkId,
                                                selectedParticipant
                                            )
                                    }
                                    View.INVISIBLE -> {
                                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                            true
                                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                            View.VISIBLE
                                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                            Typeface.DEFAULT_BOLD
                                        // Checking enables the button and adds the matching walker
                                        // to the walk at once; if getWalker finds nothing, only
                                        // the row changes.
                                        requireView().findViewById<TellaliaButton>(R.id.dialogButton).isEnabled =
                                            true
                                        val walker = dialogHelper.getWalker(mList[holder.adapterPosition])
                                        if (walker != null) Engine.instance.tellaliaDataController.addWalkParticipant(
                                            walkId,
                                            walker
                                        )
                                    }
                                }
                            }
                        })
                    }
                }
                // walk leader: single selection marked by a star
                4 -> {
                    holder.itemView.findViewById<TextView>(R.id.dialogListItemWalker).text =
                        mItems[position]
                    // itemWalkerSelected is non-empty only while itemViewSelected is set, so the
                    // assertion holds; the star goes on the row whose position equals the stored
                    // tag. After starring row 2, for example, rebinding row 2 shows the star and
                    // every other row hides it.
                    if (itemWalkerSelected.isNotEmpty() && position == itemViewSelected!!.itemView.tag) {
                        holder.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemWalker).typeface =
                            Typeface.DEFAULT_BOLD
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility =
                            View.INVISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemWalker).typeface =
                            Typeface.DEFAULT
                    }
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The star's visibility decides whether the tap clears the single
                            // selection or moves it here.
                            when (holder.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility) {
                                View.VISIBLE -> {
                                    holder.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility =
                                        View.INVISIBLE
                                    holder.itemView.findViewById<TextView>(R.id.dialogListItemWalker).typeface =
                                        Typeface.DEFAULT
                                    // Clearing both fields together keeps the pairing that bind
                                    // relies on, and the disabled button blocks a confirm without
                                    // a leader.
                                    itemViewSelected = null
                                    itemWalkerSelected = arrayListOf()
                                    requireView().findViewById<TellaliaButton>(R.id.dialogButton).isEnabled =
                                        false
                                }
                                View.INVISIBLE -> {
                                    holder.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility =
                                        View.VISIBLE
                                    holder.itemView.findViewById<TextView>(R.id.dialogListItemWalker).typeface =
                                        Typeface.DEFAULT_BOLD
                                    // Only one star at a time: the previous holder's star is
                                    // hidden before this holder takes over.
                                    if (itemViewSelected != null) {
                                        itemViewSelected!!.itemView.findViewById<ImageView>(R.id.dialogListItemStar).visibility =
                                            View.INVISIBLE
                                        itemViewSelected!!.itemView.findViewById<TextView>(R.id.dialogListItemWalker).typeface =
                                            Typeface.DEFAULT
                                    }
                                    itemViewSelected = holder
                                    itemViewSelected!!.itemView.tag = holder.adapterPosition
                                    // Asserts that the helper finds a participant for this label;
                                    // a missing one throws here.
                                    itemWalkerSelected = arrayListOf(
                                        dialogHelper.getWalkParticipant(
                                            mItems[holder.adapterPosition]
                                        )!!
                                    )
                                    requireView().findViewById<TellaliaButton>(R.id.dialogButton).isEnabled =
                                        true
                                }
                            }
                        }
                    })
                }
                else -> {
                    holder.itemView.findViewById<TextView>(R.id.dialogListItemText).text =
                        mItems[position]

                    // filter entries after the fifth are shown as not yet available
                    if (dialogType == 0 && position > 4) {
                        // The soon label's visibility set here is what the checkbox handler later
                        // checks to ignore taps on these rows.
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemSoon).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText)
                            .setTextColor(ContextCompat.getColor(activity, R.color.lightGrey))
                    } else {
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemSoon).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText)
                            .setTextColor(ContextCompat.getColor(activity, R.color.black))
                    }

                    // The pre-selected label marks only the first row bound with it, since
                    // preSelectedItem is then cleared, and that holder becomes the selection
                    // onBackPressed commits if nothing else is tapped.
                    if (preSelectedItem == mItems[position]) {
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                            true
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                            Typeface.DEFAULT_BOLD
                        preSelectedItem = ""
                        itemViewSelected = holder
                        itemViewSelected!!.itemView.tag = position
                    } else {
                        // Every other row is drawn unchecked, with the checkbox hidden but still
                        // taking its space.
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                            false
                        holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                            View.INVISIBLE
                        holder.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                            Typeface.DEFAULT
                    }

                    // A row tap is replayed as a checkbox click, so both share the handler below.
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).performClick()
                        }
                    })

                    holder.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // A CheckBox flips its checked state before calling this listener,
                                // so isChecked being true means the row was unchecked before the
                                // tap.
                                val dialogListItemCheckBox = v as CheckBox
                                val dialogListItemSoon =
                                    holder.itemView.findViewById<TextView>(R.id.dialogListItemSoon)
                                // Rows showing the soon label ignore taps entirely.
                                if (dialogListItemSoon.visibility == View.GONE) {
                                    if (dialogListItemCheckBox.isChecked) {
                                        // The previously selected holder is cleared, so only one
                                        // row looks checked.
                                        if (itemViewSelected != null) {
                                            itemViewSelected!!.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                                false
                                            itemViewSelected!!.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                                View.INVISIBLE
                                            itemViewSelected!!.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                                Typeface.DEFAULT
                                        }
                                        itemViewSelected = holder
                                        // The tag records the position that onBackPressed later
                                        // uses to index mItems.
                                        itemViewSelected!!.itemView.tag = holder.adapterPosition
                                        itemViewSelected!!.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).isChecked =
                                            true
                                        itemViewSelected!!.itemView.findViewById<CheckBox>(R.id.dialogListItemCheckBox).visibility =
                                            View.VISIBLE
                                        itemViewSelected!!.itemView.findViewById<TextView>(R.id.dialogListItemText).typeface =
                                            Typeface.DEFAULT_BOLD
                                    }
                                    // Forcing checked back on means tapping the selected row again
                                    // cannot clear the choice; the only way to change it is to
                                    // pick another row.
                                    dialogListItemCheckBox.isChecked = true
                                }
                            }
                        })
                }
            }
        }
    }

    override fun onSearch(searchString: String) {
        if (searchString.isNotEmpty()) {
            // Each query filters the full mItems, so narrowing or widening the query both start
            // from the complete list.
            val adapter = requireView().findViewById<RecyclerView>(R.id.dialogList).adapter as DialogAdapter
            // Items are lowercased with the default locale, but the query is matched as given.
            // synchronizedSearch lowercases it first; a direct caller must pass it lowercase. An
            // empty query leaves the current list in place, and only onXClicked restores the full
            // list.
            adapter.updateDataSet(ArrayList(mItems.filter { it.lowercase(Locale.getDefault()).contains(searchString) }))
        }
    }

    /**
     * Lowercases the query with the default locale to match how items are lowercased, then
     * delegates; an empty query does nothing.
     */
    override fun synchronizedSearch(searchString: String) {
        if (searchString.isNotEmpty()) {
            val search = searchString.lowercase(Locale.getDefault())
            onSearch(search)
        }
    }

    /**
     * Restores the adapter to the mItems instance itself, not a copy.
     */
    override fun onXClicked() {
        val adapter = requireView().findViewById<RecyclerView>(R.id.dialogList).adapter as CustomSelectionDialog.DialogAdapter
        adapter.updateDataSet(mItems)
    }

    override fun onIconClicked() {
    }

    /**
     * True when the helper finds a walk participant for the label at position in the given list;
     * type 3 binding passes the adapter's possibly filtered list.
     */
    fun isCurrentParticipant(position: Int, list: ArrayList<String>): Boolean {
        val currentParticipant = dialogHelper.getWalkParticipant(list[position])
        return currentParticipant != null
    }
}
