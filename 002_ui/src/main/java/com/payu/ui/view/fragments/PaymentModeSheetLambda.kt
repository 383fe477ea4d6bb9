/*
 * Opens a payment-mode bottom sheet when a tile is tapped, and logs analytics for the tap. The
 * entry point checks that the fragment has an activity and that the network is up, then logs the
 * tap. It then either sets up and shows an NbBottomSheet (BNPL, UPI, wallet, net banking) or
 * leaves the sheet unused and navigates or proceeds directly (card and other types). Each sheet's
 * click listener sends the chosen option to a companion handler. That handler hides the keyboard,
 * pushes a payment model into SdkUiInitializer.apiLayer and logs a "Tiles Proceed Clicked" event.
 */
package com.payu.ui.view.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.payu.base.models.BnplOption
import com.payu.base.models.BottomSheetType
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.NbBottomSheet

/**
 * Implementing Function3 lets an instance be passed anywhere a (View, PaymentMode, Int) -> Unit
 * callback is expected; every call on the fragment goes through the one it was built with.
 */
class PaymentModeSheetLambda(val fragment: PaymentModeFragment) :
    Function3<View, PaymentMode, Int, Unit> {

    override fun invoke(view: View, paymentMode: PaymentMode, position: Int) =
        showPaymentModeSheet(view, paymentMode, position)

    fun showPaymentModeSheet(view: View, paymentMode: PaymentMode, position: Int) {
        // A fragment that is no longer attached has no activity, so the tap is ignored without
        // logging or UI.
        val activity = fragment.activity ?: return

        // The network check runs before the builder and the analytics, so an offline tap logs
        // nothing and never builds a sheet.
        if (!com.payu.ui.model.utils.ViewUtils.isInternetAvailable(activity)) {
            com.payu.ui.model.utils.ViewUtils.showNetworkError(activity)
            return
        }

        // One builder is shared by every branch below, but only the BNPL, UPI and wallet/NB
        // branches call show(); for cards and other types it is built and then discarded.
        val nbBottomSheet = NbBottomSheet.NbBottomSheetBuilder(
            fragment.childFragmentManager,
            fragment.builderContext
        ).setTitle(paymentMode.name)
            .setBottomSheetType(BottomSheetType.L1_BOTTOM_SHEET)
            .setOfferApplyListener(fragment)

        fragment.also { frag ->
            val type = paymentMode.type
            // When the type has no CTA name (lookup returns null), neither analytics call logs. A
            // null type is logged under the fixed label "Unlock Saved Options" instead.
            if (type != null) {
                AnalyticsUtils.getCTANameValueForPaymentType(type)
                    ?.let { it1 ->
                        AnalyticsUtils.logTilesData(
                            frag.requireContext(),
                            it1, "Tiles View Clicked",
                            frag.analyticsSource, position
                        )
                    }

                // Both logTilesData and logTilesDataForKibana take position and analyticsSource,
                // but in opposite order, so keep the arguments aligned when editing either call.
                AnalyticsUtils.getCTANameValueForPaymentType(type)
                    ?.let { it1 ->
                        AnalyticsUtils.logTilesDataForKibana(
                            frag.requireContext(),
                            it1, "Tiles View Clicked",
                            position,
                            frag.analyticsSource
                        )
                    }
            } else {
                AnalyticsUtils.logTilesData(
                    frag.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked", frag.analyticsSource, position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    frag.requireContext(),
                    "Unlock Saved Options",
                    "Tiles View Clicked",
                    position, frag.analyticsSource
                )
            }
        }

        when (paymentMode.type) {
            PaymentType.BNPL -> {
                // This expects optionDetail to be non-null with a BnplOption at index 0; a null
                // list or another subtype makes the cast throw before any sheet is shown.
                val config: BnplOption = paymentMode.optionDetail?.get(0) as BnplOption
                // A saved mobile number takes priority over the one currently held in the view
                // model.
                val mobileNumber: String? = fragment.viewModel?.getSavedMobileNumber()
                    ?: fragment.viewModel?.mobileNumber

                val imageUrl: String? = config.imageURL

                // The number field, image and proceed handler are set only when both a number and
                // an image URL exist; without them the sheet is still shown below, but with just
                // the option and listeners.
                if (mobileNumber != null && imageUrl != null) {
                    // isEligible is nullable, so comparing with true treats a null eligibility as
                    // not eligible for both the button state and validation.
                    val isEnabled = config.isEligible == true
                    nbBottomSheet.apply {
                        this.mobileNumber = mobileNumber
                        showNumberField = true
                        buttonEnabled.value = isEnabled
                        isValidationEnabled = config.isEligible == true
                        this.imageUrl = imageUrl
                        textChangeListener = BnplNumberListener(fragment, config)
                        setOnClickListener {
                            handleBnplTileClick(
                                fragment = fragment,
                                mode = paymentMode,
                                position = position,
                                view = it
                            )
                        }
                    }
                }

                // This block runs whether or not the number-field setup above happened, so
                // paymentOption and the listeners are always set before show().
                nbBottomSheet.apply {
                    paymentOption = config
                    setValidateApiListener(fragment)
                    setOfferApplyListener(fragment)
                    setSubmitEnabled(true)
                }.show()
            }

            PaymentType.UPI -> {
                val upiOption = paymentMode.optionDetail?.get(0)
                val poweredByDrawable: Drawable? = fragment.context?.resources?.let {
                    ResourcesCompat.getDrawable(it, R.drawable.powered_by_upi, null)
                }

                // The same first option is read twice; this cast requires it to be a UPIOption,
                // otherwise it throws.
                val option: UPIOption = paymentMode.optionDetail?.get(0) as UPIOption
                nbBottomSheet.apply {
                    // The VPA text and error are cleared and the button starts disabled, so each
                    // opening of the sheet begins from an empty field.
                    upiId = ""
                    errorText = null
                    buttonEnabled.value = false
                    isValidationEnabled = true
                    // Both this and the drawable below use non-null assertions, so a fragment
                    // without a context throws here instead of showing a sheet with no hint or
                    // logo.
                    hint = fragment.context?.getString(R.string.payu_enter_vpa_id)!!
                    textChangeListener = UpiIdTextListener(fragment, option)
                    setOnClickListener {
                        handleUpiTileClick(
                            fragment = fragment,
                            upiOption = option,
                            position = position,
                            view = it
                        )
                    }
                    this.poweredByDrawable = poweredByDrawable!!
                }

                nbBottomSheet.apply {
                    paymentOption = upiOption
                    setValidateApiListener(fragment)
                    setSubmitEnabled(true)
                }.show()
            }

            // Wallets and net banking share one layout: subtitle, the first option's image and a
            // plain proceed handler with no text input. l1OptionSubText must be non-null.
            PaymentType.WALLET, PaymentType.NB  -> {
                val paymentOption: PaymentOption? = paymentMode.optionDetail?.get(0)
                nbBottomSheet.apply {
                    setSubTitle(paymentMode.l1OptionSubText!!)
                    this.imageUrl = paymentOption?.imageURL
                    setOnClickListener {
                        handleOptionTileClick(
                            fragment = fragment,
                            option = paymentOption,
                            paymentMode = paymentMode,
                            position = position,
                            view = it
                        )
                    }
                }

                nbBottomSheet.apply {
                    this.paymentOption = paymentOption
                    setValidateApiListener(fragment)
                    setSubmitEnabled(true)
                }.show()
            }

            // Cards skip the bottom sheet entirely and open AddCardFragment, marking the entry
            // point with "initiated_from" = "Cards".
            PaymentType.CARD -> {
                val addCardFragment = AddCardFragment()
                val cardBundle = Bundle().also {
                    it.putSerializable("initiated_from", "Cards")
                }
                addCardFragment.arguments = cardBundle
                fragment.viewModel?.navigateToFragment(
                    addCardFragment,
                    null,
                    null
                )
            }

            else -> {
                // A null or other type lands here; the activity is handed to the view model before
                // proceed() is called.
                fragment.viewModel?.onActivityReady(fragment.requireActivity())
                fragment.viewModel?.proceed()
            }
        }
    }

    companion object {
        /**
         * Runs when the UPI sheet's click listener fires. The payment model is built from the
         * option with a null second argument, and the toolbar is built from that option's
         * additionalCharge. The analytics label always comes from PaymentType.UPI, not from the
         * mode.
         */
        fun handleUpiTileClick(
            fragment: PaymentModeFragment,
            upiOption: UPIOption,
            position: Int,
            view: View
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            // With no apiLayer set, the state update is skipped, but the proceed analytics below
            // are still logged.
            SdkUiInitializer.apiLayer?.also {
                val paymentModel = Utils.getPaymentModel(upiOption, null)
                it.updatePaymentState(
                    paymentModel,
                    com.payu.ui.model.utils.ViewUtils.getToolbar(
                        fragment.requireContext(), upiOption.additionalCharge
                    )
                )
            }

            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)?.also {
                AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    fragment.analyticsSource,
                    position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.analyticsSource
                )
            }
        }

        /**
         * Used for wallets and net banking. A null option produces no payment model and so no
         * state update, yet analytics are still logged when the mode's type maps to a CTA name.
         */
        fun handleOptionTileClick(
            fragment: PaymentModeFragment,
            option: PaymentOption?,
            paymentMode: PaymentMode,
            position: Int,
            view: View
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            val paymentModel = option?.let { Utils.getPaymentModel(it, null) }
            SdkUiInitializer.apiLayer?.also {
                paymentModel?.also { model ->
                    option?.also { opt ->
                        it.updatePaymentState(
                            model,
                            com.payu.ui.model.utils.ViewUtils.getToolbar(
                                fragment.requireContext(), opt.additionalCharge
                            )
                        )
                    }
                }
            }
            paymentMode.type?.also {
                AnalyticsUtils.getCTANameValueForPaymentType(it)?.also { businessName ->
                    AnalyticsUtils.logTilesData(
                        fragment.requireContext(),
                        businessName,
                        "Tiles Proceed Clicked",
                        fragment.analyticsSource,
                        position
                    )
                    AnalyticsUtils.logTilesDataForKibana(
                        fragment.requireContext(),
                        businessName,
                        "Tiles Proceed Clicked",
                        position,
                        fragment.analyticsSource
                    )
                }
            }
        }

        /**
         * Proceed handler for BNPL. It reads the mode's first option again instead of taking the
         * BnplOption from the sheet.
         */
        fun handleBnplTileClick(
            fragment: PaymentModeFragment,
            mode: PaymentMode,
            position: Int,
            view: View
        ) {
            ViewUtils.hideSoftKeyboard(fragment.requireActivity())
            val bnplOption = mode.optionDetail?.get(0)
            // Clearing category changes the option object held in mode.optionDetail itself, so
            // later reads of that list see a null category. It must happen before getPaymentModel
            // so the model is built without it.
            bnplOption?.category = null
            val paymentModel = bnplOption?.let { Utils.getPaymentModel(it, null) }
            SdkUiInitializer.apiLayer?.also {
                paymentModel?.also { model ->
                    bnplOption?.also { opt ->
                        it.updatePaymentState(
                            model,
                            com.payu.ui.model.utils.ViewUtils.getToolbar(
                                fragment.requireContext(), opt.additionalCharge
                            )
                        )
                    }
                }
            }
            // Unlike the option handler, the label here is always the BNPL one, whatever type the
            // mode carries.
            AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)?.also {
                AnalyticsUtils.logTilesData(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    fragment.analyticsSource,
                    position
                )
                AnalyticsUtils.logTilesDataForKibana(
                    fragment.requireContext(),
                    it,
                    "Tiles Proceed Clicked",
                    position,
                    fragment.analyticsSource
                )
            }
        }
    }
}
