/*
 * Shows the map layer names from the remote config parameter "map_layer_names" as a single-choice
 * radio list and hands the chosen name to a registered callback. newInstance stores an optional
 * preselected name in the arguments. onViewCreated splits the names, for example "a,b,c" into
 * three rows, and attaches the adapter. The adapter and its click listeners share selectedItem and
 * itemViewSelected with the dialog. The back key and both buttons all go through onBackPressed,
 * which closes the dialog only once some row holder has been marked selected.
 */
package uk.org.tellalia.walkreg.ui.components

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.utils.DialogUtil

class MapLayerDialog : DialogFragment() {

    /**
     * Receives the chosen name on close. If setCallback was never called, the dialog still
     * dismisses but nobody is told.
     */
    private var mCallback: MapLayerDialogCallback? = null
    /**
     * Stays null until a row matching selectedItem is bound or a row is clicked. onBackPressed
     * treats null as "nothing chosen yet".
     */
    var itemViewSelected: RecyclerView.ViewHolder? = null
    /**
     * Assigned in onViewCreated. The adapter reads it for both text and count, so it must be set
     * before the adapter is attached.
     */
    lateinit var mItems : Array<String>
    var selectedItem = ""

    class MapLayerHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {

        /**
         * The arguments bundle is read back under the same "preSelectedItem" key in onViewCreated.
         */
        fun newInstance(preSelected: String): MapLayerDialog {
            val oMapLayerDialog = MapLayerDialog()
            val bundle = Bundle()
            bundle.putString("preSelectedItem",preSelected)
            oMapLayerDialog.arguments = bundle
            return oMapLayerDialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mColor = ResourcesCompat.getColor(context!!.resources, android.R.color.transparent, null)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(mColor))
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val oView: View? = inflater.inflate(R.layout.dialog_map_layer, container, false)
        // The root view must be focusable and focused to receive key events, otherwise the
        // back-key listener below would never fire.
        oView?.isFocusableInTouchMode = true
        oView?.requestFocus()

        oView?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only the ACTION_DOWN of the back key is consumed. Every other key and action
                // returns false so normal handling still applies.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event!!.action == KeyEvent.ACTION_DOWN) {
                        onBackPressed()
                        return true
                    }
                }
                return false
            }
        })

        return oView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = context
        if (ctx != null) {

            mItems = Engine.getInstance().remoteDataController.getRemoteConfigParameter("map_layer_names").split(",").toTypedArray()

            // Without a preselected argument, the first layer name becomes the initial selection.
            selectedItem = arguments?.getString("preSelectedItem") ?: mItems[0]

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.mapLayerDialogList)
            val layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)

            recyclerView.layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.mapLayerDialogList).setHasFixedSize(true)
            recyclerView.adapter = MapLayerAdapter()

            val closeTextView = requireView().findViewById<TextView>(R.id.mapLayerDialogFirstButton)
            closeTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })

            val cancelTextView = requireView().findViewById<TextView>(R.id.mapLayerDialogSecondButton)
            cancelTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })

        }
    }

    /**
     * Shows a toast and keeps the dialog open while no row holder is selected. Otherwise it
     * reports selectedItem and dismisses.
     */
    private fun onBackPressed() {
        val act = activity
        if (act != null) {
            if (itemViewSelected == null) {
                DialogUtil.showToast(act.applicationContext,"Please select and option before")
            } else {
                mCallback?.mapLayerCallback(selectedItem)
                dismiss()
            }
        }
    }

    fun setCallback(callback: MapLayerDialogCallback) {
        mCallback = callback
    }

    interface MapLayerDialogCallback {
        fun mapLayerCallback(optSelected: String)
    }

    inner class MapLayerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val oView = LayoutInflater.from(parent.context).inflate(R.layout.item_map_layer_dialog, parent, false)
            return MapLayerHolder(oView)
        }

        /**
         * Holders are recycled, so every non-matching row is explicitly unchecked. Otherwise a
         * reused view would keep an earlier check.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var oView = holder.itemView.findViewById<TextView>(R.id.dialogListItemLayerName)
            oView.text = mItems[position]
            if (selectedItem == mItems[position]) {
                // Binding the row whose name equals selectedItem marks it as selected. This lets a
                // preselected layer satisfy onBackPressed without any click.
                itemViewSelected = holder
                itemViewSelected!!.itemView.tag = position
                holder.itemView.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio).isChecked = true
            }else{
                holder.itemView.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio).isChecked = false
            }
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Routes a click anywhere on the row through the radio button, so both paths
                    // share one selection handler.
                    holder.itemView.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio).performClick()
                }

            })
            // Keeps a single radio button checked and remembers the chosen layer name
            holder.itemView.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val checked = (view as RadioButton).isChecked
                    if (checked) {
                        // Clears the previously selected holder's radio before this one becomes
                        // current, so only one row shows as checked.
                        itemViewSelected?.itemView?.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio)?.isChecked = false
                        itemViewSelected = holder
                        itemViewSelected!!.itemView.tag = holder.adapterPosition
                        itemViewSelected!!.itemView.findViewById<AppCompatRadioButton>(R.id.dialogListItemRadio).isChecked = true

                        val oView = itemViewSelected!!.itemView.findViewById<TextView>(R.id.dialogListItemLayerName)
                        // The name is read back from the row's text rather than from mItems, and
                        // it is what the callback later receives.
                        selectedItem = oView.text.toString()
                    }
                }
            })
        }

        /**
         * The row count equals the number of comma-separated parts, so "a,b" shows two rows.
         */
        override fun getItemCount(): Int {
            return mItems.size
        }


    }
}
