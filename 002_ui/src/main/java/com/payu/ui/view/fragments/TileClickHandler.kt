/*
 * Handles a tap on a payment-option tile. It first checks that the fragment is attached and the
 * device is online, then logs the click to two analytics sinks. By the tile's payment type it then
 * opens a bottom sheet (UPI, wallet or net banking, BNPL), shows the add-card screen, or opens the
 * saved-options vault sheet. Proceed listeners in the companion turn the chosen option into a
 * payment model, push it to the API layer through updatePaymentState and log a proceed event. The
 * UPI and BNPL verification listeners write the typed VPA or phone number into the shared option
 * object and call the eligibility API, whose callback reports a VerificationResult back to the
 * sheet.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.NbBottomSheet

/**
 * Implements the (View, PaymentMode, Int) function type, so an instance can be passed wherever a
 * tile-click lambda of that shape is expected. Its only state is the hosting fragment.
 */
class TileClickHandler(private val fragment: PaymentOptionFragment) :
        ((View, PaymentMode, Int) -> Unit) {

    override operator fun invoke(view: View, paymentMode: PaymentMode, position: Int) {

        // A detached fragment has no activity, so the tap is ignored silently. When the device is
        // offline, a network error is shown and nothing is logged or opened.
        val activity = fragment.activity ?: return

        if (!ViewUtils.isInternetAvailable(activity)) {
            ViewUtils.showNetworkError(activity)
            return
        }
        // The builder is created before the type check, but the CARD and fallback branches never
        // build or show it.
        val sheetBuilder = NbBottomSheet.NbBottomSheetBuilder(
                fragment.childFragmentManager,
                fragment.bottomSheetTag
        ).setTitle(paymentMode.name)

        // A tile with no type is logged under the fixed name "Unlock Saved Options". It also falls
        // into the else branch of the when below, which opens the vault sheet.
        if (paymentMode.type != null) {
            // If no CTA name exists for the type, that sink logs nothing for this click.
            AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)?.let { nameValue ->
                AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        nameValue,
                        "Tiles View Clicked",
                        fragment.globalVaultLoggedIn,
                        position
                )
            }

            AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)?.let {
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    it,
                    "Tiles View Clicked",
                    position,
                    fragment.globalVaultLoggedIn
                )
            }
        } else {
            AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked",
                    fragment.globalVaultLoggedIn,
                    position
            )
            AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked",
                    position,
                    fragment.globalVaultLoggedIn
            )
        }
        when (paymentMode.type) {
            PaymentType.UPI -> {
                // The cast requires optionDetail to be non-null with a UPIOption as its first
                // entry, otherwise it throws. This same instance is later mutated by the
                // verification listener and read by the proceed handler.
                val upiOption = paymentMode.optionDetail?.get(0) as UPIOption
                // This is the same object as upiOption, kept under the PaymentOption type for the
                // builder's paymentOption field.
                val paymentOption = paymentMode.optionDetail?.get(0)
                // The drawable is null when the fragment has no context, and the non-null
                // assertion on logoDrawable below then throws.
                val drawable = fragment.context?.resources?.let { res ->
                    ResourcesCompat.getDrawable(res, R.drawable.powered_by_upi, null)
                }
                sheetBuilder.apply {
                    // Start with an empty, not yet verified VPA input
                    upiId = ""
                    upiName = null
                    verified.value = false
                    showEditIcon = true
                    hint = fragment.context?.getString(R.string.payu_enter_vpa_id)!!
                    verificationListener = UpiVerificationClickListener(fragment, upiOption)
                    // Proceed uses the same upiOption the verification listener wrote into, so the
                    // payment model carries the VPA captured at the last verify tap.
                    setProceedClickListener { view ->
                        onUpiProceedClick(fragment, upiOption, position, view)
                    }
                    logoDrawable = drawable!!
                    this.paymentOption = paymentOption
                    setValidateApiListener(fragment)
                }.build().show()
            }

            // Wallet and net banking share one plain sheet with no verification step. Its message
            // comes from l1OptionSubText, which must be non-null, and its logo comes from the
            // first option's image URL.
            PaymentType.WALLET, PaymentType.NB -> {
                val paymentOption = paymentMode.optionDetail?.get(0)
                sheetBuilder.apply {
                    setMessage(paymentMode.l1OptionSubText!!)
                    logoUrl = paymentOption?.imageURL
                    setProceedClickListener { view ->
                        onOptionProceedClick(fragment, paymentOption, paymentMode, position, view)
                    }
                    this.paymentOption = paymentOption
                }.setValidateApiListener(fragment).build().show()
            }

            PaymentType.BNPL -> {
                // The cast requires the first optionDetail entry to be a BnplOption.
                val bnplOption = paymentMode.optionDetail?.get(0) as BnplOption
                val viewModel = fragment.viewModel
                val mobileNumber = viewModel?.userPhone
                val imageUrl = bnplOption.imageURL
                // If the view model, the user's phone or the image URL is missing, the sheet is
                // still shown. In that case it has none of the phone input, logo, verification or
                // proceed settings.
                if (viewModel != null && mobileNumber != null && imageUrl != null) {
                    sheetBuilder.apply {
                        phone = mobileNumber
                        isPhoneInput = true
                        // isEligible is nullable, so comparing with true treats both null and
                        // false as not eligible. Only an option already known to be eligible opens
                        // as verified with the edit icon.
                        verified.value = bnplOption.isEligible == true
                        showEditIcon = bnplOption.isEligible == true
                        logoUrl = imageUrl
                        verificationListener = BnplVerificationClickListener(fragment, bnplOption)
                        setProceedClickListener { view ->
                            onBnplProceedClick(fragment, paymentMode, position, view)
                        }
                    }
                }
                sheetBuilder.paymentOption = bnplOption
                sheetBuilder.setValidateApiListener(fragment)
                        .setOfferApplyListener(fragment)
                        .build()
                        .show()
            }

            // Cards skip the bottom sheet and open AddCardFragment with "initiated_from" set to
            // "Cards". Nothing happens when the view model is null.
            PaymentType.CARD -> {
                val cardsFragment = AddCardFragment()
                val args = Bundle()
                args.putSerializable("initiated_from", "Cards")
                cardsFragment.arguments = args
                fragment.viewModel?.showFragment(cardsFragment, null, null)
            }

            else -> {
                // This branch handles a null type and any type not listed above. The OTP parser is
                // started with the host activity before the vault sheet is shown.
                fragment.viewModel?.apply {
                    initOtpParser(fragment.requireActivity())
                }
                fragment.viewModel?.showGlobalVaultSheet()
            }
        }
    }

    /**
     * Runs when the UPI sheet's verify action fires. The result arrives asynchronously through
     * VpaEligibilityCallback.
     */
    private class UpiVerificationClickListener(
            private val fragment: PaymentOptionFragment,
            private val upiOption: UPIOption?
    ) :
            BottomSheetVerificationListener {

        override fun onClick(
                view: View?,
                verificationResultListener: VerificationResultListener) {
            ViewUtils.hideSoftKeyboardFromToken(fragment.requireActivity(), view)
            // The VPA is read from the shared etPhoneAndUPI field inside the view passed in. If
            // the view or field is missing, the safe call yields null and toString() stores the
            // text "null".
            val vpaEditText = view?.findViewById<EditText>(R.id.etPhoneAndUPI)
            upiOption?.vpa = vpaEditText?.text.toString()
            upiOption?.category = null
            // When apiLayer is null, no request is made and the sheet's listener never receives a
            // result. A null upiOption throws at the non-null assertion.
            SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
                    upiOption!!,
                    VpaEligibilityCallback(verificationResultListener)
            )
        }

        private class VpaEligibilityCallback(val listener: VerificationResultListener) :
                VerifyServiceListener {
            override fun eligibilityDetails(apiResponse: ApiResponse) {
                // A response with a null status produces no callback at all. Otherwise the status
                // becomes the verified flag, passed along with the server's messages.
                val eligible = apiResponse.status ?: return
                listener.onResult(
                        VerificationResult(
                                eligible,
                                apiResponse.errorMessage,
                                apiResponse.successMessage
                        )
                )
            }
        }
    }

    private class BnplVerificationClickListener(
            private val fragment: PaymentOptionFragment,
            private val bnplOption: BnplOption?
    ) :
            BottomSheetVerificationListener {

        override fun onClick(
                view: View?,
                verificationResultListener: VerificationResultListener) {
            // Unlike the UPI listener, this hides the keyboard without using the view's window
            // token.
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            val phoneEditText = view?.findViewById<EditText>(R.id.etPhoneAndUPI)
            // The typed phone number is written into the shared bnplOption, which the proceed
            // handler later reads through paymentMode.optionDetail.
            bnplOption?.phoneNumber = phoneEditText?.text.toString()
            SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
                    bnplOption!!,
                    BnplEligibilityCallback(fragment, verificationResultListener)
            )
        }

        private class BnplEligibilityCallback(
                private val fragment: PaymentOptionFragment,
                private val listener: VerificationResultListener
        ) : VerifyServiceListener {
            override fun eligibilityDetails(apiResponse: ApiResponse) {
                // Eligibility is taken from the first returned payment option, not from
                // apiResponse.status. That entry must exist and be a BnplOption.
                val updateBnplOption = apiResponse.paymentOptionList?.get(0) as BnplOption
                // When isEligible is false or null, any server error text is replaced with the
                // local "not eligible" string. For example, isEligible = null yields
                // VerificationResult(false, that string, successMessage).
                if (updateBnplOption.isEligible != true) {
                    apiResponse.errorMessage =
                            fragment.requireContext().getString(R.string.payu_mobile_not_eligible_error)
                }
                listener.onResult(
                        VerificationResult(
                                updateBnplOption.isEligible == true,
                                apiResponse.errorMessage,
                                apiResponse.successMessage
                        )
                )
            }
        }
    }

    /**
     * These proceed handlers are called from the sheet lambdas set up in invoke. Each one hides
     * the keyboard, builds a payment model with Utils.getPaymentModel(option, null), pushes it
     * with a toolbar built from the option's additional charge, and logs a "Tiles Proceed Clicked"
     * event to both sinks.
     */
    companion object {

        private fun onUpiProceedClick(
                fragment: PaymentOptionFragment,
                upiOption: UPIOption,
                position: Int,
                view: View?
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // With no API layer, the payment state is not updated, but the proceed analytics below
            // are still logged.
            SdkUiInitializer.apiLayer?.let { apiLayer ->
                val paymentModel = Utils.getPaymentModel(upiOption, null)
                apiLayer.updatePaymentState(
                        paymentModel,
                        ViewUtils.getToolbar(fragment.requireContext(), upiOption.additionalCharge)
                )
            }
            // The event is logged under the fixed UPI type rather than the tile's own type.
            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)?.let {
                AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        it,
                        "Tiles Proceed Clicked",
                        fragment.globalVaultLoggedIn,
                        position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.globalVaultLoggedIn
                )
            }
        }

        private fun onOptionProceedClick(
                fragment: PaymentOptionFragment,
                paymentOption: PaymentOption?,
                paymentMode: PaymentMode,
                position: Int,
                view: View?
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            val paymentModel = paymentOption?.let { Utils.getPaymentModel(it, null) }
            // The update is skipped when the sheet had no option or no model was produced.
            if (paymentOption != null && paymentModel != null) {
                SdkUiInitializer.apiLayer?.updatePaymentState(
                        paymentModel,
                        ViewUtils.getToolbar(fragment.requireContext(), paymentOption.additionalCharge)
                )
            }
            // The tile's own type is used for logging, so wallet and net-banking proceeds are
            // recorded separately.
            paymentMode.type?.let {
                AnalyticsUtils.getCTANameValueForPaymentType(it)?.let {
                    AnalyticsUtils.logTilesData(
                            fragment.requireContext(),
                            it,
                            "Tiles Proceed Clicked",
                            fragment.globalVaultLoggedIn,
                            position
                    )
                    AnalyticsUtils.logTilesDataForKibana(
                        fragment.requireContext(),
                        it,
                        "Tiles Proceed Clicked",
                        position,
                        fragment.globalVaultLoggedIn
                    )
                }
            }
        }

        private fun onBnplProceedClick(
                fragment: PaymentOptionFragment,
                paymentMode: PaymentMode,
                position: Int,
                view: View?
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // The safe cast gives null for a missing or non-PaymentOption entry, and the
            // null-aware apply skips it. Otherwise the category is cleared on the same object the
            // BNPL sheet verified.
            val paymentOption = (paymentMode.optionDetail?.get(0) as? PaymentOption).apply {
                this?.category = null
            }
            val paymentModel = paymentOption?.let { Utils.getPaymentModel(it, null) }
            if (paymentOption != null && paymentModel != null) {
                SdkUiInitializer.apiLayer?.updatePaymentState(
                        paymentModel,
                        ViewUtils.getToolbar(fragment.requireContext(), paymentOption.additionalCharge)
                )
            }
            // The event is logged under the fixed BNPL type.
            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)?.let {
                AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        it,
                        "Tiles Proceed Clicked",
                        fragment.globalVaultLoggedIn,
                        position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.globalVaultLoggedIn
                )
            }
        }
    }
}
