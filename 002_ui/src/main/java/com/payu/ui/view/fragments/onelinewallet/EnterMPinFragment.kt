package com.payu.ui.view.fragments.onelinewallet

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.ImageParam
import com.payu.base.models.MPinAction
import com.payu.base.models.OlwPaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.EnterMPinData
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.OlwMPinResponseHandler

/**
 * Bottom sheet that asks for the wallet MPIN before paying from the open-loop wallet, or, with
 * showTopUpAmountConfirmation, before loading the top-up amount and paying. enterMPinData must be
 * assigned before the view is created; otherwise no views are bound.
 */
class EnterMPinFragment : BottomSheetDialogFragment() {

    var viewModel: CheckoutViewModel2? = null
    var enterMPinData: EnterMPinData? = null

    var imageView: ImageView? = null
    @JvmField
    var errorText: TextView? = null
    @JvmField
    var submitButton: Button? = null
    var mPinField: EditText? = null

    override fun getTheme() = R.style.PayU_BottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payu_enter_mpin_bottomsheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity, so the sheet shares the checkout view model.
        viewModel = ViewModelProvider(activity ?: throw Exception("Invalid Activity")).get(CheckoutViewModel2::class.java)
        enterMPinData?.let { populate(view, it) }
        // A non-blank enterMpinError is the error of the last MPIN answer; a blank one hides it.
        viewModel?.enterMpinError?.observe(viewLifecycleOwner) { message ->
            if (message.isNullOrBlank()) {
                errorText?.visibility = View.GONE
            } else {
                errorText?.visibility = View.VISIBLE
                errorText?.text = message
            }
        }
    }

    fun populate(view: View, data: EnterMPinData) {
        imageView = view.findViewById(R.id.ivHeaderIcon)
        errorText = view.findViewById(R.id.etSetMpinError)
        submitButton = view.findViewById(R.id.btnAction)
        mPinField = view.findViewById(R.id.etEnterMpin)

        view.findViewById<TextView>(R.id.tvHeader)?.text = data.bankName
        view.findViewById<TextView>(R.id.tvBalanceAmount)?.text =
            Utils.getFormattedAmount(data.currentBalance, requireContext())
        view.findViewById<TextView>(R.id.tvBalanceWarning)?.visibility =
            if (data.showInsufficientTag) View.VISIBLE else View.GONE
        // The amount to load is shown only on the load-and-pay confirmation.
        if (data.showTopUpAmountConfirmation) {
            view.findViewById<LinearLayout>(R.id.llTopUpConfirmation)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvTopUpAmount)?.text =
                Utils.getFormattedAmount(data.topUpAmountNeeded, requireContext())
        }
        view.findViewById<TextView>(R.id.tvEnterMpinHeader)?.text = data.mPinHint
        view.findViewById<TextView>(R.id.tvReActionDesc)?.text = data.reActionDescText
        val reAction = view.findViewById<TextView>(R.id.tvReAction)
        reAction?.text = data.reActionText
        submitButton?.text = data.actionText

        data.bankIcon?.let { imageView?.background = ContextCompat.getDrawable(requireContext(), it) }
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(data.paymentOption, false, Utils.getDefaultDrawable(data.paymentOption.paymentType)),
            WalletImageListener(this)
        )

        ViewUtils.updateBackgroundColor(requireContext(), submitButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        // Submit stays disabled until MPinInputWatcher sees a valid MPIN.
        ViewUtils.disableView(submitButton)
        mPinField?.filters = arrayOf(InputFilter.LengthFilter(data.mPinLength))
        mPinField?.addTextChangedListener(MPinInputWatcher(this))

        submitButton?.setOnClickListener { onSubmitClick(this) }
        reAction?.setOnClickListener { onResetClick(this, data) }
        view.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener { dismiss() }
        mPinField?.requestFocus()
    }

    companion object {

        /**
         * Has the api layer check the MPIN; OlwMPinResponseHandler reads the answer: a right MPIN
         * is written onto the selected OlwPaymentOption with its token and pays from the wallet
         * (loading its loadAmount first when one is set), and this sheet closes; a wrong one is
         * shown on this sheet (enterMpinError) for another try.
         */
        fun onSubmitClick(fragment: EnterMPinFragment) {
            ViewUtils.hideSoftKeyboard(fragment.requireView())
            val viewModel = fragment.viewModel ?: return
            val selectedOption = viewModel.selectedPaymentOption as? OlwPaymentOption ?: return
            val mpin = fragment.mPinField?.text?.toString() ?: ""
            val handler = OlwMPinResponseHandler(viewModel, mpin, fragment.requireActivity(), selectedOption)
            SdkUiInitializer.apiLayer?.verifyMPin(
                mpin, viewModel.getVaultUserToken(), selectedOption.category ?: "",
                Utils.getBankCodeFromMap(selectedOption.otherParams as? HashMap<*, *> ?: HashMap<Any, Any>())
            ) { response ->
                if (response?.responseCode == SdkUiConstants.CP_OLW_API_SUCCESS_CODE && fragment.isAdded) {
                    fragment.dismissAllowingStateLoss()
                }
                handler(response)
            }
        }

        /**
         * "Forgot MPIN? Reset now": closes this sheet and opens the set-MPIN sheet for a new one.
         */
        fun onResetClick(fragment: EnterMPinFragment, data: EnterMPinData) {
            fragment.viewModel?.showSetMPin(fragment.requireContext(), MPinAction.FORGOTMPIN, data.paymentOption)
            fragment.dismiss()
        }
    }
}
