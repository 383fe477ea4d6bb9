/*
 * Collects a one-time code and a new MPIN for a wallet payment option in a bottom sheet and
 * submits them through the shared checkout view model. The caller assigns setMPinData before the
 * view is created. onViewCreated then binds views in populate and subscribes to view-model
 * LiveData. Static companion handlers receive the fragment and mutate its view fields, so they are
 * only meaningful while the view is alive. TOKENEXPIRED hides the re-entry field and writes the
 * entered values onto the selected payment option; the other actions send a setMPin request
 * through the API layer.
 */
package com.payu.ui.view.fragments.onelinewallet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.ImageParam
import com.payu.base.models.MPinAction
import com.payu.base.models.OlwPaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.SetMPinData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.SetMPinCallback

import java.util.HashMap

import org.json.JSONObject

/**
 * Implements OnFocusChangeListener so the same instance can recolour the border of whichever of
 * the three input fields gains or loses focus.
 */
class MPinSetupBottomSheet: BottomSheetDialogFragment(), View.OnFocusChangeListener {

    /**
     * Taken from the activity's ViewModelProvider in onViewCreated, so it is the instance shared
     * with the hosting activity and its other fragments.
     */
    var viewModel: CheckoutViewModel2? = null

    var headerIcon: ImageView? = null
    var closeIcon: ImageView? = null
    var headerText: TextView? = null
    var subHeaderText: TextView? = null
    var enterOtpText: TextView? = null
    var subtitleText2: TextView? = null
    var otpEditText: EditText? = null
    @JvmField
    var otpErrorText: TextView? = null
    @JvmField
    var setMpinErrorText: TextView? = null
    @JvmField
    var reEnterMpinErrorText: TextView? = null
    var resendText: TextView? = null
    var enterMpinHeader: TextView? = null
    var enterMpinField: EditText? = null
    var reEnterMpinHeader: TextView? = null
    var reEnterMpinField: EditText? = null
    var actionButton: Button? = null
    var progressScreen: LinearLayout? = null
    var dragHandle: View? = null
    var contentScrollView: ScrollView? = null
    var actionContainer: LinearLayout? = null
    var loaderImage: AppCompatImageView? = null
    /**
     * Must be assigned before onViewCreated; if it is still null at that point, populate is
     * skipped and the views stay unbound and unconfigured.
     */
    var setMPinData: SetMPinData? = null

    override fun getTheme() = R.style.PayU_BottomSheetDialogTheme

    /**
     * The show listener runs after the sheet is laid out, so the internal bottom-sheet view exists
     * when expandBottomSheet looks it up.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener { dialog1 ->
            expandBottomSheet(dialog, dialog1)
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payu_mpin_setup_bottomsheet, container, false)
    }

    /**
     * Ordering matters here: the view model is stored first, then populate binds the views, and
     * only then are observers attached, because the observers write to the bound view fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { fragmentActivity ->
            ViewModelProvider(fragmentActivity)[CheckoutViewModel2::class.java].let { viewModel ->
                this.viewModel = viewModel
                setMPinData?.let { populate(it) }
                observeViewModel()
            }
        } ?: run {
            // Without a host activity there is no shared view model, so view creation fails
            // outright rather than showing an inert sheet.
            throw Exception("Invalid Activity")
        }
    }

    /**
     * Lookups go through view, which is non-null only after onCreateView has returned; the other
     * methods here read the fields assigned in this method.
     */
    fun populate(data: SetMPinData) {
        headerIcon = view?.findViewById(R.id.ivHeaderIcon)
        closeIcon = view?.findViewById(R.id.ivCloseIcon)
        headerText = view?.findViewById(R.id.tvHeader)
        subHeaderText = view?.findViewById(R.id.tvSubHeader)
        enterOtpText = view?.findViewById(R.id.tvEnterOtp)
        val subtitle1 = view?.findViewById<TextView>(R.id.tvSubtitle1)
        subtitleText2 = view?.findViewById(R.id.tvSubtitle2)
        otpEditText = view?.findViewById(R.id.etOtpField)
        otpErrorText = view?.findViewById(R.id.etError)
        setMpinErrorText = view?.findViewById(R.id.etSetMpinError)
        reEnterMpinErrorText = view?.findViewById(R.id.etReEnterMpinError)
        resendText = view?.findViewById(R.id.tvReAction)
        enterMpinField = view?.findViewById(R.id.etEnterMpin)
        reEnterMpinHeader = view?.findViewById(R.id.tvReEnterMpinHeader)
        reEnterMpinField = view?.findViewById(R.id.etReEnterMpin)
        actionButton = view?.findViewById(R.id.btnAction)
        progressScreen = view?.findViewById(R.id.llProgressScreen)
        dragHandle = view?.findViewById(R.id.viewHandle)
        contentScrollView = view?.findViewById(R.id.scrollView)
        actionContainer = view?.findViewById(R.id.llActionContainer)
        loaderImage = view?.findViewById(R.id.payu_loader)
        enterMpinHeader = view?.findViewById(R.id.tvEnterMpinHeader)

        // Registering this fragment as the focus listener routes all three fields through
        // onFocusChange, which matches on their view ids.
        otpEditText?.onFocusChangeListener = this
        enterMpinField?.onFocusChangeListener = this
        reEnterMpinField?.onFocusChangeListener = this
        //change action button background
        ViewUtils.updateBackgroundColor(requireContext(), actionButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)

        ViewUtils.updateBackgroundColor(requireActivity(), null, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        // The action button starts disabled; validateInputs is the code shown that re-enables it
        // once the lengths and the match check pass.
        ViewUtils.disableView(actionButton)

        // TOKENEXPIRED asks only for the current MPIN, so the confirmation header and field are
        // hidden; validateInputs treats the re-entry as valid in that case.
        if (data.setMPinAction == MPinAction.TOKENEXPIRED) {
            reEnterMpinHeader?.visibility = View.GONE
            reEnterMpinField?.visibility = View.GONE
        }
        // The payment option image is loaded asynchronously, with a drawable chosen from the
        // payment type passed as the default, and the result is delivered to ImageLoadCallback
        // bound to this fragment.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(data.paymentOption, false, Utils.getDefaultDrawable(data.paymentOption.paymentType)),
            ImageLoadCallback(this)
        )
        headerText?.text = data.bankName
        enterOtpText?.text = getString(R.string.payu_enter_otp)
        subtitleText2?.text = Utils.getFormattedAmount(setMPinData?.currentBalance, requireContext())
        // The length filters cap typing at the configured lengths, so an entry can never be longer
        // than otpLength or mPinLength. For example, with mPinLength 4, a fifth digit is dropped.
        otpEditText?.filters = arrayOf(InputFilter.LengthFilter(data.otpLength))
        enterMpinField?.filters = arrayOf(InputFilter.LengthFilter(data.mPinLength))
        reEnterMpinField?.filters = arrayOf(InputFilter.LengthFilter(data.mPinLength))
        resendText?.text = data.reActionText
        actionButton?.text = data.actionText
        enterMpinHeader?.text = data.setMPinText

        // Each field gets its own watcher bound to this fragment, so every edit can be checked
        // against setMPinData.
        otpEditText?.addTextChangedListener(
            OtpTextWatcher(this)
        )
        enterMpinField?.addTextChangedListener(
            MPinTextWatcher(this)
        )
        reEnterMpinField?.addTextChangedListener(
            ReMPinTextWatcher(this)
        )

        // The sub-header is shown only for TOKENEXPIRED with a non-null subHeader; for
        // TOKENEXPIRED with a null subHeader its visibility is left as the layout defines it.
        if (setMPinData?.setMPinAction == MPinAction.TOKENEXPIRED) {
            data.subHeader?.let {
                subHeaderText?.visibility = View.VISIBLE
                subHeaderText?.text = it
            }
        } else {
            subHeaderText?.visibility = View.GONE
        }

        // The click handlers capture data from this call and not the field, so onSubmitClick sees
        // both the captured data and the current setMPinData.
        actionButton?.setOnClickListener { onSubmitClick(this, data, it) }
        resendText?.setOnClickListener { onResendClick(this, data, it) }
        closeIcon?.setOnClickListener { onCloseClick(this, it) }
        otpEditText?.requestFocus()
        // Back presses and taps outside the sheet no longer dismiss it; onCloseClick calls dismiss
        // directly.
        isCancelable = false
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
     * destroyed and do not touch stale view references.
     */
    fun observeViewModel() {
        // resendSecondsLeft is formatted into resend_otp_in_sec. When isResendCountdownRunning is
        // false, resend is re-enabled and the countdown text is replaced with the resend label.
        // emiStatus drives the full progress overlay.
        viewModel?.resendSecondsLeft?.observe(viewLifecycleOwner) { seconds -> onResendTimerTick(this, seconds) }
        viewModel?.isResendCountdownRunning?.observe(viewLifecycleOwner) { running -> updateResendState(this, running) }
        viewModel?.emiStatus?.observe(viewLifecycleOwner) { isLoading -> updateLoadingState(this, isLoading) }
        // A null or blank message hides the matching error view, so the view model can clear an
        // error by posting an empty value.
        viewModel?.otpText?.observe(viewLifecycleOwner) { message -> showOtpError(this, message) }
        viewModel?.mpinText?.observe(viewLifecycleOwner) { message -> showSetMpinError(this, message) }
    }

    /**
     * Any other view id falls through the when without effect. Losing focus passes no colour,
     * which restores the stroke that ViewUtils.updateStrokeColor uses by default.
     */
    override fun onFocusChange(focusedView: View?, hasFocus: Boolean) {
        when(focusedView?.id) {
            R.id.etOtpField -> {
                if (hasFocus) {
                    ViewUtils.updateStrokeColor(
                        requireActivity(),
                        otpEditText,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    ViewUtils.updateStrokeColor(requireContext(), otpEditText)
                }
            }
            R.id.etEnterMpin -> {
                if (hasFocus) {
                    ViewUtils.updateStrokeColor(
                        requireActivity(),
                        enterMpinField,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    ViewUtils.updateStrokeColor(requireContext(), enterMpinField)
                }
            }
            R.id.etReEnterMpin -> {
                if (hasFocus) {
                    ViewUtils.updateStrokeColor(
                        requireActivity(),
                        reEnterMpinField,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    ViewUtils.updateStrokeColor(requireContext(), reEnterMpinField)
                }
            }
        }
    }
    companion object {

        var pendingRequestCode: Int = 0

        /**
         * The dialogInterface argument is not read; the sheet is located by the Material
         * design_bottom_sheet id on the dialog itself.
         */
        fun expandBottomSheet(dialog: BottomSheetDialog, dialogInterface: DialogInterface) {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { bottomSheet ->
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Forcing STATE_EXPANDED shows the whole form at once instead of the collapsed
                // peek height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            val window = dialog.window
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the scrollable content
            // and the action button can remain reachable above it.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        fun onCloseClick(bottomSheetDialogFragment: MPinSetupBottomSheet, view: View
        ) {
            bottomSheetDialogFragment.dismiss()
        }

        /**
         * Logs an analytics event with the wallet name, the vault user token under the mobile key,
         * and the flow name, then asks the view model to send a new OTP. The countdown that
         * follows arrives through the resend observers.
         */
        fun onResendClick(
            bottomSheetDialogFragment: MPinSetupBottomSheet,
            data: SetMPinData,
            view: View
        ) {

            val jsonObject = JSONObject()
            jsonObject.put("wallet_name", data.paymentOption.bankName)
            jsonObject.put("mobile", bottomSheetDialogFragment.viewModel?.getVaultUserToken())
            jsonObject.put("flow", data.setMPinAction.name)
            AnalyticsUtils.logKibanaInfoEvent(bottomSheetDialogFragment.requireContext(), "olw_resend_mpin_otp_clicked", jsonObject)
            // requireContext throws if the fragment has been detached by the time the click runs.
            bottomSheetDialogFragment.viewModel?.sendOtp(bottomSheetDialogFragment.requireContext(), data.paymentOption)
        }

        /**
         * The two branches differ completely. TOKENEXPIRED only updates the selected payment
         * option in memory, while SET_MPIN and FORGOT_MPIN make a network call whose outcome is
         * handled by SetMPinCallback.
         */
        fun onSubmitClick(
            bottomSheetDialogFragment: MPinSetupBottomSheet,
            data: SetMPinData,
            view: View
        ) {
            // The keyboard is hidden first so that the progress overlay or the next screen is not
            // covered by it.
            ViewUtils.hideSoftKeyboard(bottomSheetDialogFragment.requireView())
            if (bottomSheetDialogFragment.setMPinData?.setMPinAction == MPinAction.TOKENEXPIRED){
                bottomSheetDialogFragment.viewModel?.let { viewModel ->
                    val mpin = bottomSheetDialogFragment.enterMpinField?.text?.toString()
                    val otp = bottomSheetDialogFragment.otpEditText?.text?.toString()
                    val token = bottomSheetDialogFragment.setMPinData?.paymentOption?.token
                    // This sets the view model's toastMessage flag before the payment state is
                    // updated; what it triggers depends on its observers.
                    viewModel.toastMessage.value = true
                    val selectedOption = viewModel.selectedPaymentOption as? OlwPaymentOption
                    selectedOption?.mPin = mpin
                    // Token and OTP are written only when non-null, so any existing values on the
                    // option are kept otherwise. The cast to OlwPaymentOption yields null for
                    // other option types, and then nothing is updated.
                    token?.let {
                        selectedOption?.token = it
                    }
                    otp?.let {
                        selectedOption?.otp = it
                    }
                    selectedOption?.let { viewModel.updatePaymentState(it) }
                }
            } else {
                // Unlike the other branch, missing field text becomes an empty string here, so
                // setMPin always receives non-null otp and mpin values.
                bottomSheetDialogFragment.viewModel?.let { viewModel ->
                    val mobileNumber = data.mobileNumber
                    val otp = bottomSheetDialogFragment.otpEditText?.text?.toString() ?: ""
                    val mpin = bottomSheetDialogFragment.enterMpinField?.text?.toString() ?: ""
                    // Maps the action to the request verb, for example FORGOT_MPIN becomes FORGOT.
                    // TOKENEXPIRED and null map to an empty string, though TOKENEXPIRED is already
                    // handled by the outer branch.
                    val action = when(bottomSheetDialogFragment.setMPinData?.setMPinAction) {
                        MPinAction.SET_MPIN -> "SET"
                        MPinAction.FORGOT_MPIN -> "FORGOT"
                        MPinAction.TOKENEXPIRED -> ""
                        null -> ""
                    }
                    val oneLineWalletPaymentOption = data.paymentOption
                    val postSetMPinNavigation = data.postSuccessNavigation
                    val postSetMPinCallback = PostSetMPinNavigation(bottomSheetDialogFragment)
                    val onSetMpinSuccess = PostSetMPinSuccessCallback(data)
                    // Setting emiStatus to true reaches updateLoadingState through its observer
                    // and switches the sheet to the progress overlay before the request starts.
                    viewModel.emiStatus.value = true
                    // With a null category no setMPin request is sent. The bank code is read from
                    // the selected option's otherParams when they are a HashMap; otherwise an
                    // empty map is used.
                    oneLineWalletPaymentOption.category?.let { category ->
                        SdkUiInitializer.apiLayer?.setMPin(otp, mpin, mobileNumber, category, Utils.getBankCodeFromMap(viewModel.selectedPaymentOption?.otherParams as? HashMap<*, *> ?: HashMap<Any, Any>()), action, SetMPinCallback(viewModel, postSetMPinCallback, oneLineWalletPaymentOption, postSetMPinNavigation, onSetMpinSuccess, action))
                    }

                }
            }
        }

        //region Observers
        fun onResendTimerTick(bottomSheetDialogFragment: MPinSetupBottomSheet, seconds: Int?) {
            // seconds is inserted into the resend_otp_in_sec format string. A null value is passed
            // through to the formatter unchanged.
            bottomSheetDialogFragment.resendText?.text = bottomSheetDialogFragment.getString(R.string.resend_otp_in_sec, seconds)
        }

        /**
         * While the countdown runs, the resend view is only disabled and keeps showing the tick
         * text written by onResendTimerTick.
         */
        fun updateResendState(bottomSheetDialogFragment: MPinSetupBottomSheet, isResendCountdownRunning: Boolean) {
            if (!isResendCountdownRunning) {
                ViewUtils.enableView(bottomSheetDialogFragment.resendText)
                bottomSheetDialogFragment.resendText?.text = bottomSheetDialogFragment.getString(R.string.payu_resend_otp)
            } else {
                ViewUtils.disableView(bottomSheetDialogFragment.resendText)
            }
        }

        /**
         * Loading swaps content for the overlay: the handle, the scroll view and the action row
         * are hidden while progressScreen is shown, and the reverse happens when loading ends.
         */
        fun updateLoadingState(bottomSheetDialogFragment: MPinSetupBottomSheet, isLoading: Boolean) {
            if (isLoading) {
                bottomSheetDialogFragment.progressScreen?.visibility = View.VISIBLE
                // The loader image is configured each time loading starts, not once when the view
                // is bound.
                ViewUtils.setPayUDialogSettings(bottomSheetDialogFragment.loaderImage, bottomSheetDialogFragment.requireActivity())
                bottomSheetDialogFragment.dragHandle?.visibility = View.GONE
                bottomSheetDialogFragment.contentScrollView?.visibility = View.GONE
                bottomSheetDialogFragment.actionContainer?.visibility = View.GONE
            } else {
                bottomSheetDialogFragment.progressScreen?.visibility = View.GONE
                bottomSheetDialogFragment.dragHandle?.visibility = View.VISIBLE
                bottomSheetDialogFragment.contentScrollView?.visibility = View.VISIBLE
                bottomSheetDialogFragment.actionContainer?.visibility = View.VISIBLE
            }
        }

        /**
         * Shares otpErrorText with validateInputs, so a later edit that runs validation can hide a
         * message posted by the view model.
         */
        fun showOtpError(bottomSheetDialogFragment: MPinSetupBottomSheet, message: String?) {
            if(message.isNullOrBlank()) {
                bottomSheetDialogFragment.otpErrorText?.visibility = View.GONE
            } else {
                bottomSheetDialogFragment.otpErrorText?.visibility = View.VISIBLE
                bottomSheetDialogFragment.otpErrorText?.text = message
            }
        }

        fun showSetMpinError(bottomSheetDialogFragment: MPinSetupBottomSheet, message: String?) {
            if(message.isNullOrBlank()) {
                bottomSheetDialogFragment.setMpinErrorText?.visibility = View.GONE
            } else {
                bottomSheetDialogFragment.setMpinErrorText?.visibility = View.VISIBLE
                bottomSheetDialogFragment.setMpinErrorText?.text = message
            }
        }
        //endregion

        //region Validation
        @JvmStatic
        fun validateInputs(bottomSheetDialogFragment: MPinSetupBottomSheet) {
            // Recomputes the button state and the inline errors from scratch on each call. Every
            // error view is hidden first, and a view is shown again only when its condition still
            // holds.
            val otp = bottomSheetDialogFragment.otpEditText?.text.toString()
            val enterMpin = bottomSheetDialogFragment.enterMpinField?.text.toString()
            val reEnterMpin = bottomSheetDialogFragment.reEnterMpinField?.text.toString()

            // When setMPinData is null, each length comparison fails, so the button stays
            // disabled.
            val isOtpValid = bottomSheetDialogFragment.setMPinData?.otpLength == otp.length
            val isEnterMpinValid = bottomSheetDialogFragment.setMPinData?.mPinLength == enterMpin.length
            // With TOKENEXPIRED the hidden re-entry field counts as valid, and the match check
            // only repeats the length check. For example, with mPinLength 4, entering "1234"
            // enables the button once the OTP is complete.
            val isReEnterMpinValid = bottomSheetDialogFragment.setMPinData?.setMPinAction == MPinAction.TOKENEXPIRED || reEnterMpin.length == bottomSheetDialogFragment.setMPinData?.mPinLength
            val isMpinMatch = if (bottomSheetDialogFragment.setMPinData?.setMPinAction == MPinAction.TOKENEXPIRED) isEnterMpinValid else enterMpin == reEnterMpin

            if ((isOtpValid && isEnterMpinValid && isReEnterMpinValid && isMpinMatch)) ViewUtils.enableView(bottomSheetDialogFragment.actionButton)
            else ViewUtils.disableView(bottomSheetDialogFragment.actionButton)

            bottomSheetDialogFragment.otpErrorText?.visibility = View.GONE
            // An OTP error is shown only after the field loses focus with partial text. For
            // example, with otpLength 6, "12345" left unfocused shows please_enter_a_valid_otp,
            // while the same text in a focused field shows nothing.
            if(otp.isNotBlank() && bottomSheetDialogFragment.otpEditText?.hasFocus() != true) {
                val otpLength = bottomSheetDialogFragment.setMPinData?.otpLength ?: 0
                if (otp.length >= otpLength) {
                    bottomSheetDialogFragment.otpErrorText?.visibility = View.GONE
                } else {
                    bottomSheetDialogFragment.otpErrorText?.visibility = View.VISIBLE
                    bottomSheetDialogFragment.otpErrorText?.text =
                        if (otp.length < otpLength) {
                            bottomSheetDialogFragment.getString(R.string.please_enter_a_valid_otp)
                        } else {
                            bottomSheetDialogFragment.getString(R.string.payu_otp_invalid)
                        }
                }
            }

            bottomSheetDialogFragment.setMpinErrorText?.visibility = View.GONE
            bottomSheetDialogFragment.reEnterMpinErrorText?.visibility = View.GONE
            if (bottomSheetDialogFragment.setMPinData?.setMPinAction == MPinAction.TOKENEXPIRED) {
                if (enterMpin.isNotEmpty()) {
                    if (isEnterMpinValid) {
                        bottomSheetDialogFragment.setMpinErrorText?.visibility = View.GONE
                    } else {
                        // If setMPinData is null, 4 is used as the expected MPIN length in this
                        // message and in the checks below.
                        if (enterMpin.length < (bottomSheetDialogFragment.setMPinData?.mPinLength ?: 4)) {
                            bottomSheetDialogFragment.setMpinErrorText?.text = bottomSheetDialogFragment.getString(R.string.mpin_should_be_of_length, bottomSheetDialogFragment.setMPinData?.mPinLength ?: 4)
                        } else {
                            bottomSheetDialogFragment.setMpinErrorText?.text = bottomSheetDialogFragment.getString(R.string.please_enter_a_valid_mpin )
                        }
                        bottomSheetDialogFragment.setMpinErrorText?.visibility = View.VISIBLE
                    }
                }
            } else {
                // Errors for the SET and FORGOT flows appear only once both MPIN fields contain
                // something. For example, "12" with an empty re-entry shows no error yet.
                if ((!isEnterMpinValid || !isReEnterMpinValid || !isMpinMatch) && enterMpin.isNotEmpty() && reEnterMpin.isNotEmpty()) {
                    // Reached when both MPINs are long enough and match but the check still
                    // failed, for example when the OTP alone is short. The MPIN fields are fine,
                    // so no MPIN error is shown.
                    if (enterMpin.length >= (bottomSheetDialogFragment.setMPinData?.mPinLength ?: 4) && isMpinMatch) {
                        // Do Nothing
                    } else {
                        // A short first MPIN takes precedence. For example, "12" with "12" shows
                        // mpin_should_be_of_length even though the two values match.
                        if (enterMpin.length < (bottomSheetDialogFragment.setMPinData?.mPinLength ?: 4)) {
                            bottomSheetDialogFragment.setMpinErrorText?.text = bottomSheetDialogFragment.getString(R.string.mpin_should_be_of_length, bottomSheetDialogFragment.setMPinData?.mPinLength ?: 4)
                            bottomSheetDialogFragment.setMpinErrorText?.visibility = View.VISIBLE
                        } else {
                            // Reached when the lengths are fine but the values differ, or the
                            // re-entry is shorter. For example, "1234" with "1243", or "1234" with
                            // "123", shows the not-same error under the re-entry field.
                            bottomSheetDialogFragment.reEnterMpinErrorText?.text = bottomSheetDialogFragment.getString(R.string.mpin_and_re_enter_mpin_is_not_same)
                            bottomSheetDialogFragment.reEnterMpinErrorText?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        //endregion
    }
}
