/*
 * Drives a mobile number field used to check EMI eligibility. bindViews prefills the field from
 * the payment params, attaches a CardFormatTextWatcher and runs the prefill through the same
 * checks as typed input. onInputChanged stores and validates each number and, once it is valid,
 * starts an eligibility request for the first payment option when that option is an EMIOption.
 * bindObservers mirrors the view model's progress flag and label text onto the progress bar and
 * label, so bindViews should run first.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.base.models.EMIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardFormatTextWatcher
import com.payu.ui.view.fragments.FieldChangeListener
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

class MobileNumberHandler(
    cardBaseViewModel: CardViewModel
) : FieldChangeListener, View.OnFocusChangeListener {

    /**
     * The view model is stored under the EmiViewModel type, and CardViewModel-only members are
     * reached by casting back. The cast succeeds because the constructor accepts only a
     * CardViewModel.
     */
    private val viewModel: EmiViewModel = cardBaseViewModel
    private var tvMobileLabel: TextView? = null
    private var pbMobileProgress: ProgressBar? = null
    private var etMobileNumber: EditText? = null

    fun bindViews(view: View) {
        tvMobileLabel = view.findViewById(R.id.tvMobileNumberLabel)
        pbMobileProgress = view.findViewById(R.id.pbMobileNumber)
        etMobileNumber = view.findViewById(R.id.etMobileNumber)
        val tvErrorMobileNumber: TextView? = view.findViewById(R.id.tvMobileNumberError)

        // The prefill happens before the watcher is attached, so it is validated through
        // validatePhoneNumber and passed to onInputChanged below, as a typed number is.
        etMobileNumber?.setText(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)

        // The field is required here: !! throws if the layout has no etMobileNumber.
        val mobileNumberWatcher = CardFormatTextWatcher(
            etMobileNumber!!, 6, 0.toChar(), this
        )
        etMobileNumber?.addTextChangedListener(mobileNumberWatcher)
        etMobileNumber?.requestFocus()
        etMobileNumber?.text?.toString()?.let {
            (viewModel as CardViewModel).validatePhoneNumber(true, it)
            onInputChanged(R.id.etMobileNumber, it)
        }
        etMobileNumber?.let { ViewUtils.showSoftKeyboard(it) }
    }

    fun bindObservers(context: Context) {
        // The context must also be a LifecycleOwner, such as a FragmentActivity, or this cast
        // throws.
        viewModel.eligibilityCheckInProgress.observe(context as LifecycleOwner) { isLoading ->
            setProgressVisible(this, isLoading)
        }
        viewModel.phoneNumberText.observe(context) { label ->
            setLabelText(this, label)
        }
    }

    /**
     * A number counts as valid only if its trimmed form is non-blank and Utils.isValidPhoneNumber
     * accepts it, yet the untrimmed text is what gets stored. Three spaces, for example, are
     * invalid without isValidPhoneNumber being called.
     */
    override fun onInputChanged(id: Int, input: String) {
        (viewModel as? CardViewModel)?.let { cvm ->
            cvm.phoneNumber = input
            cvm.phoneValid = input.trim().isNotEmpty() && Utils.isValidPhoneNumber(input.trim())
            if (cvm.phoneValid) {
                // A null paymentOptionList yields null, which is not an EMIOption, so no request
                // is made. Setting eligibilityCheckInProgress shows the progress bar through the
                // observer before verifyEligibilityAPI is called with the view model.
                val paymentOption = cvm.paymentOptionList?.get(0)
                if (paymentOption is EMIOption) {
                    paymentOption.phoneNumber = input
                    cvm.eligibilityCheckInProgress.value = true
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
                        paymentOption, cvm
                    )
                }
            }
            // The submit state is refreshed on every input, valid or not, so an edit that makes
            // the number invalid updates it too.
            cvm.updateSubmitState(cvm.currentPaymentState)
        }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // The field's current text is revalidated on every focus change, with hasFocus telling
        // validatePhoneNumber which way focus moved.
        viewModel.validatePhoneNumber(hasFocus, etMobileNumber?.text.toString())
    }

    companion object {
        /**
         * Hiding uses GONE, so the bar also gives up its layout space while no check is running.
         */
        private fun setProgressVisible(handler: MobileNumberHandler, isVisible: Boolean) {
            if (isVisible) {
                handler.pbMobileProgress?.visibility = View.VISIBLE
            } else {
                handler.pbMobileProgress?.visibility = View.GONE
            }
        }

        private fun setLabelText(handler: MobileNumberHandler, label: String?) {
            handler.tvMobileLabel?.text = label
        }
    }
}
