/*
 * Provides one page of the manual add-walker pager, as either a guest or a member page chosen by
 * the "FRAGMENT_TYPE" argument. In onViewCreated the page reads that type, hides or shows the
 * email and agreement views, and attaches a text watcher and a checkbox click listener. Each edit
 * or click re-runs isValid. It then either calls enableButton on the ButtonCallback with the
 * current field values or calls disableButton. The ButtonCallback must be set before any edit
 * fires. updateData and getData exchange first name, last name and postcode with the pager as one
 * semicolon-joined string.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.manually

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_add_walker_manually_view_pager.*

import uk.org.tellalia.walkreg.R
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.ui.tabs.walking.walk.takeregister.view_pager.ViewPagerInterface
import uk.org.tellalia.walkreg.ui.utils.KeyboardUtils

class AddWalkerManuallyViewPagerFragment : Fragment(), ViewPagerInterface {

    /**
     * Stays -1 until onViewCreated reads the arguments; the text watcher indexes Pages.values()
     * with it, and it is attached only after that read.
     */
    private var walkerType = -1
    /**
     * Set through setButtonListener, or in onViewCreated from the hosting AddWalkerManuallyFragment
     * when the pager restores this page without getItem.
     */
    private lateinit var buttonListener : ButtonCallback

    private val textWatcher = object : TextWatcher {


        override fun beforeTextChanged(pCharSequence: CharSequence?,
                                       pStart: Int,
                                       pCount: Int,
                                       pAfter: Int) {

        }

        override fun onTextChanged(pCharSequence: CharSequence?,
                                    pStart: Int,
                                    pBefore: Int,
                                    pCount: Int) {

            // Turns the page index into the membership flag sent with enableButton.
            val isMember = when(AddWalkerManuallyPagerAdapter.Pages.values()[walkerType]){
                AddWalkerManuallyPagerAdapter.Pages.GUEST -> false
                AddWalkerManuallyPagerAdapter.Pages.MEMBER -> true
            }

            if (isValid()){

                buttonListener.enableButton(
                    addWalkerManuallyFirstNameField.getText(),
                    addWalkerManuallyLastNameField.getText(),
                    addWalkerManuallyPostCodeField.getText(),
                    addWalkerManuallyEmailField.getText(),
                    isMember,
                    addWalkerManuallyCheckBox.isChecked)
            }else{
                buttonListener.disableButton()
            }
        }

        override fun afterTextChanged(pEditable: Editable?) {

        }
    }

    /**
     * Unlike the text watcher, this always sends false as the membership flag, whatever the page
     * type.
     */
    private val checkboxListener = View.OnClickListener {
        if (isValid()){
            buttonListener.enableButton(
                addWalkerManuallyFirstNameField.getText(),
                addWalkerManuallyLastNameField.getText(),
                addWalkerManuallyPostCodeField.getText(),
                addWalkerManuallyEmailField.getText(),
                false,
                addWalkerManuallyCheckBox.isChecked)
        }else{
            buttonListener.disableButton()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_add_walker_manually_view_pager,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When no listener was set through setButtonListener, falls back to the parent fragment if
        // it implements ButtonCallback. If neither applies, the first edit throws
        // UninitializedPropertyAccessException.
        if (!::buttonListener.isInitialized) (parentFragment as? ButtonCallback)?.let { buttonListener = it }

        val context: Context? = this.context
        if (null != context) {
            KeyboardUtils.hideKeyboardTappingOutside(context, addWalkerManuallyParentContainer)
            // The agreement wording is taken from the remote config parameter "opt_in_copy".
            addWalkerManuallyAgreementTitle.text = Engine.getInstance().remoteDataController.getRemoteConfigParameter("opt_in_copy")
        }

        arguments?.let {
            this.walkerType = it.getInt("FRAGMENT_TYPE")
            when(AddWalkerManuallyPagerAdapter.Pages.values()[this.walkerType]){

                // Hiding the email field makes isValid skip every email check, so a member is
                // validated on name and postcode alone.
                AddWalkerManuallyPagerAdapter.Pages.MEMBER -> {
                    addWalkerManuallyEmailField.visibility = View.GONE
                    addWalkerManuallyAgreementContanier.visibility = View.GONE
                }
                AddWalkerManuallyPagerAdapter.Pages.GUEST -> {
                    // Only a guest page watches the email field; on a member page that field is
                    // hidden.
                    addWalkerManuallyEmailField.addTextChangedListener(textWatcher)
                }
            }

            addWalkerManuallyFirstNameField.setFocus()

            // These listeners are attached only when arguments exist, so a page built without
            // newInstance never validates.
            addWalkerManuallyFirstNameField.addTextChangedListener(textWatcher)
            addWalkerManuallyLastNameField.addTextChangedListener(textWatcher)
            addWalkerManuallyPostCodeField.addTextChangedListener(textWatcher)
            addWalkerManuallyCheckBox.setOnClickListener(checkboxListener)
        }
    }

    fun setButtonListener(listener: ButtonCallback){
        buttonListener = listener
    }

    override fun updateData(pItemsSelected: String?) {

        // For example, "Ann;Lee;AB1 2CD" fills the three fields in order. A non-blank string with
        // fewer than two semicolons throws IndexOutOfBoundsException at fields[1] or fields[2].
        if (!pItemsSelected.isNullOrBlank()) {
            // Expected format: "firstName;lastName;postCode"
            val fields = pItemsSelected.split(';')
            addWalkerManuallyFirstNameField.setText(fields[0])
            addWalkerManuallyLastNameField.setText(fields[1])
            addWalkerManuallyPostCodeField.setText(fields[2])
        }
    }

    override fun getData(): String {
        // Produces the same format updateData reads. The email and checkbox state are not
        // included.
        return "${addWalkerManuallyFirstNameField.getText()};${addWalkerManuallyLastNameField.getText()};${addWalkerManuallyPostCodeField.getText()}"
    }

    /**
     * Worked cases for a guest page with valid names and postcode: ticked box and blank email
     * gives false; ticked box and valid email gives true; unticked box and blank email gives true;
     * unticked box and invalid email gives false.
     */
    private fun isValid(): Boolean{

        var valid = (addWalkerManuallyFirstNameField.isValid()
                && addWalkerManuallyLastNameField.isValid()
                && addWalkerManuallyPostCodeField.isValid())

        // When the email field is shown, a ticked opt-in requires a valid email;
        // otherwise the email is optional but must be valid if entered
        if(addWalkerManuallyEmailField.visibility == View.VISIBLE){

            if (addWalkerManuallyCheckBox.isChecked) {
                valid = !addWalkerManuallyEmailField.getText().isNullOrBlank()
                        && valid && addWalkerManuallyEmailField.isValid()
            }else{
                valid = if (addWalkerManuallyEmailField.getText().isNullOrBlank()){
                    valid
                }else{
                    (valid && addWalkerManuallyEmailField.isValid())
                }
            }
        }

        return valid
    }

    interface ButtonCallback {
        fun disableButton()

        /**
         * enableButton has defaults for email and checkbox, but the calls in this page always pass
         * all six arguments.
         */
        fun enableButton(pFirstname: String, pLastName: String, pPostCode: String, pEmail: String = "", pIsMember: Boolean, pIsChecked: Boolean = false)
    }

    companion object {

        /**
         * The type goes into the arguments bundle so that onViewCreated can read it again when the
         * framework recreates the fragment.
         */
        fun newInstance(pFragmentType: Int) =
            AddWalkerManuallyViewPagerFragment().apply {
                arguments = Bundle().apply {
                    putInt("FRAGMENT_TYPE", pFragmentType)
                }
            }
    }
}
