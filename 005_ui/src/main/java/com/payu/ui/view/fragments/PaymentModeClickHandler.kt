/*
 * Turns a tap on a payment-mode tile into the next step. If there is a network connection, it logs
 * the click and then acts on the payment type. UPI, net banking, wallet and BNPL open a configured
 * bottom sheet, cards push a cards fragment, and every other case, a null type included, unlocks
 * saved options. Each sheet's proceed listener calls a companion helper. That helper hides the
 * keyboard, pushes the chosen option into the API layer's payment state and logs a proceed event.
 * The host fragment supplies the fragment manager, view model and analytics flag, and it also acts
 * as the sheet's offer-apply and validate listener.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.payu.base.models.BnplOption
import com.payu.base.models.BottomSheetType
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.otpparser.OtpParser
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.PaymentBottomSheet

/**
 * Implements the (View, PaymentMode, Int) -> Unit function type, so an instance can be passed
 * wherever a tile-click callback is expected.
 */
internal class PaymentModeClickHandler(private val host: PaymentOptionFragment
) : (View, PaymentMode, Int) -> Unit {
    /**
     * The position argument is the tapped tile's index; it goes into every analytics call, both
     * here and in the proceed helpers.
     */
    override fun invoke(
        view: View,
        paymentMode: PaymentMode,
        position: Int
    ) = onPaymentModeClicked(view, paymentMode, position)

    private fun onPaymentModeClicked(
        view: View, paymentMode: PaymentMode, position: Int
    ) {
        val fragment = host
        // A tap that arrives while the host is not attached to an activity is dropped, because
        // every later step needs the activity or a context.
        val activity = fragment.activity ?: return

        // When there is no connection, no sheet is built; the outer else shows the network error
        // instead.
        if (ViewUtils.isInternetAvailable(activity)) {
            // A new sheet is built on each tap under the host's child fragment manager and tag;
            // the CARD branch and the else branch never show it.
            val paymentBottomSheet = PaymentBottomSheet(fragment.childFragmentManager, fragment.bottomSheetTag)
            paymentBottomSheet.title = paymentMode.name
            paymentBottomSheet.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET

            paymentBottomSheet.offerApplyListener = fragment

            // A mode with a type is logged under its type's CTA name, and both logging calls are
            // skipped if no CTA name maps to that type. A mode without a type is logged under the
            // fixed label used for unlocking saved options.
            if (paymentMode.type != null) {
                AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)?.let{ ctaNameValue->
                    AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        ctaNameValue,
                        "Tiles View Clicked",
                        fragment.isGlobalVaultUser,
                        position
                    )
                }
                AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)?.let { ctaNameValue ->
                    AnalyticsUtils.logTilesDataForKibana(
                        fragment.requireContext(),
                        ctaNameValue,
                        "Tiles View Clicked",
                        position,
                        fragment.isGlobalVaultUser
                    )
                }
            } else {
                AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked",
                    fragment.isGlobalVaultUser,
                    position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked",
                    position,
                    fragment.isGlobalVaultUser
                )
            }

            when (paymentMode.type) {
                PaymentType.UPI -> {
                    // Only the first option detail is used; the cast below requires that entry to
                    // be a UPIOption.
                    val paymentOption = paymentMode.optionDetail?.get(0)
                    val poweredByImg = fragment.context?.resources?.let {
                        ResourcesCompat.getDrawable(
                            it, R.drawable.powered_by_upi, null
                        )
                    }
                    (paymentMode.optionDetail?.get(0) as UPIOption).let { upiOption ->
                        with(paymentBottomSheet) {
                            // The VPA field starts empty with no error, and the proceed button
                            // starts disabled.
                            vpa = ""
                            vpaError = null
                            buttonEnabled.value = false
                            isEligible = true
                            // This requires an attached context and a resolvable powered-by
                            // drawable, because both values are force-unwrapped here and at the
                            // drawable assignment.
                            hint = fragment.context?.getString(R.string.payu_enter_vpa_id)!!
                            listener = UpiVerificationClickListener(fragment, upiOption)
                            // Proceed passes the same UPI option and tile position to
                            // onUpiTileProceed; the clicked view is handed over but not read.
                            proceedClickListener = View.OnClickListener {
                                onUpiTileProceed(fragment, upiOption, position, it)
                            }
                            drawable = poweredByImg!!
                            this.paymentOption = paymentOption
                            validateListener = fragment
                        }
                        paymentBottomSheet.setCancelable(true)
                            .show()
                    }
                }

                PaymentType.NB, PaymentType.WALLET ->{
                    val paymentOption = paymentMode.optionDetail?.get(0)
                    // Net banking and wallet modes need a non-null l1OptionSubText, since it is
                    // force-unwrapped into the sheet message.
                    val subText = paymentMode.l1OptionSubText

                    with(paymentBottomSheet) {
                        message = subText!!
                        // The image URL is null when the mode has no option details, and the sheet
                        // is then shown without one.
                        imageUrl = paymentOption?.imageURL
                        proceedClickListener = View.OnClickListener {
                            onPaymentOptionTileProceed(fragment, paymentOption, paymentMode, position, it)
                        }
                        this.paymentOption = paymentOption
                        validateListener = fragment
                    }
                    paymentBottomSheet.setCancelable(true)
                        .show()
                }

                PaymentType.BNPL -> {
                    (paymentMode.optionDetail?.get(0) as BnplOption).let { bnplOption ->
                        with(paymentBottomSheet) {
                            // Stored user token first, else the token kept on the view model.
                            val storedToken = fragment.viewModel?.storedUserToken ?: fragment.viewModel?.userToken
                            val imageUrl = bnplOption.imageURL

                            // The phone input, eligibility, image and both listeners are set only
                            // when a token and an image URL both exist. Otherwise the sheet is
                            // still shown, carrying just the option and the validate and offer
                            // listeners.
                            storedToken?.let { phoneNumber ->
                                imageUrl?.let { imgUrl ->
                                    val isEligible = bnplOption.isEligible == true
                                    this.phoneNumber = phoneNumber
                                    showPhoneInput = true
                                    buttonEnabled.value = isEligible
                                    this.isEligible = isEligible
                                    this.imageUrl = imgUrl
                                    listener = BnplOptionListener(fragment, bnplOption)
                                    proceedClickListener = View.OnClickListener {
                                        onBnplTileProceed(fragment, paymentMode, position, it)
                                    }
                                }
                            }
                            this.paymentOption = bnplOption
                            validateListener = fragment
                            offerApplyListener = fragment
                        }
                        paymentBottomSheet.setCancelable(true)
                            .show()
                    }
                }

                // Cards skip the sheet: a cards fragment tagged with initiated_from = "Cards" is
                // pushed through the view model, and nothing happens if there is no view model.
                PaymentType.CARD -> {
                    val cardsFragment = CardsFragment()
                    val bundle = Bundle()
                    bundle.putSerializable("initiated_from", "Cards")
                    cardsFragment.arguments = bundle
                    fragment.viewModel?.addFragment(cardsFragment, null, null)
                }

                else -> {
                    // This branch covers a null type as well as any type not matched above.
                    fragment.viewModel?.let { viewModel ->
                        val hostActivity = fragment.requireActivity()
                        // Release the previous OTP parser before taking a fresh instance.
                        if (OtpParser.getInstance(hostActivity) != null) {
                            OtpParser.getInstance(hostActivity)?.lifeCycleOnDestroy()
                        }
                        // getInstance is called again after the destroy call, and that later
                        // result is the one the view model keeps.
                        viewModel.otpParser = OtpParser.getInstance(hostActivity)
                    }
                    fragment.viewModel?.unlockSavedOptions()
                }
            }
        } else ViewUtils.showNetworkError(activity)
    }

    /**
     * The helpers hold no state; each one receives the host fragment explicitly, so the proceed
     * listeners capture only values taken at tap time.
     */
    companion object {
        private fun onUpiTileProceed(
            fragment: PaymentOptionFragment,
            upiOption: UPIOption,
            position: Int,
            view: View,
        ) {
            // The keyboard is hidden before the payment state changes, so the VPA input does not
            // stay open over the next screen.
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // The model is built from the UPI option alone, and the toolbar from its additional
            // charge; the update is skipped when no API layer is available.
            SdkUiInitializer.getApiLayer()?.updatePaymentState(
                Utils.getPaymentModel(upiOption, null),
                ViewUtils.getToolbar(fragment.requireContext(), upiOption.additionalCharge)
            )

            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)?.let { ctaNameValue ->

                AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    ctaNameValue,
                    "Tiles Proceed Clicked",
                    fragment.isGlobalVaultUser,
                    position
                )

                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    ctaNameValue,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.isGlobalVaultUser
                )
            }
        }

        private fun onPaymentOptionTileProceed(
            fragment: PaymentOptionFragment,
            paymentOption: PaymentOption?,
            paymentMode: PaymentMode,
            position: Int,
            view: View,
        ){
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // The payment state is updated only when an option exists and a model can be built
            // from it; otherwise only the analytics below run.
            val paymentModel = paymentOption?.let { Utils.getPaymentModel(it, null) }
            if (paymentOption != null && paymentModel != null) {
                SdkUiInitializer.getApiLayer()?.updatePaymentState(
                    paymentModel,
                    ViewUtils.getToolbar(fragment.requireContext(), paymentOption.additionalCharge)
                )
            }

            // When the mode has no type, no proceed event is logged.
            paymentMode.type?.let { paymentType ->
                AnalyticsUtils.getCTANameValueForPaymentType(paymentType)?.let { ctaNameValue ->
                    AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        ctaNameValue,
                        "Tiles Proceed Clicked",
                        fragment.isGlobalVaultUser,
                        position
                    )
                    AnalyticsUtils.logTilesDataForKibana(
                        fragment.requireContext(),
                        ctaNameValue,
                        "Tiles Proceed Clicked",
                        position,
                        fragment.isGlobalVaultUser
                    )
                }
            }

        }

        private fun onBnplTileProceed(
            fragment: PaymentOptionFragment,
            paymentMode: PaymentMode,
            position: Int,
            view: View
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // The category is cleared on the very object held in the mode's option list, so the
            // change remains on the mode after this call and is already in place when the model is
            // built.
            val bnplOption = paymentMode.optionDetail?.get(0)
            bnplOption?.category = null
            val paymentModel = bnplOption?.let { Utils.getPaymentModel(it, null) }
            if (bnplOption != null && paymentModel != null) {
                SdkUiInitializer.getApiLayer()?.updatePaymentState(
                    paymentModel,
                    ViewUtils.getToolbar(fragment.requireContext(), bnplOption.additionalCharge)
                )
            }

            // This logs under the BNPL CTA name whatever the mode's own type is.
            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)?.let { ctaNameValue ->
                AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    ctaNameValue,
                    "Tiles Proceed Clicked",
                    fragment.isGlobalVaultUser,
                    position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    ctaNameValue,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.isGlobalVaultUser
                )
            }
        }

    }
}
