/*
 * Handles a click on a payment mode tile of the payment options fragment. When the device is
 * online, it logs the tile click and then chooses what to open based on the payment type. UPI,
 * wallet, net banking and BNPL each configure a fresh PhoneUpiSheetView bottom sheet, with
 * listeners that point back to the host fragment. Cards open the add-card fragment, and any other
 * or null type opens the global vault sheet. The proceed handlers attached to the sheets hide the
 * keyboard, push the chosen option to the SDK api layer as the new payment state, and log a
 * proceed click.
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
import com.payu.ui.view.customViews.PhoneUpiSheetView

/**
 * Implementing Function3 lets an instance be passed anywhere a (View, PaymentMode, Int) -> Unit
 * function is expected.
 */
internal class PaymentModeClickHandler(val host: PaymentOptionFragment) :
    Function3<View, PaymentMode, Int, Unit> {

    override fun invoke(view: View, paymentMode: PaymentMode, position: Int) {
        showPaymentMode(view, paymentMode, position)
    }

    /**
     * The position is not used for any choice; it is passed unchanged to every analytics call and
     * proceed handler.
     */
    fun showPaymentMode(view: View, paymentMode: PaymentMode, position: Int) {
        // When the fragment has no activity, nothing happens at all: no network check, no logging
        // and no error.
        host.activity?.let { activity ->
            if (ViewUtils.isInternetAvailable(activity)) {
                // A new sheet is built on every click and tied to the host's child fragment
                // manager and sheet tag; the CARD and fallback branches build it but never show
                // it.
                val phoneUpiSheetView = PhoneUpiSheetView(host.childFragmentManager, host.bottomSheetTag)

                phoneUpiSheetView.bnplTitle = paymentMode.name
                phoneUpiSheetView.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
                phoneUpiSheetView.offerApplyListener = host

                // A null type is logged as "Unlock Saved Options". It also falls to the else
                // branch of the when below, which opens the global vault login sheet.
                if (paymentMode.type != null) {
                    // Each logger looks up the CTA name on its own, and a null name skips that
                    // log.
                    AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)
                        ?.let { ctaName ->
                            AnalyticsUtils.logTilesData(
                                host.requireContext(),
                                ctaName,
                                "Tiles View Clicked",
                                host.globalVaultLoggedIn,
                                position
                            )
                        }
                    // This logger takes position and the vault login flag in the reverse order
                    // from logTilesData.
                    AnalyticsUtils.getCTANameValueForPaymentType(paymentMode.type!!)
                        ?.let { ctaName ->
                            AnalyticsUtils.logTilesDataForKibana(
                                host.requireContext(),
                                ctaName,
                                "Tiles View Clicked",
                                position,
                                host.globalVaultLoggedIn
                            )
                        }
                } else {
                    AnalyticsUtils.logTilesData(
                        host.requireContext(),
                        "Unlock Saved Options",
                        "Tiles View Clicked",
                        host.globalVaultLoggedIn,
                        position
                    )
                    AnalyticsUtils.logTilesDataForKibana(
                        host.requireContext(),
                        "Unlock Saved Options",
                        "Tiles View Clicked",
                        position,
                        host.globalVaultLoggedIn
                    )
                }

                when (paymentMode.type) {
                    PaymentType.UPI -> {
                        // Only the first option is used; a null list gives null, and an empty list
                        // throws IndexOutOfBoundsException.
                        val upiOption = paymentMode.optionDetail?.get(0)
                        val upiIcon = host.context?.resources?.let {
                            ResourcesCompat.getDrawable(it, R.drawable.powered_by_upi, null)
                        }
                        // The cast throws ClassCastException when the first option is not a
                        // UPIOption, and it also throws when that option is null.
                        val vpaOption = upiOption as UPIOption

                        phoneUpiSheetView.apply {
                            // The sheet opens with an empty VPA, no verified VPA and the
                            // verification state false.
                            upiId = ""
                            verifiedUpi = null
                            verificationState.value = false
                            showEditIcon = true
                            // The double-bang here, like the one on the icon below, throws if the
                            // host has no context.
                            phoneHint = host.context?.getString(R.string.payu_enter_vpa_id)!!
                            verificationListener = UpiVerificationClickListener(host, vpaOption)
                            // The proceed listener captures this click's vpaOption and position,
                            // so a later proceed acts on the tile that opened the sheet.
                            proceedClickListener =
                                View.OnClickListener { v ->
                                    handleUpiProceed(
                                        host,
                                        vpaOption,
                                        position,
                                        v
                                    )
                                }
                            bnplIcon = upiIcon!!
                            paymentOption = upiOption
                            validateListener = host
                            createBottomSheet(true).show()
                        }
                    }
                    // Wallet and net banking share one sheet layout; the message comes from
                    // l1OptionSubText, which throws when null, and the image comes from the first
                    // option.
                    PaymentType.WALLET, PaymentType.NB -> {
                        val selectedOption = paymentMode.optionDetail?.get(0)

                        phoneUpiSheetView.apply {
                            message = paymentMode.l1OptionSubText!!
                            imageUrl = selectedOption?.imageURL
                            proceedClickListener =
                                View.OnClickListener { v ->
                                    handlePaymentOptionProceed(
                                        host,
                                        selectedOption,
                                        paymentMode,
                                        position,
                                        v
                                    )
                                }
                            paymentOption = selectedOption
                            validateListener = host
                            createBottomSheet(true).show()
                        }
                    }
                    PaymentType.BNPL -> {
                        // As with UPI, a first option that is null or not a BnplOption throws
                        // here.
                        val bnplOption = paymentMode.optionDetail?.get(0) as BnplOption

                        // The vault user token takes precedence over the stored phone; when both
                        // are null, the phone fields are left unset.
                        val userPhone =
                            host.viewModel?.getVaultUserToken() ?: host.viewModel?.userPhone
                        val imageUrl = bnplOption.imageURL

                        // Phone, verification and the proceed listener are set only when a phone
                        // value and an image URL both exist; otherwise the sheet is still shown,
                        // but without them.
                        if (userPhone != null && imageUrl != null) {
                            // A null eligibility counts as false, and both the verification state
                            // and the edit icon follow it, while isVerified is set to true in
                            // either case.
                            val isEligible = bnplOption.isEligible ?: false
                            phoneUpiSheetView.apply {
                                phoneNumber = userPhone
                                isVerified = true
                                verificationState.value = isEligible
                                showEditIcon = bnplOption.isEligible ?: false
                                this.imageUrl = imageUrl
                                verificationListener = PhoneVerificationListener(host, bnplOption)
                                proceedClickListener =
                                    View.OnClickListener { v ->
                                        handleBnplProceed(
                                            host,
                                            paymentMode,
                                            position,
                                            v
                                        )
                                    }
                            }
                        }
                        // Every BNPL click shows the sheet, whether or not the phone block above
                        // ran.
                        phoneUpiSheetView.apply {
                            paymentOption = bnplOption
                            validateListener = host
                            offerApplyListener = host
                            createBottomSheet(true).show()
                        }
                    }
                    PaymentType.CARD -> {
                        // Opens the card entry screen, marked as started from the cards tile
                        val addCardFragment = AddCardFragment()
                        val bundle = Bundle()
                        // The String value is stored with putSerializable under the key
                        // "initiated_from".
                        bundle.putSerializable("initiated_from", "Cards")
                        addCardFragment.arguments = bundle
                        host.viewModel?.showFragment(addCardFragment, null, null)
                    }
                    else -> {
                        // Any OtpParser instance that already exists is first sent
                        // lifeCycleOnDestroy, and then the result of getInstance is stored on the
                        // view model; without a view model this step is skipped.
                        host.viewModel?.let {
                            val viewContext = host.requireActivity()
                            if (OtpParser.getInstance(viewContext) != null) {
                                OtpParser.getInstance(viewContext).lifeCycleOnDestroy()
                            }
                            it.otpParser = OtpParser.getInstance(viewContext)
                        }
                        // The vault sheet opens only when the host has a view model.
                        host.viewModel?.showGlobalVaultSheet()
                    }
                }
            } else {
                // When offline, only the network error is shown; no sheet is built and no click is
                // logged.
                ViewUtils.showNetworkError(activity)
            }
        }
    }

    /**
     * The view argument is passed along but not read.
     */
    private fun handleUpiProceed(fragment: PaymentOptionFragment, createdOption: UPIOption, position: Int, v: View) {
        ViewUtils.hideSoftKeyboard(fragment.requireActivity())
        // When getApiLayer returns null, the payment state update is skipped.
        SdkUiInitializer.getApiLayer()?.updatePaymentState(Utils.getPaymentModel(createdOption, null), ViewUtils.getToolbar(fragment.requireContext(), createdOption.additionalCharge))
        AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.UPI)?.let { ctaName ->
            AnalyticsUtils.logTilesData(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", fragment.globalVaultLoggedIn, position)
            AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", position, fragment.globalVaultLoggedIn)
        }
    }

    /**
     * When the option is null, the payment state is left unchanged, but the proceed click is still
     * logged.
     */
    private fun handlePaymentOptionProceed(fragment: PaymentOptionFragment, createdOption: PaymentOption?, paymentMode: PaymentMode, position: Int, v: View) {
        ViewUtils.hideSoftKeyboard(fragment.requireActivity())
        createdOption?.let {
            val paymentModel = Utils.getPaymentModel(createdOption, null)
            val apiLayer = SdkUiInitializer.getApiLayer()
            // The state is updated only when a payment model could be built and an api layer
            // exists.
            if (paymentModel != null && apiLayer != null) {
                apiLayer.updatePaymentState(paymentModel, ViewUtils.getToolbar(fragment.requireContext(), createdOption.additionalCharge))
            }
        }
        // The CTA name comes from the tile's own type, so wallet and net banking proceed clicks
        // are each logged under their own name.
        val ctaname = paymentMode.type?.let { AnalyticsUtils.getCTANameValueForPaymentType(it) }
        ctaname?.let { ctaName ->
            AnalyticsUtils.logTilesData(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", fragment.globalVaultLoggedIn, position)
            AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", position, fragment.globalVaultLoggedIn)
        }
    }

    /**
     * The option is read again from the payment mode rather than from the BnplOption that was used
     * to configure the sheet.
     */
    private fun handleBnplProceed(fragment: PaymentOptionFragment, paymentMode: PaymentMode, position: Int, v: View) {
        ViewUtils.hideSoftKeyboard(fragment.requireActivity())
        val createdOption = paymentMode.optionDetail?.get(0)
        createdOption?.let {
            // Clearing the category changes the option object held in paymentMode.optionDetail, so
            // the change persists for later uses of that mode.
            it.category = null
        }
        createdOption?.let {
            val paymentModel = Utils.getPaymentModel(createdOption, null)
            val apiLayer = SdkUiInitializer.getApiLayer()
            if (paymentModel != null && apiLayer != null) {
                apiLayer.updatePaymentState(paymentModel, ViewUtils.getToolbar(fragment.requireContext(), createdOption.additionalCharge))
            }
        }
        // The proceed click is always logged under the BNPL CTA name, when that name is non-null.
        AnalyticsUtils.getCTANameValueForPaymentType(PaymentType.BNPL)?.let { ctaName ->
            AnalyticsUtils.logTilesData(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", fragment.globalVaultLoggedIn, position)
            AnalyticsUtils.logTilesDataForKibana(fragment.requireContext(), ctaName, "Tiles Proceed Clicked", position, fragment.globalVaultLoggedIn)
        }
    }

}
