// Stand-in for the base SDK's InternalConfig (outside package, not available here); written from the library's calls.
package com.payu.base.models

import com.payu.base.models.calculateEmi.EmiOfferInfo

/**
 * Process-wide checkout state shared by the backend and the UI (offers, flags, timer...).
 *
 * The library reads some members both as properties and through explicit accessors
 * (`isOfferEnabled` and `isOfferEnabled()`, `selectedOfferInfo` and `getSelectedOfferInfo()`...);
 * those properties carry renamed JVM accessors so that both spellings exist.
 * `paymentOptionSelected` is a second name of `isPaymentOptionSelected`.
 */
object InternalConfig {

    // ---- offers ----

    @get:JvmName("selectedOfferInfoProperty")
    var selectedOfferInfo: SelectedOfferInfo? = null

    @get:JvmName("userSelectedOfferInfoProperty")
    @set:JvmName("userSelectedOfferInfoProperty")
    var userSelectedOfferInfo: OfferInfo? = null

    @set:JvmName("offerInfoProperty")
    var offerInfo: OfferInfo? = null

    var payuOfferArrayList: ArrayList<OfferInfo>? = null

    var emiOfferInfo: EmiOfferInfo? = null

    var interestCharged: Double? = null

    @get:JvmName("isOfferEnabledProperty")
    var isOfferEnabled: Boolean = false

    var isUserPersonalizedOffersAvailable: Boolean = false

    var userConsentAvailableForPersonalisedOffers: Boolean? = null

    var couponsAvailable: Boolean = false

    @set:JvmName("appliedCouponOfferKeyProperty")
    var appliedCouponOfferKey: String? = null

    var removeOfferIfNeeded: Boolean = false

    @get:JvmName("noCostEmiProperty")
    var noCostEmi: List<String>? = null

    @get:JvmName("offerBankListEmiProperty")
    var offerBankListEmi: List<String>? = null

    /** Payment mode name (lowercase) to free-trial amount. */
    var freeTrialAmounts: Map<String, String>? = null

    /** Payment mode names (lowercase) priced live by convenience fee. */
    var pricingEnabledModes: List<String>? = null

    // ---- flags ----

    @get:JvmName("isPaymentOptionSelectedProperty")
    @set:JvmName("setPaymentOptionSelectedProperty")
    var isPaymentOptionSelected: Boolean = false

    var paymentOptionSelected: Boolean
        @JvmName("getPaymentOptionSelectedAlias") get() = isPaymentOptionSelected
        @JvmName("setPaymentOptionSelectedAlias") set(value) {
            isPaymentOptionSelected = value
        }

    @get:JvmName("isQuickPayEnabledProperty")
    var isQuickPayEnabled: Boolean = false

    @get:JvmName("isQuickPayBottomSheetEnabledProperty")
    var isQuickPayBottomSheetEnabled: Boolean = false

    @get:JvmName("isAdsEnabledProperty")
    var isAdsEnabled: Boolean = false

    var isRetryTxn: Boolean = false

    var isEnforced: Boolean = false

    var isNfcEnabled: Boolean = false

    var isDeviceIdApiEnabled: Boolean = false

    var isTimerEnabled: Boolean? = null

    /** Session timeout in seconds. */
    @set:JvmName("timerTimeProperty")
    var timerTime: Int? = null

    var txnCancelled: Boolean = false

    var gvQuickPayApiCount: Int = 0

    // ---- merchant and user ----

    var logo: String? = null

    var merchantDisplayName: String? = null

    var walletIdentifier: String? = null

    var outletId: String? = null

    @get:JvmName("userAccountInfoListProperty")
    var userAccountInfoList: List<UserAccountInfo>? = null

    // ---- explicit accessors called by the library ----

    fun getSelectedOfferInfo(): SelectedOfferInfo? = selectedOfferInfo

    fun getUserSelectedOfferInfo(): OfferInfo? = userSelectedOfferInfo

    fun setUserSelectedOfferInfo(offerInfo: OfferInfo?) {
        userSelectedOfferInfo = offerInfo
    }

    fun setOfferInfo(offerInfo: OfferInfo?) {
        this.offerInfo = offerInfo
    }

    fun isOfferEnabled(): Boolean = isOfferEnabled

    fun isPaymentOptionSelected(): Boolean = isPaymentOptionSelected

    fun setPaymentOptionSelected(selected: Boolean) {
        isPaymentOptionSelected = selected
    }

    fun isQuickPayEnabled(): Boolean = isQuickPayEnabled

    fun isQuickPayBottomSheetEnabled(): Boolean = isQuickPayBottomSheetEnabled

    fun isAdsEnabled(): Boolean = isAdsEnabled

    fun setTimerTime(seconds: Int) {
        timerTime = seconds
    }

    fun setAppliedCouponOfferKey(offerKey: String?) {
        appliedCouponOfferKey = offerKey
    }

    fun getNoCostEmi(): List<String>? = noCostEmi

    fun getOfferBankListEmi(): List<String>? = offerBankListEmi

    fun getUserAccountInfoList(): List<UserAccountInfo>? = userAccountInfoList
}
