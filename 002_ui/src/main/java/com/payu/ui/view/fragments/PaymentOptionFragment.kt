/*
 * Drives the checkout screen that lists payment options. It fills in saved (quick) options,
 * recommended tiles, other payment modes, an applied-offer summary and a global vault login area.
 * In onViewCreated it binds views, takes the activity-scoped CheckoutViewModel2 and registers
 * observers on its LiveData; each observer only toggles views or rebuilds adapters. Clicks and
 * callbacks from adapters and sheets go back to the view model, and it posts results back through
 * the same LiveData. Global flags in InternalConfig (selected offers, retry and payment-option
 * state) are read and written here as shared state.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.HorizontalTilesAdapter
import com.payu.ui.model.adapters.OtherPaymentOptionsAdapter
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.model.adapters.RecommendedOptionAdapter
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.ClwBottomSheetHandler
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.BottomSheetShower
import com.payu.ui.view.customViews.OfferAppliedDialog
import com.payu.ui.view.customViews.PhoneUpiSheetView
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.QuickOptionsCallback
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Implements the listener interfaces so the adapters and sheets it creates can call back into it:
 * `this` is passed to OtherPaymentOptionsAdapter, QuickOptionsAdapter and the item click handler.
 * Each callback mostly forwards to the view model.
 */
class PaymentOptionFragment : Fragment(), View.OnClickListener,
    BottomSheetValidateApiListener, QuickOptionsAdapter.OnQuickOptionAdapterListener,
    OfferApplyListener, OnOtherPaymentOptionsAdapterListener {

    /**
     * Used as the tag of the PhoneUpiSheetView built in showRewardsConsentSheet.
     */
    val bottomSheetTag: String = "PaymentOptionFragment"
    /**
     * Null until onViewCreated. It comes from the activity's ViewModelProvider, so it is shared
     * with any other fragment of the same activity. Every use here goes through a safe call.
     */
    var viewModel: CheckoutViewModel2? = null
    private var quickOptionLayout: ConstraintLayout? = null
    private var globalVaultResultLayout: ConstraintLayout? = null
    private var otherOptionsLayout: ConstraintLayout? = null
    private var gvUnlockInfoIcon: ImageView? = null
    private var gvSettingsIcon: ImageView? = null
    private var unlockSavedOptionsLayout: ConstraintLayout? = null
    private var quickOptionsRecycler: RecyclerView? = null
    private var otherOptionsRecycler: RecyclerView? = null
    private var checkoutOptionsLayout: ConstraintLayout? = null
    private var viewAllButton: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var offerDiscount: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferLayout: ConstraintLayout? = null
    /**
     * Passed to the screen-loaded analytics event each time updateOtherOptions gets a non-null
     * list. It is null if loadStartTimeLiveData has not delivered yet.
     */
    private var loadStartTime: Long? = null
    private var globalVaultTitleLayout: RelativeLayout? = null
    private var gvUnlockResultText: TextView? = null
    private var recommendedOptionsRecycler: RecyclerView? = null
    private var timerText: TextView? = null
    private var globalVaultPhoneNumber: TextView? = null
    private var recommendedOptionLayout: ConstraintLayout? = null
    /**
     * This starts empty, is replaced by each allPaymentModesLiveData update, and is null after
     * onDestroyView.
     */
    private var paymentModeList: ArrayList<PaymentMode>? = ArrayList()
    /**
     * Holds the same PaymentMode objects last given to OtherPaymentOptionsAdapter.
     * refreshOfferValidity changes their isOfferValid flags in place.
     */
    private val otherOptionsList = ArrayList<PaymentMode>()
    private var phoneSettingLayout: ConstraintLayout? = null
    /**
     * Set to recommendedOptions.size - 1 in updateRecommendedOptions; for example, an unlock tile
     * plus three offers gives 3. It is only reported to analytics.
     */
    private var optionCount :Int = 0
    /**
     * Set only when a global vault token is stored and the saved list is non-empty; it is never
     * reset to zero here.
     */
    var savedCardCount = 0
    var globalVaultLoggedIn = false
    /**
     * Only set to true, by onGvDismissed, and only read for analytics.
     */
    private var isGvDismissed: Boolean = false
    /**
     * Recomputed on each View All click and reused by updateSavedCards, so a new saved list keeps
     * the expanded or collapsed state.
     */
    private var isViewAllExpanded: Boolean = false
    /**
     * Stored by the offer-validation validate overload and told the outcome by onOfferValidated
     * (true) or showOfferFailureSnackBar (false).
     */
    private var offerValidateListener: ValidateOfferResultListener? = null
    /**
     * Stored by the bottom-sheet validate overload and told only of a successful validation, in
     * onOfferValidated.
     */
    private var bottomSheetResultListener: BottomSheetValidateResultListener? = null
    private val savedCardsList by lazy { ArrayList<PaymentMode>() }
    /**
     * Reused across setupQuickOptions calls, which swap its list. Setting it to null forces a
     * fresh adapter on the next call.
     */
    private var quickOptionsAdapter: QuickOptionsAdapter? = null
    private var manageOptionIcon: ImageView? = null
    private var tpvInfoText: TextView? = null
    private var tpvSummaryLayout : ConstraintLayout? = null
    private var siSummaryLayout : ConstraintLayout? = null

    /**
     * Needs viewModel to be set and the view to exist, because it uses viewLifecycleOwner.
     * Observers are removed with the view, so a recreated view registers them again without
     * duplicates.
     */
    private fun observeViewModel() {
        viewModel?.paymentModes?.observe(viewLifecycleOwner) { updateSavedCards(it) }
        viewModel?.sessionTimeoutText?.observe(viewLifecycleOwner) { updateGlobalVaultDisplay(it) }
        viewModel?.loadStartTimeLiveData?.observe(viewLifecycleOwner) { setLoadStartTime(it) }
        viewModel?.filteredModesLiveData?.observe(viewLifecycleOwner) { updateOtherOptions(it) }
        viewModel?.paymentOptionsUpdatedLiveData?.observe(viewLifecycleOwner) { notifyOptionsChanged() }
        viewModel?.siSummaryTitleLiveData?.observe(viewLifecycleOwner) { showSiSummaryTitle(it) }
        viewModel?.allPaymentModesLiveData?.observe(viewLifecycleOwner) { storePaymentModes(it) }
        viewModel?.showChangeOfferLiveData?.observe(viewLifecycleOwner) { onOfferStateChanged(it) }
        // A true value here only clears InternalConfig.isPaymentOptionSelected; the name of the
        // handler does not say more than that.
        viewModel?.gvLogoutLiveData?.observe(viewLifecycleOwner) { onOfferSelectionReset(it) }
        viewModel?.gvLoginLiveData?.observe(viewLifecycleOwner) { toggleGlobalVaultVisibility(it) }
        viewModel?.noSavedOptionsLiveData?.observe(viewLifecycleOwner) { onGvSavedOptionsState(it) }
        viewModel?.userLoggedOutLiveData?.observe(viewLifecycleOwner) { onGvLogout() }
        viewModel?.savedOptionClickLiveData?.observe(viewLifecycleOwner) { openManageCards(it) }
        viewModel?.recommendedModesLiveData?.observe(viewLifecycleOwner) { updateRecommendedOptions(it) }
        viewModel?.gvDismissLiveData?.observe(viewLifecycleOwner) { onGvDismissed(it) }
        viewModel?.isUserLoggedInLiveData?.observe(viewLifecycleOwner) { togglePhoneSettingLayout(it) }
        viewModel?.closedLoopWalletLoadLiveData?.observe(viewLifecycleOwner) { showSodexoBalanceSheet(it) }
        viewModel?.offerApplied?.observe(viewLifecycleOwner) { showChangeOffer(it) }
        // Offer-validation success arrives as a one-shot Event, so a redelivery after view
        // recreation is ignored.
        viewModel?.offerApplicable?.observe(viewLifecycleOwner) { isValidated ->
            onOfferValidated(isValidated)
        }
        viewModel?.paymentFailureMessage?.observe(viewLifecycleOwner) { showPaymentFailedSnackBar(it) }
        viewModel?.offerMessage?.observe(viewLifecycleOwner) { showOfferFailureSnackBar(it) }
        viewModel?.offerChangedEvent?.observe(viewLifecycleOwner) { refreshOfferValidity() }
        viewModel?.paymentStatus?.observe(viewLifecycleOwner) { showTpvInfo(it) }
        viewModel?.offerConsentLiveData?.observe(viewLifecycleOwner) { showRewardsConsent(it) }
    }

    /**
     * Rebuilds the quick-options section from the saved list. A null or empty list hides the whole
     * section and the View All button. A non-empty list shows it and sends it to
     * updateQuickOptionsVisibility, keeping the current expanded state.
     */
    private fun updateSavedCards(paymentModes: ArrayList<PaymentMode>?) {
        savedCardsList.clear()
        // The manage icon is shown only when Utils finds items in the list beyond the ones its
        // check excludes, so a list with only such items hides it.
        manageOptionIcon?.visibility =
            if (Utils.isListHasItemsWithoutSodexoAndClw(paymentModes)) View.VISIBLE else View.GONE
        if (paymentModes.isNullOrEmpty()) {
            quickOptionLayout?.visibility = View.GONE
            quickOptionsRecycler?.visibility = View.GONE
            viewAllButton?.visibility = View.GONE
            globalVaultTitleLayout?.visibility = View.GONE
        } else {
            quickOptionLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            savedCardsList.addAll(paymentModes)
            globalVaultTitleLayout?.visibility = View.VISIBLE
            // With a user-selected offer present, the old adapter is dropped so setupQuickOptions
            // builds a new QuickOptionsAdapter rather than swapping the list of the existing one.
            if (InternalConfig.userSelectedOfferInfo != null) {
                quickOptionsAdapter = null
            }
            updateQuickOptionsVisibility(paymentModes, isViewAllExpanded)
            // Both analytics calls run before the token check below, so they report the logged-in
            // flag and saved count left by earlier updates. On the first emission these are false
            // and 0.
            AnalyticsUtils.logGvDataShown(
                requireContext(), "GV Data Shown", optionCount, globalVaultLoggedIn, isGvDismissed, savedCardCount
            )
            AnalyticsUtils.logGVDataForKibana(
                requireContext(), "GV Data Shown", optionCount, savedCardCount, isGvDismissed, globalVaultLoggedIn
            )
        }
        // The stored token is a pair: first is sent as the user token and second as the mobile
        // number (see onGvLogout), and second is shown as the phone text.
        if (!Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty()) {
            val storedUserToken = Utils.getGlobalVaultStoredUserToken(requireContext())
            globalVaultPhoneNumber?.text = storedUserToken.second
            globalVaultLoggedIn = true
            if (!paymentModes.isNullOrEmpty()) {
                savedCardCount = paymentModes.size
            }
        }
    }

    /**
     * Runs when either a token is stored or the timer text is non-empty. Even with only timer
     * text, the phone row is shown, but the settings icon stays hidden and globalVaultLoggedIn
     * becomes false.
     */
    private fun updateGlobalVaultDisplay(resultText: String?) {
        if (!Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty() || !resultText.isNullOrEmpty()) {
            val storedUserToken = Utils.getGlobalVaultStoredUserToken(requireContext())
            globalVaultPhoneNumber?.text = storedUserToken.second
            timerText?.text = resultText
            gvSettingsIcon?.visibility =
                if (!Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty()) View.VISIBLE else View.GONE
            phoneSettingLayout?.visibility = View.VISIBLE
            globalVaultLoggedIn = !Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty()
        }
    }

    private fun setLoadStartTime(startTime: Long?) {
        loadStartTime = startTime
    }

    /**
     * A null list hides the section. Any non-null list, even an empty one, gets a new adapter,
     * reveals checkoutOptionsLayout (hidden in onViewCreated), and logs the screen-loaded event
     * again.
     */
    private fun updateOtherOptions(paymentModes: ArrayList<PaymentMode>?) {
        if (paymentModes == null) {
            otherOptionsLayout?.visibility = View.GONE
        } else {
            otherOptionsLayout?.visibility = View.VISIBLE
            otherOptionsList.clear()
            otherOptionsList.addAll(paymentModes)
            checkoutOptionsLayout?.visibility = View.VISIBLE
            otherOptionsRecycler?.adapter =
                OtherPaymentOptionsAdapter(this, this, paymentModes, childFragmentManager, this)
            context?.let {
                AnalyticsUtils.logCheckoutScreenLoadedEvent(it, loadStartTime)
            }
        }
    }

    /**
     * Rebinds every row after the view model reports option changes, including isOfferValid flags
     * set by refreshOfferValidity.
     */
    private fun notifyOptionsChanged() {
        otherOptionsRecycler?.adapter?.notifyDataSetChanged()
    }

    /**
     * Shows the summary on any emission, including a null title, which leaves the text empty but
     * visible.
     */
    private fun showSiSummaryTitle(title: String?) {
        siSummaryLayout?.visibility = View.VISIBLE
        siSummaryTitle?.visibility = View.VISIBLE
        siSummaryTitle?.text = title
    }

    /**
     * Stores the list reference, not a copy. onOfferStateChanged feeds it back into
     * filteredModesLiveData when the offer is cleared.
     */
    private fun storePaymentModes(paymentModes: ArrayList<PaymentMode>?) {
        paymentModeList = paymentModes
    }

    /**
     * Switches between the unfiltered and offer-filtered mode lists and fills in the applied-offer
     * banner. The clear branch runs only when no offer is selected and the selected offer is not
     * marked valid; otherwise the filter branch runs.
     */
    private fun onOfferStateChanged(isOfferSelected: Boolean) {
        if (!isOfferSelected && InternalConfig.selectedOfferInfo?.isValid != true) {
            viewModel?.let { currentViewModel ->
                currentViewModel.paymentModeList?.forEach { it.isOfferValid = false }
                currentViewModel.allPaymentModesLiveData.value = currentViewModel.paymentModeList
            }
            changeOfferLayout?.visibility = View.GONE
            // On a retry transaction the filtered list is left as it was.
            if (!InternalConfig.isRetryTxn) {
                viewModel?.filteredModesLiveData?.value = paymentModeList
            }
        } else {
            // When the offer matches no mode, posting null to paymentModes makes updateSavedCards
            // hide the quick options. The other options keep their previous list.
            InternalConfig.userSelectedOfferInfo?.let { offerInfo ->
                val filteredModes = OfferFilterManager.filterPaymentMode(offerInfo, paymentModeList)
                if (filteredModes.isNotEmpty()) {
                    viewModel?.filteredModesLiveData?.value = filteredModes
                } else {
                    viewModel?.let {
                        it.hasQuickOptions = false
                        it.paymentModes.value = null
                    }
                }
            }
            changeOfferLayout?.visibility = View.VISIBLE
            // Counts distinct offer keys, not map entries. Three entries with keys A, A and B give
            // 2: the banner shows the count text and hides the discount. Two entries both keyed A
            // give 1: the banner shows the title and description of the map's first entry. No
            // non-null key hides the banner.
            val offerKeys = HashSet<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { info ->
                info.offerKey?.let { offerKeys.add(it) }
            }
            val offerCount = offerKeys.size
            if (offerCount > 1) {
                offerTitle?.text =
                    requireContext().getString(R.string.payu_offer_applied_text, offerCount.toString())
                offerDiscount?.visibility = View.GONE
            } else if (offerCount == 1) {
                val offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitle?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(offerKey)?.title
                offerDiscount?.visibility = View.VISIBLE
                offerDiscount?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(offerKey)?.description
            } else {
                changeOfferLayout?.visibility = View.GONE
            }
            // The details link appears only for a sku offer; it opens showSkuDetails through
            // onClick.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }
        }
    }

    /**
     * A false value is ignored; the flag is never set back to true here.
     */
    private fun onOfferSelectionReset(reset: Boolean) {
        if (reset) {
            InternalConfig.isPaymentOptionSelected = false
        }
    }

    private fun toggleGlobalVaultVisibility(isVisible: Boolean) {
        if (isVisible) {
            gvUnlockResultText?.visibility = View.VISIBLE
            globalVaultResultLayout?.visibility = View.VISIBLE
        } else {
            gvUnlockResultText?.visibility = View.GONE
            globalVaultResultLayout?.visibility = View.GONE
        }
    }

    /**
     * True shows the no-saved-options message in the result area. False hides that area and
     * reveals the quick options.
     */
    private fun onGvSavedOptionsState(noSavedOptions: Boolean) {
        if (noSavedOptions) {
            gvUnlockResultText?.visibility = View.VISIBLE
            gvUnlockResultText?.text = context?.getString(R.string.payu_no_saved_options)
            globalVaultResultLayout?.visibility = View.VISIBLE
        } else {
            globalVaultResultLayout?.visibility = View.GONE
            quickOptionLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            gvUnlockResultText?.visibility = View.GONE
        }
    }

    /**
     * Posts its LiveData in this order, and each is delivered synchronously to the observers
     * above. The last three lines then hide the result views, overriding what the gvLogin observer
     * just showed. Quick pay is then fetched again with the stored token, using empty strings
     * where a part of the token is missing.
     */
    private fun onGvLogout() {
        viewModel?.let { currentViewModel ->
            if (Utils.isSiTxn()) {
                currentViewModel.gvDismissLiveData.value = false
            } else {
                currentViewModel.noSavedOptionsLiveData.value = false
            }
            val storedUserToken = Utils.getGlobalVaultStoredUserToken(currentViewModel.applicationContext)
            currentViewModel.gvLogoutLiveData.value = true
            currentViewModel.gvLoginLiveData.value = true
            val params = HashMap<String, Any?>()
            params["userToken"] = storedUserToken.first ?: ""
            params["merchantid"] = currentViewModel.merchantId
            params["mobileNumber"] = storedUserToken.second ?: ""
            SdkUiInitializer.apiLayer?.fetchGvQuickPay(params, false, QuickOptionsCallback(currentViewModel))
        }
        globalVaultResultLayout?.visibility = View.GONE
        gvUnlockResultText?.visibility = View.GONE
        gvUnlockInfoIcon?.visibility = View.GONE
        AnalyticsUtils.logData(requireContext(), "GV Logout Clicked", HashMap())
    }

    /**
     * Only acts on true and while the activity is alive. It opens SavedCardsFragment with the
     * current saved list and hides its add-card option.
     */
    private fun openManageCards(open: Boolean) {
        if (open && activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing) {
            val savedCards = viewModel?.paymentModes?.value
            val initiatedFrom = context?.getString(R.string.payu_view_all)!!
            val fragment = SavedCardsFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("PayUSavedCards", savedCards)
            bundle.putBoolean("should_hide_add_card", true)
            bundle.putString("initiated_from", initiatedFrom)
            fragment.arguments = bundle
            viewModel?.showFragment(fragment, null, null)
            AnalyticsUtils.logCheckoutL1CTAClickEvent(
                requireActivity().applicationContext,
                "Manage Cards",
                "Quick Options"
            )
        }
    }

    /**
     * Builds the recommended tiles: an optional unlock tile first, then the given modes. It skips
     * SI transactions and configurations where none of the three features apply.
     */
    private fun updateRecommendedOptions(offers: ArrayList<PaymentMode>?) {
        // Once showTpvInfo has put the TPV account tiles into the recycler, later refreshes of the
        // recommended options (offers or quick pay fetched) leave them there.
        if (offers == null || viewModel?.paymentStatus?.value == true) return
        // enableREOptions being null passes this check, but the modes are only added below when it
        // is exactly true. With it null and quick pay and personalized offers off, the list stays
        // empty and the section is hidden.
        if (!Utils.isSiTxn() && (SdkUiInitializer.apiLayer?.config?.enableREOptions != false ||
                    InternalConfig.isQuickPayEnabled || InternalConfig.isUserPersonalizedOffersAvailable)
        ) {
            val recommendedOptions = ArrayList<PaymentMode>()
            val currentViewModel = viewModel
            // title and subtitle of the tile that invites the user to unlock saved options
            val unlockTileText: Pair<String?, String?>? = if (currentViewModel != null) {
                // Order matters. Quick pay plus offers plus personalized offers gives the combined
                // title. Without quick pay, the more-offers title is used. Quick pay alone gives a
                // title with subtitle. Anything else gives no tile.
                when {
                    InternalConfig.isQuickPayEnabled && InternalConfig.isOfferEnabled &&
                            InternalConfig.isUserPersonalizedOffersAvailable -> Pair(
                        currentViewModel.applicationContext.getString(R.string.payu_unlock_your_saved_options_and_more_offers),
                        null
                    )
                    !InternalConfig.isQuickPayEnabled && InternalConfig.isOfferEnabled &&
                            InternalConfig.isUserPersonalizedOffersAvailable -> Pair(
                        currentViewModel.applicationContext.getString(R.string.payu_unlock_more_offers_for_you),
                        null
                    )
                    InternalConfig.isQuickPayEnabled -> Pair(
                        currentViewModel.applicationContext.getString(R.string.payu_unlock_saved_options),
                        currentViewModel.applicationContext.getString(R.string.payu_view_your_saved)
                    )
                    else -> null
                }
            } else {
                null
            }
            // The unlock tile is only offered while no global vault token is stored.
            if (Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty() &&
                (InternalConfig.isQuickPayEnabled || InternalConfig.isUserPersonalizedOffersAvailable) &&
                unlockTileText != null
            ) {
                // The tile is a PaymentMode with one blank PaymentOption, marked with both global
                // vault flags so it can be told apart from real modes.
                val paymentMode = PaymentMode()
                paymentMode.name = unlockTileText.first
                paymentMode.l1OptionSubText = unlockTileText.second
                val optionDetail = ArrayList<PaymentOption>()
                optionDetail.add(PaymentOption())
                paymentMode.optionDetail = optionDetail
                paymentMode.isGlobalVaultPaymentMode = true
                paymentMode.isUnlockOptionsTile = true
                recommendedOptions.add(paymentMode)
            }
            if (SdkUiInitializer.apiLayer?.config?.enableREOptions == true) {
                recommendedOptions.addAll(offers)
            }
            if (recommendedOptions.isEmpty()) {
                recommendedOptionLayout?.visibility = View.GONE
            } else {
                recommendedOptionLayout?.visibility = View.VISIBLE
                optionCount = recommendedOptions.size - 1
            }
            // A null adapter clears the recycler when there is no view model.
            val adapter = if (viewModel != null) RecommendedOptionAdapter(recommendedOptions) else null
            recommendedOptionsRecycler?.adapter = adapter
            adapter?.onItemClickListener = PaymentModeClickHandler(this)
        }
    }

    /**
     * Only true is handled; a false value leaves the global vault title as it is.
     */
    private fun onGvDismissed(dismissed: Boolean) {
        if (dismissed) {
            globalVaultTitleLayout?.visibility = View.GONE
            globalVaultResultLayout?.visibility = View.GONE
            isGvDismissed = true
        }
    }

    private fun togglePhoneSettingLayout(visible: Boolean) {
        if (visible) {
            phoneSettingLayout?.visibility = View.VISIBLE
        } else {
            phoneSettingLayout?.visibility = View.GONE
        }
    }

    /**
     * Consumes the one-shot event, then shows the load-and-pay sheet only when the card option,
     * its balance and a numeric amount all exist. The amount is parsed to Double and turned back
     * into text, so "100" reaches the handler as "100.0"; an amount that does not parse shows
     * nothing.
     */
    private fun showSodexoBalanceSheet(sodexoEvent: Pair<Event<Boolean>, SodexoCardOption?>) {
        if (sodexoEvent.first.getContentIfNotHandled() == true) {
            val sodexoCardOption = sodexoEvent.second
            val loadAndPayListener = SodexoLoadAmountListener(sodexoCardOption, this)
            if (sodexoCardOption != null) {
                val balance = sodexoCardOption.balance
                if (balance != null) {
                    val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                    if (amount != null) {
                        val handler = ClwBottomSheetHandler(
                            context, loadAndPayListener, sodexoCardOption.bankName, balance, amount.toString()
                        )
                        val bottomSheet =
                            RoundedCornerBottomSheet.newInstance(R.layout.load_and_pay_bottom_sheet, handler)
                        bottomSheet.show(childFragmentManager, "bottomSheetFragment")
                    }
                }
            }
        }
    }

    /**
     * Forwards the event content once, whether true or false, so removeOffer and
     * showOfferNotAvailableSnackBar can both drive the change-offer view.
     */
    private fun showChangeOffer(event: Event<Boolean>) {
        event.getContentIfNotHandled()?.let {
            viewModel?.showChangeOfferView(it)
        }
    }

    /**
     * Notifies both stored listeners, then shows the applied dialog for the view model's selected
     * option. False or already-handled events do nothing.
     */
    private fun onOfferValidated(event: Event<Boolean>) {
        if (event.getContentIfNotHandled() == true) {
            offerValidateListener?.onValidateOfferResponse(true)
            bottomSheetResultListener?.onValidateResultListener(true)
            OfferAppliedDialog(requireContext()).showOfferAppliedDialog(viewModel?.selectedPaymentOption)
        }
    }

    private fun showPaymentFailedSnackBar(failure: Pair<Event<Boolean>, String?>) {
        if (failure.first.getContentIfNotHandled() == true) {
            ViewUtils.showSnackBar(
                failure.second ?: requireContext().getString(R.string.payu_please_try_another_payment),
                R.drawable.verification,
                requireActivity(),
                R.color.payu_color_FCE9E9
            )
        }
    }

    /**
     * The offer listener hears false even when no offer is selected, but the snack bar needs
     * selectedOfferInfo, using its failure reason or a default text.
     */
    private fun showOfferFailureSnackBar(failure: Pair<Event<Boolean>, String?>) {
        if (failure.first.getContentIfNotHandled() == true) {
            offerValidateListener?.onValidateOfferResponse(false)
            if (InternalConfig.selectedOfferInfo != null) {
                ViewUtils.showSnackBar(
                    InternalConfig.selectedOfferInfo?.failureReason
                        ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                    R.drawable.verification,
                    requireActivity(),
                    R.color.payu_color_FCE9E9
                )
            }
        }
    }

    /**
     * Example: with no user-selected offer, every mode that has a type gets false.
     */
    private fun refreshOfferValidity() {
        // Modes without a type are skipped and keep their current flag. The adapter is not
        // refreshed here; paymentOptionsUpdatedLiveData triggers notifyOptionsChanged for that.
        for (paymentMode in otherOptionsList) {
            val type = paymentMode.type ?: continue
            paymentMode.isOfferValid = InternalConfig.userSelectedOfferInfo != null &&
                    Utils.isOfferAvailableInPaymentType(type)
        }
    }

    /**
     * Replaces the recommended adapter with account tiles; updateRecommendedOptions then stops
     * rebuilding it while paymentStatus is true. False does nothing.
     */
    private fun showTpvInfo(show: Boolean) {
        if (show) {
            recommendedOptionLayout?.visibility = View.VISIBLE
            tpvSummaryLayout?.visibility = View.VISIBLE
            tpvInfoText?.text = requireContext().getString(R.string.payu_tpv_info_summary)
            val tiles = viewModel?.getUserAccountTiles() ?: ArrayList()
            recommendedOptionsRecycler?.adapter = HorizontalTilesAdapter(tiles)
        }
    }

    /**
     * Only a fresh true event reaches the sheet, and the sheet applies its own conditions.
     */
    private fun showRewardsConsent(event: Event<Boolean>) {
        if (event.getContentIfNotHandled() == true) {
            showRewardsConsentSheet()
        }
    }

    /**
     * Sets a vertical layout manager on each call, replacing the horizontal one set in
     * onViewCreated.
     */
    private fun setupQuickOptions(quickOptions: ArrayList<PaymentMode>) {
        unlockSavedOptionsLayout?.visibility = View.GONE
        quickOptionLayout?.visibility = View.VISIBLE
        quickOptionsRecycler?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        if (quickOptionsAdapter == null) {
            quickOptionsAdapter = QuickOptionsAdapter(quickOptions, this)
        } else {
            quickOptionsAdapter?.quickOptionList = quickOptions
        }
        quickOptionsRecycler?.adapter = quickOptionsAdapter
    }
    /**
     * At most two saved cards are all shown with no button. With more, the expanded state shows
     * all and offers View Less; collapsed shows the first two and offers View All. For example,
     * five cards collapsed show two.
     */
    private fun updateQuickOptionsVisibility(
        savedCards: ArrayList<PaymentMode>,
        expanded: Boolean
    ) {
        if (savedCards.size <= 2) {
            setupQuickOptions(savedCards)
            viewAllButton?.visibility = View.GONE
            return
        }
        when {
            expanded -> {
                setupQuickOptions(savedCards)
                viewAllButton?.text = context?.getString(R.string.payu_view_less)
                viewAllButton?.visibility = View.VISIBLE
            }
            else -> {
                val topTwo = savedCards.take(2) as ArrayList<PaymentMode>
                setupQuickOptions(topTwo)
                viewAllButton?.text = context?.getString(R.string.payu_view_all)
                viewAllButton?.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Shown only when personalized offers are on, no consent is stored yet, and both parts of the
     * stored token are non-empty. Skip stores a refusal; confirm stores the checkbox state.
     */
    private fun showRewardsConsentSheet() {
        val currentViewModel = viewModel ?: return
        if (InternalConfig.isOfferEnabled &&
            InternalConfig.isUserPersonalizedOffersAvailable &&
            Utils.getUserConsent(currentViewModel.applicationContext) == null &&
            !Utils.getGlobalVaultStoredUserToken(currentViewModel.applicationContext).first.isNullOrEmpty() &&
            !Utils.getGlobalVaultStoredUserToken(currentViewModel.applicationContext).second.isNullOrEmpty()
        ) {
            // Declared before the sheet view so the close callback can capture it and dismiss the
            // sheet created below.
            var bottomSheet: BottomSheetShower? = null

            val phoneUpiSheetView = PhoneUpiSheetView(
                childFragmentManager,
                bottomSheetTag
            ).apply {
                bnplTitle = getString(R.string.payu_unlock_your_personalised_rewards)
                consentRequired = true
                proceedText = getString(R.string.payu_confirm)
                cancelText = getString(R.string.payu_skip)
                cancelEnabled = true

                AppCompatResources.getDrawable(requireContext(), R.drawable.payu_rewards)?.let { bnplIcon = it }

                cancelClickListener = View.OnClickListener { Utils.storeUserConsent(requireContext(), false) }
                onCloseCallback = { bottomSheet?.roundedCornerBottomSheet?.dismiss() }
                shouldSaveCardCallback = { isSaveChecked -> Utils.storeUserConsent(requireContext(), isSaveChecked) }
            }

            // Created with autoShow false so bottomSheet is assigned before show; a close during
            // show then finds the sheet to dismiss.
            bottomSheet = phoneUpiSheetView.createBottomSheet(autoShow = false)
            bottomSheet?.show()
        }
    }

    // Fragment Lifecycle Callbacks
    override fun onAttach(context: Context) {
        super.onAttach(context)
        AnalyticsUtils.logLifecycleEvent(context, PaymentOptionFragment::class.java.simpleName, "onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onCreate", "isRestored=${savedInstanceState != null}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // log view creation status
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onCreateView", "isRestored=${savedInstanceState != null}")
        }
        return inflater.inflate(R.layout.checkout_payment_options, container, false)
    }

    /**
     * Binds the views before taking the view model and observing, because observers touch these
     * views right away. It throws when no activity is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // log view created status
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onViewCreated", "isRestored=${savedInstanceState != null}")
        }

        val scContainer = view.findViewById<ScrollView>(R.id.svCheckoutOptions)
        val cLPOContainer = view.findViewById<ConstraintLayout>(R.id.ll_quick_options)
        quickOptionLayout = view.findViewById(R.id.rlQuickOptionLayout)
        globalVaultResultLayout = view.findViewById(R.id.llSavedOptionsGlobalVaultResult)
        otherOptionsLayout = view.findViewById(R.id.ll_other_options)
        unlockSavedOptionsLayout = view.findViewById(R.id.clUnlockSavedOptions)
        quickOptionsRecycler = view.findViewById(R.id.rv_quick_options)
        quickOptionsRecycler?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        otherOptionsRecycler = view.findViewById(R.id.rv_other_options)
        otherOptionsRecycler?.layoutManager = LinearLayoutManager(context)
        gvUnlockInfoIcon = view.findViewById(R.id.tvGvUnlockSavedOptionsResultInfo)
        gvUnlockInfoIcon?.setOnClickListener(this)
        gvSettingsIcon = view.findViewById(R.id.ivGvSettings)
        gvSettingsIcon?.setOnClickListener(this)
        globalVaultTitleLayout = view.findViewById(R.id.rlGlobalVaultTitle)
        gvUnlockResultText = view.findViewById(R.id.tvUnlockSavedOptionsResult)
        checkoutOptionsLayout = view.findViewById(R.id.rlCheckoutOptions)
        viewAllButton = view.findViewById(R.id.tvViewAll)
        viewAllButton?.setOnClickListener(this)
        // Stays hidden until updateOtherOptions gets a non-null list.
        checkoutOptionsLayout?.visibility = View.GONE
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        offerDiscount = view.findViewById(R.id.tvOfferDisc)
        removeOfferButton = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        removeOfferButton?.setOnClickListener(this)
        recommendedOptionsRecycler = view.findViewById(R.id.rvrecommendedoptions)
        timerText = view.findViewById(R.id.tvTimer)
        globalVaultPhoneNumber = view.findViewById(R.id.tvGlobalVaultPhoneNumber)
        globalVaultPhoneNumber?.setOnClickListener(this)
        recommendedOptionLayout = view.findViewById(R.id.inrecommendedoption)
        recommendedOptionLayout?.setOnClickListener(this)
        offerDetails?.setOnClickListener(this)
        recommendedOptionsRecycler?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        phoneSettingLayout = view.findViewById(R.id.phonesettinglayout)
        manageOptionIcon = view.findViewById(R.id.ivManageOption)
        tpvInfoText = view.findViewById(R.id.tvTpvInfo)
        tpvSummaryLayout = view.findViewById(R.id.tpv_summary_layout)
        siSummaryLayout = view.findViewById(R.id.siSummary)
        // Opens SavedOptionsFragment with the same saved list that openManageCards passes on.
        manageOptionIcon?.setOnClickListener {
            val savedCards = viewModel?.paymentModes?.value
            val savedOptionsFragment = SavedOptionsFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("PayUSavedCards", savedCards)
            savedOptionsFragment.arguments = bundle
            viewModel?.showFragment(savedOptionsFragment, null, null)
        }

        val activity = activity ?: throw Exception("Invalid Activity")
        viewModel = ViewModelProvider(activity).get(CheckoutViewModel2::class.java)
        // Names the screen for the view model on every view creation.
        viewModel?.screenNameLiveData?.value = "L1 Checkout Screen"
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onStart")
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onResume")
        }
    }

    override fun onPause() {
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onPause")
        }
        super.onPause()
    }

    override fun onStop() {
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onStop")
        }
        super.onStop()
    }

    /**
     * Dispatches clicks from the views registered with this listener in onViewCreated; unknown ids
     * and null views fall through.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        val viewAllBtnId = R.id.tvViewAll
        val offerRemoveBtnId = R.id.tvRemoveOfferButton
        val offerInfoId = R.id.tvGvUnlockSavedOptionsResultInfo
        val gvPhoneId = R.id.tvGlobalVaultPhoneNumber
        val gvSettingsId = R.id.ivGvSettings
        val offerDetailsId = R.id.tvOfferDetails

        when {
            id != null && id == viewAllBtnId -> {
                val activity = activity
                if (activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing) {
                    // The new state follows the current label: if the button reads View All, the
                    // list is expanded and the label becomes View Less; any other label collapses
                    // it.
                    isViewAllExpanded = viewAllButton?.text.toString() == context?.getString(R.string.payu_view_all)
                    val savedCards = viewModel?.paymentModes?.value
                    savedCards?.let { updateQuickOptionsVisibility(it, isViewAllExpanded) }
                    AnalyticsUtils.logCheckoutL1CTAClickEvent(
                        requireActivity().applicationContext,
                        "View All",
                        "Quick Options"
                    )
                }
                // Runs even when the activity is gone, so the change-offer view is always closed.
                viewModel?.showChangeOfferView(false)
            }

            id != null && id == offerRemoveBtnId -> {
                // Clears the offer locally, then recomputes the convenience fee for the current
                // option without it. A card token is passed only when the option is a
                // SavedCardOption.
                InternalConfig.userSelectedOfferInfo = null
                viewModel?.showChangeOfferView(false)
                viewModel?.clearSelectedOffer()
                val currentViewModel = viewModel
                val selectedOption = currentViewModel?.selectedPaymentOption
                if (currentViewModel != null && selectedOption != null) {
                    val pgCode = Utils.getValueFromPaymentOption("pg", selectedOption.otherParams as HashMap<String, Any?>) as String?
                    val bankCode = Utils.getValueFromPaymentOption("bankCode", selectedOption.otherParams as HashMap<String, Any?>) as String?
                    currentViewModel.fetchConvenienceFee(
                        Utils.getCategoryForOffer(pgCode),
                        bankCode,
                        (currentViewModel.selectedPaymentOption as? SavedCardOption)?.cardToken,
                        selectedOption,
                        true
                    )
                }
            }

            // Asks the view model to show the global vault info sheet by posting its layout id.
            id != null && id == offerInfoId -> {
                viewModel?.bottomSheetLayoutLiveData?.value = Pair(R.layout.global_vault_info_bottomsheet, null)
            }

            id != null && (id == gvPhoneId || id == gvSettingsId) -> {
                viewModel?.showGlobalVaultLogoutSheet()
            }

            id != null && id == offerDetailsId && viewModel != null -> {
                viewModel?.showSkuDetails(true)
            }
        }
    }

    /**
     * Stores the listener for onOfferValidated. A null option only stores the listener and fetches
     * nothing.
     */
    override fun validate(paymentOption: PaymentOption?, bsResultListener: BottomSheetValidateResultListener) {
        bottomSheetResultListener = bsResultListener
        paymentOption?.let {
            val pgCode = Utils.getValueFromPaymentOption("pg", it.otherParams as HashMap<String, Any?>) as String?
            val bankCode = Utils.getValueFromPaymentOption("bankCode", it.otherParams as HashMap<String, Any?>) as String?
            val categoryForOffer = Utils.getCategoryForOffer(pgCode)
            viewModel?.fetchConvenienceFee(categoryForOffer, bankCode)
        }
    }

    override fun validate(paymentOption: PaymentOption, onValidateOfferResultListener: ValidateOfferResultListener) {
        offerValidateListener = onValidateOfferResultListener
        // Uses a safe cast, so params that are not a HashMap give null lookups instead of failing.
        val pgCode = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as? HashMap<String, Any?>) as String?
        val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any?>) as String?
        val categoryForOffer = Utils.getCategoryForOffer(pgCode)
        viewModel?.fetchConvenienceFee(categoryForOffer, bankCode, paymentOption = paymentOption)
    }

    override fun showOfferView(showSheet: Boolean) {
        viewModel?.showChangeOfferView(showSheet)
    }

    override fun onItemClick(paymentMode: PaymentMode) {
        viewModel?.onQuickOptionSelected(paymentMode)
    }

    override fun updateHeaderAmount(paymentOption: PaymentOption?) {
        if (paymentOption != null) {
            viewModel?.updateAmounts(
                cfFromRes = paymentOption.additionalCharge,
                taxValFlat = paymentOption.gstValue ?: 0.0,
                taxValPer = paymentOption.gstPercentageValue
            )
        } else {
            viewModel?.updateAmountLabels()
        }
    }

    /**
     * Posts the inverted flag, so removeOffer(true) ends in showChangeOfferView(false) through
     * showChangeOffer.
     */
    override fun removeOffer(isOffer: Boolean) {
        viewModel?.offerApplied?.value = Event(!isOffer)
    }

    override fun setSelectedPaymentMode(paymentMode: PaymentMode) {
        viewModel?.selectedPaymentMode = paymentMode
    }

    override fun otherOptionSelected(paymentMode: PaymentMode) {
        viewModel?.onPaymentModeSelected(paymentMode)
    }

    /**
     * Only a UPI intent option with offers disabled is passed on; every other option is ignored
     * here.
     */
    override fun updateSelectedPaymentOption(paymentOption: PaymentOption) {
        if (paymentOption.paymentType == PaymentType.UPI_INTENT && !InternalConfig.isOfferEnabled) {
            viewModel?.onPaymentOptionSelected(paymentOption, true)
        }
    }

    override fun validateOffer() {
        viewModel?.fetchConvenienceFeeForSelectedOption()
    }

    /**
     * With a selected offer, the three posts run synchronously. onOfferValidated ignores the
     * false. showOfferFailureSnackBar tells the listener false and shows the snack bar.
     * showChangeOffer hides the change-offer view.
     */
    override fun showOfferNotAvailableSnackBar() {
        viewModel?.let {
            if (InternalConfig.selectedOfferInfo != null) {
                it.offerApplicable.value = Event(false)
                it.offerMessage.value = Pair(Event(true), null)
                it.offerApplied.value = Event(false)
            }
        }
    }

    /**
     * When the no-cost flag is set, the charges of the option are ignored and only the labels
     * refresh.
     */
    override fun updateHeaderAmount(paymentOption: PaymentOption, isNcApplicable: Boolean) {
        if (isNcApplicable) {
            viewModel?.updateAmountLabels()
            return
        }

        viewModel?.updateAmounts(
            cfFromRes = paymentOption.additionalCharge,
            taxValFlat = paymentOption.gstValue ?: 0.0,
            taxValPer = paymentOption.gstPercentageValue
        )
    }

    /**
     * Drops every view reference so the fragment keeps nothing from the destroyed hierarchy. The
     * stored listeners, the adapter and paymentModeList are dropped too, while the counters,
     * otherOptionsList and the expanded state survive into the next view.
     */
    override fun onDestroyView() {
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onDestroyView")
        }
        quickOptionLayout = null
        globalVaultResultLayout = null
        otherOptionsLayout = null
        gvUnlockInfoIcon = null
        gvSettingsIcon = null
        unlockSavedOptionsLayout = null
        quickOptionsRecycler = null
        otherOptionsRecycler = null
        checkoutOptionsLayout = null
        viewAllButton = null
        siSummaryTitle = null
        offerTitle = null
        offerDetails = null
        offerDiscount = null
        removeOfferButton = null
        changeOfferLayout = null
        globalVaultTitleLayout = null
        gvUnlockResultText = null
        recommendedOptionsRecycler = null
        timerText = null
        globalVaultPhoneNumber = null
        recommendedOptionLayout = null
        paymentModeList = null
        phoneSettingLayout = null
        offerValidateListener = null
        bottomSheetResultListener = null
        quickOptionsAdapter = null
        manageOptionIcon = null
        tpvInfoText = null
        tpvSummaryLayout = null
        siSummaryLayout = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onDestroy")
        }
        super.onDestroy()
    }

    override fun onDetach() {
        context?.let {
            AnalyticsUtils.logLifecycleEvent(it, PaymentOptionFragment::class.java.simpleName, "onDetach")
        }
        super.onDetach()
    }
}
