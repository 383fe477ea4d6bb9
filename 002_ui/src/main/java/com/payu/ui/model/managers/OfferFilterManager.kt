/*
 * Splits a fetched set of offers into buckets by payment type, and narrows payment modes and
 * options to those the chosen offer applies to. filterOffersForPaymentType fills filteredOfferMap.
 * The handle* methods then pick the bucket for the screen being opened, report it through an
 * OfferFilterListener, and push that bucket's key onto paymentTypeFlowStack, so
 * updateOfferListOnBackPress can restore the previous bucket. The filter*Option and filter*Mode
 * methods work the other way round: they read the offer held in InternalConfig and mostly signal a
 * list with nothing eligible by returning null. filterOffersForPaymentType must run before the
 * handle* lookups, because until then, and after resetOfferFilterData, every bucket lookup yields
 * null.
 */
package com.payu.ui.model.managers

import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentOptionOfferinfo
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import java.util.Stack

/**
 * As an object, all state below is shared by every caller for the life of the process, and it
 * stays until one of the reset or clear methods replaces it.
 */
internal object OfferFilterManager {

    /**
     * Keys are PaymentType names, the composite EMI keys (EMI plus CC or DC, and EMI plus type
     * plus emiCode) and "ALL". A missing key means no offers for that screen. The map is replaced
     * wholesale, never cleared in place.
     */
    private var filteredOfferMap = HashMap<String?, FetchOfferDetails?>()
    /**
     * Holds the bucket keys along the user's navigation path, and the last element is the current
     * screen. java.util.Stack appends on both add and push, so last() returns the same entry as
     * peek().
     */
    internal val paymentTypeFlowStack = Stack<String?>()
    /**
     * Maps a coupon code to its offer. It is emptied only by clearCouponCache, not by
     * resetOfferFilterData.
     */
    private var couponMap = HashMap<String, OfferInfo?>()

    /**
     * Seeds the base entry so the stack never starts empty. resetOfferPaymentTypeFlowStack
     * restores this same state, and updateOfferListOnBackPress never pops below it.
     */
    init {
        paymentTypeFlowStack.add("ALL")
    }

    /**
     * Also true for a null argument, because every safe call then yields null and isNullOrEmpty
     * treats null as empty.
     */
    private fun isNoOfferPresent(fetchOfferDetails: FetchOfferDetails?) =
        fetchOfferDetails?.payuSkuOfferList.isNullOrEmpty() &&
                fetchOfferDetails?.payuOfferArrayList.isNullOrEmpty() &&
                fetchOfferDetails?.payuRewardOfferArrayList.isNullOrEmpty()

    /**
     * Filters the EMI card-type list, whose entries are headed by "Credit Card" or "Debit Card".
     * With no offer chosen it returns the input untouched. Otherwise it keeps CC entries only when
     * the chosen offer has CC EMI offers, and DC entries likewise. Entries that are not EMIOption
     * are dropped. When nothing is kept it returns an empty list, not null.
     */
    private fun filterEMIOption(allBankList: ArrayList<PaymentOption>?): ArrayList<PaymentOption>? {
        val userSelectedOfferInfo = InternalConfig.userSelectedOfferInfo ?: return allBankList
        val validEMIBankList = ArrayList<PaymentOption>()
        allBankList.orEmpty().forEach {
            // Example: a chosen offer with only emiDCOfferList filled fails this test for a CC
            // entry, and that entry also fails the DC test below, so only DC entries survive.
            if (!userSelectedOfferInfo.emiOfferInfo?.emiCCOfferList.isNullOrEmpty() &&
                (it as? EMIOption)?.emiType == EmiType.CC
            ) {
                validEMIBankList.add(it)
            } else if (!userSelectedOfferInfo.emiOfferInfo?.emiDCOfferList.isNullOrEmpty() &&
                (it as? EMIOption)?.emiType == EmiType.DC
            ) {
                validEMIBankList.add(it)
            }
        }
        return validEMIBankList
    }

    /**
     * Keeps EMI bank options whose otherParams "bankCode" equals some offer bank's emiBankCode.
     * Input order is preserved, and the method returns null when nothing matches.
     */
    private fun filterEMIBankOption(
        offerBanks: ArrayList<PaymentOptionOfferinfo>?,
        allBankList: ArrayList<PaymentOption>?
    ): ArrayList<PaymentOption>? {
        // When two offer banks share a code, the later one overwrites the earlier, so size counts
        // distinct codes.
        val offerBankMap = HashMap<String, PaymentOptionOfferinfo>()
        offerBanks.orEmpty()
            .forEach {
                offerBankMap[it.emiBankCode ?: ""] = it
            }
        // matchedCount counts distinct offer codes matched so far. Once it equals the number of distinct
        // offer codes, the scan stops early. Example: with 2 offer codes and options A, B, C where
        // A and B match different codes, the result is returned right after B, and C is never visited.
        val size = offerBankMap.size
        var matchedCount = 0
        val matchedCodes = HashSet<Any>()
        // LinkedHashSet keeps first-seen order and drops an option object that appears twice in
        // the input.
        val validBankList = LinkedHashSet<PaymentOption>()
        allBankList.orEmpty().forEach {
            // every offer bank has been matched already
            if (matchedCount == size && validBankList.isNotEmpty()) return ArrayList(validBankList)
            // An option whose otherParams is not a HashMap, or has no bankCode, is looked up under
            // the empty string.
            val bankCode = (it.otherParams as? HashMap<*, *>)?.get("bankCode") ?: ""
            if (offerBankMap[bankCode] != null) {
                // matchedCodes makes several options sharing one bankCode count once toward
                // matchedCount, although each of them is still added.
                if (matchedCodes.add(bankCode)) matchedCount++
                validBankList.add(it)
            }
        }
        return if (!validBankList.isEmpty()) {
            ArrayList(validBankList)
        } else {
            null
        }
    }

    /**
     * Rebuilds filteredOfferMap from scratch. It walks the three input lists and copies each offer
     * into every bucket whose option list it fills, or into every bucket when
     * isAllPaymentMethodsAvailable is set. Example: an offer that is not all-method, with a
     * non-empty nbOptionOfferInfoList and emiCCOfferList, lands in the NB, EMICC and combined EMI
     * buckets, and in nothing else.
     */
    internal fun filterOffersForPaymentType(
        ignoreRewardsOffer: Boolean = false,
        fetchOfferDetails: FetchOfferDetails?,
    ) {
        // A fresh map drops buckets from an earlier call. The flow stack is not reset here, so
        // keys already on it may now resolve to null.
        filteredOfferMap = HashMap()
        // Eight working buckets, each starting with three empty lists. EMI has three of them: CC
        // only, DC only, and combined.
        val nbOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val cardOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val emiCCOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val emiDCOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val emiOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val walletOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val bnplOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
        val upiOfferList =
            FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())

        // The SKU list accepts every offer type, except REWARD when ignoreRewardsOffer is set.
        fetchOfferDetails?.payuSkuOfferList?.forEach {
            if (ignoreRewardsOffer && it.offerType == "REWARD")
                return@forEach
            if (it.isAllPaymentMethodsAvailable.or(!it.nbOptionOfferInfoList.isNullOrEmpty())) {
                nbOfferList.payuSkuOfferList.add(it)
            }
            if (it.isAllPaymentMethodsAvailable.or(!it.walletOptionOfferInfoList.isNullOrEmpty())) {
                walletOfferList.payuSkuOfferList.add(it)
            }
            if (it.isAllPaymentMethodsAvailable.or(!it.bnplOptionOfferInfoList.isNullOrEmpty())) {
                bnplOfferList.payuSkuOfferList.add(it)
            }
            val bankOfferInfoCards = it.cardsOfferInfo?.bankOfferInfoCards
            val networkOfferInfoCards = it.cardsOfferInfo?.networkOfferInfoCards
            // The card bucket takes an offer naming any bank or network, for either CC or DC
            // cards.
            if (it.isAllPaymentMethodsAvailable.or(!bankOfferInfoCards?.banksListForCCCards.isNullOrEmpty())
                    .or(!bankOfferInfoCards?.banksListForDCCards.isNullOrEmpty())
                    .or(!networkOfferInfoCards?.networkListForCCCards.isNullOrEmpty())
                    .or(!networkOfferInfoCards?.networkListForDCCards.isNullOrEmpty())
            ) {
                cardOfferList.payuSkuOfferList.add(it)
            }
            if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())) {
                emiCCOfferList.payuSkuOfferList.add(it)
            }
            if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())) {
                emiDCOfferList.payuSkuOfferList.add(it)
            }
            // The combined EMI condition is the union of the CC and DC conditions, so every offer
            // in either sub-bucket is also here.
            if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())
                    .or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())
            ) {
                emiOfferList.payuSkuOfferList.add(it)
            }
            if (it.isAllPaymentMethodsAvailable.or(!it.upiOptionOfferInfoList.isNullOrEmpty())) {
                upiOfferList.payuSkuOfferList.add(it)
            }
        }
        // From the instant list only offerType INSTANT is taken, and others are skipped.
        // ignoreRewardsOffer is not consulted for this list.
        fetchOfferDetails?.payuOfferArrayList?.forEach {
            if (it.offerType == "INSTANT") {
                if (it.isAllPaymentMethodsAvailable.or(!it.nbOptionOfferInfoList.isNullOrEmpty())) {
                    nbOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.walletOptionOfferInfoList.isNullOrEmpty())) {
                    walletOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.bnplOptionOfferInfoList.isNullOrEmpty())) {
                    bnplOfferList.payuOfferArrayList.add(it)
                }
                val bankOfferInfoCards = it.cardsOfferInfo?.bankOfferInfoCards
                val networkOfferInfoCards = it.cardsOfferInfo?.networkOfferInfoCards
                if (it.isAllPaymentMethodsAvailable.or(!bankOfferInfoCards?.banksListForCCCards.isNullOrEmpty())
                        .or(!bankOfferInfoCards?.banksListForDCCards.isNullOrEmpty())
                        .or(!networkOfferInfoCards?.networkListForCCCards.isNullOrEmpty())
                        .or(!networkOfferInfoCards?.networkListForDCCards.isNullOrEmpty())
                ) {
                    cardOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())) {
                    emiCCOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())) {
                    emiDCOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())
                        .or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())
                ) {
                    emiOfferList.payuOfferArrayList.add(it)
                }
                if (it.isAllPaymentMethodsAvailable.or(!it.upiOptionOfferInfoList.isNullOrEmpty())) {
                    upiOfferList.payuOfferArrayList.add(it)
                }
            }
        }
        // From the reward list only CASHBACK and REWARD are taken, and REWARD is dropped first
        // when ignoreRewardsOffer is set.
        fetchOfferDetails?.payuRewardOfferArrayList?.forEach {
            if (ignoreRewardsOffer && it.offerType == "REWARD")
                return@forEach
            if (it.offerType == "CASHBACK" || it.offerType == "REWARD") {
                if (it.isAllPaymentMethodsAvailable.or(!it.nbOptionOfferInfoList.isNullOrEmpty())) {
                    nbOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.walletOptionOfferInfoList.isNullOrEmpty())) {
                    walletOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.bnplOptionOfferInfoList.isNullOrEmpty())) {
                    bnplOfferList.payuRewardOfferArrayList.add(it)
                }

                val bankOfferInfoCards = it.cardsOfferInfo?.bankOfferInfoCards
                val networkOfferInfoCards = it.cardsOfferInfo?.networkOfferInfoCards
                if (it.isAllPaymentMethodsAvailable
                        .or(!bankOfferInfoCards?.banksListForCCCards.isNullOrEmpty())
                        .or(!bankOfferInfoCards?.banksListForDCCards.isNullOrEmpty())
                        .or(!networkOfferInfoCards?.networkListForCCCards.isNullOrEmpty())
                        .or(!networkOfferInfoCards?.networkListForDCCards.isNullOrEmpty())
                ) {
                    cardOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())) {
                    emiCCOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())) {
                    emiDCOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())
                        .or(!it.emiOfferInfo?.emiDCOfferList.isNullOrEmpty())
                ) {
                    emiOfferList.payuRewardOfferArrayList.add(it)
                }

                if (it.isAllPaymentMethodsAvailable.or(!it.upiOptionOfferInfoList.isNullOrEmpty())) {
                    upiOfferList.payuRewardOfferArrayList.add(it)
                }
            }
        }
        // A bucket is stored only when at least one of its lists is non-empty, so looking up a
        // type without offers yields null rather than empty details.
        if (!isNoOfferPresent(nbOfferList)) {
            filteredOfferMap[PaymentType.NB.name] = nbOfferList
        }
        if (!isNoOfferPresent(cardOfferList)) {
            filteredOfferMap[PaymentType.CARD.name] = cardOfferList
        }
        if (!isNoOfferPresent(bnplOfferList)) {
            filteredOfferMap[PaymentType.BNPL.name] = bnplOfferList
        }
        if (!isNoOfferPresent(walletOfferList)) {
            filteredOfferMap[PaymentType.WALLET.name] = walletOfferList
        }
        // The sub-keys sit inside this check because each sub-bucket is a subset of the combined
        // one. Example key: "EMI" + "CC" gives "EMICC", which the EMI lookups in the handle*
        // methods read back.
        if (!isNoOfferPresent(emiOfferList)) {
            filteredOfferMap[PaymentType.EMI.name] = emiOfferList
            if (!isNoOfferPresent(emiDCOfferList)) {
                filteredOfferMap[PaymentType.EMI.name + EmiType.DC.name] = emiDCOfferList
            }
            if (!isNoOfferPresent(emiCCOfferList)) {
                filteredOfferMap[PaymentType.EMI.name + EmiType.CC.name] = emiCCOfferList
            }
        }
        if (!isNoOfferPresent(upiOfferList)) {
            filteredOfferMap[PaymentType.UPI.name] = upiOfferList
            // The same object is stored under both UPI keys, so a change made through one key is
            // visible through the other.
            filteredOfferMap[PaymentType.UPI_INTENT.name] = upiOfferList
        }
        // The emptiness check runs on the unfiltered input. "ALL" holds the input itself, unless
        // ignoreRewardsOffer is set. In that case it holds a new FetchOfferDetails whose reward
        // list is a fresh copy without REWARD offers; the SKU list is not filtered.
        if (!isNoOfferPresent(fetchOfferDetails)) {
            filteredOfferMap["ALL"] = fetchOfferDetails?.let {
                if (ignoreRewardsOffer) {
                    FetchOfferDetails(
                        it.payuOfferArrayList,
                        it.payuSkuOfferList,
                        ArrayList<OfferInfo>().apply {
                            addAll(it.payuRewardOfferArrayList.filter { offer -> offer.offerType != "REWARD" })
                        })
                } else {
                    it
                }
            }
        }
    }

    /**
     * Runs when a payment type screen opens. It reports that type's bucket to the listener and
     * pushes the key. Reporting is skipped while InternalConfig.selectedOfferInfo is set, but the
     * key is pushed regardless, so back navigation stays aligned with the screens.
     */
    fun handleOfferListForSelectedPaymentMode(
        list: java.util.ArrayList<com.payu.base.models.PaymentOption>? = null,
        paymentType: PaymentType?,
        listener: OfferFilterListener
    ) {
        // An EMI list headed by a "Credit Card" or "Debit Card" entry is the card-type choice and
        // uses the plain "EMI" key. Any other EMI list keys on its first element's emiType; for
        // example, a first EMIOption with emiType CC gives "EMICC". first() throws on an empty
        // list, so callers pass null or a non-empty list.
        if (paymentType == PaymentType.EMI && (list?.first()?.bankName != "Credit Card" && list?.first()?.bankName != "Debit Card")) {
            if (InternalConfig.selectedOfferInfo == null)
                listener.offerDetails(filteredOfferMap[paymentType.name + ((list?.first() as? EMIOption)?.emiType?.name)])
            paymentTypeFlowStack.add(paymentType.name + ((list?.first() as? EMIOption)?.emiType?.name))
        } else {
            if (InternalConfig.selectedOfferInfo == null)
                // For non-EMI types the key is just the enum name, matching the keys written by
                // filterOffersForPaymentType.
                listener.offerDetails(filteredOfferMap[paymentType?.name])
            paymentTypeFlowStack.add(paymentType?.name)
        }
    }

    /**
     * Runs for one EMI bank's tenure list. It narrows the EMICC or EMIDC bucket to offers that are
     * all-method or that list this bank's emiCode in the matching EMI offer list. The result is
     * cached under a per-bank key and that key is pushed. For a card-type list it does nothing at
     * all: no report and no push.
     */
    internal fun handleOfferListForEMITenures(
        list: java.util.ArrayList<com.payu.base.models.PaymentOption>?,
        listner: OfferFilterListener
    ) {
        if (list?.first()?.bankName != "Credit Card" && list?.first()?.bankName != "Debit Card") {
            // If the first element is not an EMIOption or has no emiType, orEmpty makes the key
            // plain "EMI", the combined bucket.
            val emiOffers = filteredOfferMap[PaymentType.EMI.name + ((list?.first() as? EMIOption)?.emiType?.name).orEmpty()]
            val offerInfo = FetchOfferDetails(ArrayList(), ArrayList(), ArrayList())
            // The same rule is applied to each of the three lists. A non-all-method offer is added
            // once, when its first EMI entry with emiBankCode equal to the option's "emiCode" is
            // found, and break prevents a second add.
            emiOffers?.payuSkuOfferList.orEmpty().forEach { payOffer ->
                if (payOffer.isAllPaymentMethodsAvailable)
                    offerInfo.payuSkuOfferList.add(payOffer)
                else {
                    // If the first element has neither CC nor DC emiType, every non-all-method
                    // offer is dropped.
                    if ((list?.first() as? EMIOption)?.emiType == EmiType.CC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiCCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuSkuOfferList.add(payOffer)
                                break
                            }
                        }
                    } else if ((list?.first() as? EMIOption)?.emiType == EmiType.DC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiDCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuSkuOfferList.add(payOffer)
                                break
                            }
                        }
                    }
                }
            }
            emiOffers?.payuOfferArrayList.orEmpty().forEach { payOffer ->
                if (payOffer.isAllPaymentMethodsAvailable)
                    offerInfo.payuOfferArrayList.add(payOffer)
                else {
                    if ((list?.first() as? EMIOption)?.emiType == EmiType.CC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiCCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuOfferArrayList.add(payOffer)
                                break
                            }
                        }
                    } else if ((list?.first() as? EMIOption)?.emiType == EmiType.DC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiDCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuOfferArrayList.add(payOffer)
                                break
                            }
                        }
                    }
                }
            }
            emiOffers?.payuRewardOfferArrayList.orEmpty().forEach { payOffer ->
                if (payOffer.isAllPaymentMethodsAvailable)
                    offerInfo.payuRewardOfferArrayList.add(payOffer)
                else {
                    if ((list?.first() as? EMIOption)?.emiType == EmiType.CC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiCCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuRewardOfferArrayList.add(payOffer)
                                break
                            }
                        }
                    } else if ((list?.first() as? EMIOption)?.emiType == EmiType.DC) {
                        for (emiOffer in payOffer.emiOfferInfo?.emiDCOfferList.orEmpty()) {
                            if (emiOffer.emiBankCode == ((list.first()?.otherParams as? HashMap<*, *>)?.get(
                                    "emiCode"
                                ) ?: "")
                            ) {
                                offerInfo.payuRewardOfferArrayList.add(payOffer)
                                break
                            }
                        }
                    }
                }
            }
            // When nothing survives, null is reported instead of empty details, so the listener
            // gets the same "no offers" signal as for a missing bucket.
            if (InternalConfig.selectedOfferInfo == null) {
                if (!isNoOfferPresent(offerInfo)) {
                    listner.offerDetails(offerInfo)
                } else {
                    listner.offerDetails(null)
                }
            }
            // list!! and the hard cast require a non-null list whose first element is an
            // EMIOption. The key is "EMI" + emiType name + emiCode, for example "EMICC" followed
            // by the emiCode value. It is stored even when empty, so back navigation finds it.
            filteredOfferMap[PaymentType.EMI.name + ((list!!.first() as EMIOption).emiType?.name) + (list.first().otherParams as? HashMap<*, *>)?.get(
                "emiCode"
            )] = offerInfo

            // Pushed even when reporting was suppressed above, mirroring
            // handleOfferListForSelectedPaymentMode.
            paymentTypeFlowStack.add(
                PaymentType.EMI.name + ((list.first() as EMIOption).emiType?.name) + (list.first().otherParams as? HashMap<*, *>)?.get(
                    "emiCode"
                )
            )
        }
    }

    /**
     * Pops the current key unless only the base entry remains, then reports the bucket of the new
     * top. The listener is always told to hide the change-offer view with auto-apply, even when
     * nothing was popped.
     */
    internal fun updateOfferListOnBackPress(
        listner: OfferFilterListener
    ) {
        if (paymentTypeFlowStack.count() > 1) {
            paymentTypeFlowStack.pop()
            if (InternalConfig.selectedOfferInfo == null)
                // If the new top's bucket was never stored, for example a type without offers,
                // null is reported.
                listner.offerDetails(filteredOfferMap[paymentTypeFlowStack.last()])
        }
        listner.showChangeOfferView(
            shouldShowChangeOffer = false,
            isAutoApply = true
        )
    }

    /**
     * Returns null both for a key with no bucket and for a bucket whose three lists are all empty,
     * such as an empty per-bank tenure bucket.
     */
    internal fun getCurrentOfferList(): FetchOfferDetails? {
        val fetchOfferDetails = filteredOfferMap[paymentTypeFlowStack.last()]
        return if (fetchOfferDetails?.payuOfferArrayList.isNullOrEmpty().and(
                fetchOfferDetails?.payuSkuOfferList.isNullOrEmpty()
            ).and(fetchOfferDetails?.payuRewardOfferArrayList.isNullOrEmpty())
        ) null else fetchOfferDetails
    }

    /**
     * The prefix ! applies to the whole chained and-expression, because postfix calls bind
     * tighter, so the result is true when any list is non-empty.
     */
    internal fun isAtleastOneOfferPresentForTheCurrentPaymentType(): Boolean {
        val fetchOfferDetails = getCurrentOfferList()
        return !fetchOfferDetails?.payuOfferArrayList.isNullOrEmpty()
            .and(fetchOfferDetails?.payuSkuOfferList.isNullOrEmpty())
            .and(fetchOfferDetails?.payuRewardOfferArrayList.isNullOrEmpty())
    }

    /**
     * Returns the stack to the state the init block creates.
     */
    internal fun resetOfferPaymentTypeFlowStack() {
        paymentTypeFlowStack.removeAllElements()
        paymentTypeFlowStack.add("ALL")
    }

    /**
     * Leaves couponMap untouched; clearCouponCache handles that.
     */
    internal fun resetOfferFilterData() {
        resetOfferPaymentTypeFlowStack()
        filteredOfferMap = HashMap()
    }

    /**
     * Narrows a mode's option list to the options the chosen offer covers. With no chosen offer,
     * or an all-method one, the input comes back as is, so a null input returns null. Other paths
     * return null when nothing is eligible, except filterEMIOption, which returns an empty list.
     */
    internal fun filterPaymentOption(
        paymentType: PaymentType?,
        allBankList: java.util.ArrayList<com.payu.base.models.PaymentOption>?
    ): java.util.ArrayList<com.payu.base.models.PaymentOption>? {
        val userSelectedOfferInfo = InternalConfig.userSelectedOfferInfo ?: return allBankList
        if (userSelectedOfferInfo.isAllPaymentMethodsAvailable) {
            return allBankList
        }
        return when (paymentType) {
            PaymentType.L1_OPTION -> {
                // For L1_OPTION the first element's paymentType chooses between the UPI and wallet
                // offer lists. first() throws on an empty list.
                if (allBankList?.first()?.paymentType == PaymentType.UPI || allBankList?.first()?.paymentType == PaymentType.UPI_INTENT)
                    filterPaymentOption(userSelectedOfferInfo.upiOptionOfferInfoList, allBankList)
                else
                    filterPaymentOption(userSelectedOfferInfo.walletOptionOfferInfoList, allBankList)
            }
            PaymentType.CLOSED_LOOP_WALLET -> {
                filterPaymentOption(userSelectedOfferInfo.clwOptionOfferInfoList, allBankList)
            }
            PaymentType.NB -> {
                filterPaymentOption(userSelectedOfferInfo.nbOptionOfferInfoList, allBankList)
            }
            PaymentType.BNPL -> {
                filterPaymentOption(userSelectedOfferInfo.bnplOptionOfferInfoList, allBankList)
            }
            PaymentType.WALLET -> {
                filterPaymentOption(userSelectedOfferInfo.walletOptionOfferInfoList, allBankList)
            }
            PaymentType.UPI, PaymentType.UPI_INTENT -> {
                filterPaymentOption(userSelectedOfferInfo.upiOptionOfferInfoList, allBankList)
            }
            PaymentType.EMI -> {
                // Card-type lists go through filterEMIOption. Bank lists are matched by
                // emiBankCode against the CC or DC offer list, chosen by the first element's
                // emiType.
                if (allBankList?.first()?.bankName == "Credit Card" || allBankList?.first()?.bankName == "Debit Card")
                    filterEMIOption(allBankList)
                else {
                    return if ((allBankList?.first() as? EMIOption)?.emiType == EmiType.CC) {
                        filterEMIBankOption(userSelectedOfferInfo.emiOfferInfo?.emiCCOfferList, allBankList)
                    } else if ((allBankList?.first() as? EMIOption)?.emiType == EmiType.DC) {
                        filterEMIBankOption(userSelectedOfferInfo.emiOfferInfo?.emiDCOfferList, allBankList)
                    } else {
                        allBankList
                    }
                }
            }
            else -> {
                // Types without a branch, CARD included, give null, which filterRecommendedMode
                // and filterSavedPaymentMode read as an ineligible mode.
                null
            }
        }
    }

    /**
     * Keeps options whose bank code, or UPI app name, appears among the offer banks' paymentCode
     * values. It returns the new list, or null when nothing is kept.
     */
    internal fun filterPaymentOption(
        offerBanks: ArrayList<PaymentOptionOfferinfo>?,
        allBankList: java.util.ArrayList<com.payu.base.models.PaymentOption>?
    ): java.util.ArrayList<com.payu.base.models.PaymentOption>? {
        // Keyed by paymentCode, which may be null; a later duplicate code overwrites the earlier
        // one.
        val offerBankMap = HashMap<String?, PaymentOptionOfferinfo>()
        offerBanks.orEmpty().forEach {
            val key = it.paymentCode
            offerBankMap[key] = it
        }
        val validBankList = ArrayList<PaymentOption>()
        allBankList.orEmpty().forEach {
            // Intent entries are tried in order, and the when takes only the first true branch. A
            // generic "UPI" offer covers every intent entry. Otherwise, an entry with nested
            // options is kept if any nested appName is a key. Only an entry without nested options
            // falls to its own appName. So a nested entry with no matching app is dropped without
            // its own appName being checked.
            if ((it.otherParams as? HashMap<*, *>)?.get("bankCode") == "INTENT") {
                when {
                    offerBankMap["UPI"]?.paymentCode == "UPI" -> {
                        validBankList.add(it)
                    }
                    !(it as? UPIOption)?.optionList.isNullOrEmpty() -> {
                        if ((it as? UPIOption)?.optionList?.any { innerIntent ->
                                offerBankMap[(innerIntent as? UPIOption)?.appName] != null
                            } == true) {
                            validBankList.add(it)
                        }
                    }
                    offerBankMap[(it as? UPIOption)?.appName.orEmpty()] != null -> {
                        validBankList.add(it)
                    }
                }
            } else if (it.category == "VPAEligibility") {
                validBankList.add(it)
            } else if (offerBankMap[(it.otherParams as? HashMap<*, *>)?.get("bankCode")] != null) {
                validBankList.add(it)
            }
        }
        return if (!validBankList.isEmpty()) {
            validBankList
        } else {
            null
        }
    }

    /**
     * Keeps modes that have a non-null type and whose options pass filterPaymentOption. Example:
     * with no offer chosen, filterPaymentOption returns optionDetail as is, so a mode survives
     * only when its optionDetail is non-null.
     */
    internal fun filterRecommendedMode(modeList: ArrayList<PaymentMode>?): ArrayList<PaymentMode> {
        val finalModeList = ArrayList<PaymentMode>()
        modeList.orEmpty().forEach {
            it.type?.let { type ->
                if (filterPaymentOption(type, it.optionDetail) != null)
                    finalModeList
                        .add(it)
            }
        }
        return finalModeList
    }

    /**
     * Unlike filterRecommendedMode, a null type is passed on. With a non-all-method offer chosen
     * it reaches the else branch, and the mode is dropped.
     */
    internal fun filterSavedPaymentMode(modeList: ArrayList<PaymentMode>?): ArrayList<PaymentMode> {
        val finalModeList = ArrayList<PaymentMode>()
        modeList.orEmpty().forEach {
            if (filterPaymentOption(it.type, it.optionDetail) != null)
                finalModeList
                    .add(it)
        }
        return finalModeList
    }

    /**
     * Picks the modes an offer applies to, and returns an empty list for a null modeList. With an
     * all-method offer it keeps every mode except NEFTRTGS and OPEN_LOOP_WALLET. Otherwise each
     * type is checked against this offer's own lists, and types without a branch are dropped.
     */
    internal fun filterPaymentMode(
        offer: OfferInfo,
        modeList: ArrayList<PaymentMode>?
    ): ArrayList<PaymentMode> {
        val availableModes = ArrayList<PaymentMode>()
        if (offer.isAllPaymentMethodsAvailable) {
            // offerValid is set on the caller's own PaymentMode objects, so the change outlives
            // this call; the returned list is new.
            modeList?.forEach {
                if (!(it.type == PaymentType.NEFTRTGS || it.type == PaymentType.OPEN_LOOP_WALLET))
                    it.offerValid = true
            }
            return modeList?.filter { !(it.type == PaymentType.NEFTRTGS || it.type == PaymentType.OPEN_LOOP_WALLET) }
                ?.toCollection(ArrayList()) ?: ArrayList()
        } else {
            modeList.orEmpty().forEach {
                when (it.type) {
                    PaymentType.L1_OPTION -> {
                        // This branch alone sets offerValid. It also judges by
                        // InternalConfig.userSelectedOfferInfo through filterPaymentOption, not by
                        // the offer parameter.
                        if (filterPaymentOption(it.type, it.optionDetail) != null) {
                            it.offerValid = true
                            availableModes.add(it)
                        }
                    }
                    PaymentType.NB -> {
                        if (!offer.nbOptionOfferInfoList.isNullOrEmpty()) {
                            availableModes.add(it)
                        }
                    }
                    PaymentType.BNPL -> {
                        if (!offer.bnplOptionOfferInfoList.isNullOrEmpty()) {
                            availableModes.add(it)
                        }
                    }
                    PaymentType.WALLET -> {
                        if (!offer.walletOptionOfferInfoList.isNullOrEmpty()) {
                            availableModes.add(it)
                        }
                    }
                    PaymentType.UPI, PaymentType.UPI_INTENT -> {
                        if (!offer.upiOptionOfferInfoList.isNullOrEmpty())
                            availableModes.add(it)
                    }
                    PaymentType.EMI -> {
                        // EMI qualifies when the offer has either CC or DC EMI offers.
                        if (!offer.emiOfferInfo?.emiDCOfferList.isNullOrEmpty() || !offer.emiOfferInfo?.emiCCOfferList.isNullOrEmpty())
                            availableModes.add(it)
                    }
                    PaymentType.CARD -> {
                        val bankOfferInfoCards = offer.cardsOfferInfo?.bankOfferInfoCards
                        val networkOfferInfoCards = offer.cardsOfferInfo?.networkOfferInfoCards
                        // A card mode qualifies when the offer names any bank or network for CC or
                        // DC cards.
                        if ((!bankOfferInfoCards?.banksListForCCCards.isNullOrEmpty())
                            .or(!bankOfferInfoCards?.banksListForDCCards.isNullOrEmpty())
                            .or(!networkOfferInfoCards?.networkListForCCCards.isNullOrEmpty())
                            .or(!networkOfferInfoCards?.networkListForDCCards.isNullOrEmpty())
                        ) {
                            availableModes.add(it)
                        }
                    }
                    else -> {

                    }
                }
            }
        }
        return availableModes
    }

    /**
     * Returns the live stack, so callers' pushes and pops change the state every method here
     * reads.
     */
    internal fun getPaymentStack(): Stack<String?> = paymentTypeFlowStack

    /**
     * Narrows EMI tenure options only when a user offer is chosen, selectedOfferInfo is present
     * and not auto-applied; in every other case the list is returned untouched. Matching goes
     * through the paymentCode-keyed filterPaymentOption, which compares bankCode with paymentCode,
     * not with emiBankCode as filterEMIBankOption does.
     */
    internal fun handleEMITenureOnOfferSelection(list: ArrayList<PaymentOption>?): ArrayList<PaymentOption>? {
        val userOffer = InternalConfig.userSelectedOfferInfo
        val selectedOfferInfo = InternalConfig.selectedOfferInfo
        return if (userOffer != null &&
            selectedOfferInfo != null &&
            !(selectedOfferInfo.isAutoApply)
        ) {
            if (userOffer.isAllPaymentMethodsAvailable) {
                list
            } else {
                // The hard cast requires a non-null list whose first element is an EMIOption;
                // otherwise it throws.
                return if ((list?.first() as EMIOption).emiType == EmiType.CC) {
                    filterPaymentOption(userOffer.emiOfferInfo?.emiCCOfferList, list)
                } else if ((list.first() as? EMIOption)?.emiType == EmiType.DC) {
                    filterPaymentOption(userOffer.emiOfferInfo?.emiDCOfferList, list)
                } else {
                    list
                }
            }
        } else {
            list
        }
    }

    /**
     * Replaces the current stack entry rather than adding to it: the pop removes it, then one of
     * the two calls pushes the new key. Switched on, the per-bank tenure key is pushed, but a
     * card-type list pushes nothing, so the stack ends one shorter. Switched off, the CARD bucket
     * is shown. pop throws EmptyStackException on an empty stack.
     */
    internal fun handlePayUsingEMI(
        isOn: Boolean,
        list: java.util.ArrayList<PaymentOption>?,
        listener: OfferFilterListener
    ) {
        getPaymentStack().pop()
        if (isOn)
            handleOfferListForEMITenures(list, listener)
        else {
            handleOfferListForSelectedPaymentMode(list, PaymentType.CARD, listener)
        }
    }

    /**
     * Checks the cache first, then the instant, reward and SKU lists in that order, matching
     * offerKey; the first hit wins. A hit found in the lists is not stored here, and a cached null
     * acts like a miss.
     */
    internal fun findCouponInCache(couponCode: String, fetchOfferDetails: FetchOfferDetails?): OfferInfo? {
        var couponDetails = couponMap[couponCode]
        if (couponDetails == null) {
            couponDetails = fetchOfferDetails?.payuOfferArrayList?.find { it.offerKey == couponCode }
        }

        if (couponDetails == null) {
            couponDetails = fetchOfferDetails?.payuRewardOfferArrayList?.find { it.offerKey == couponCode }
        }

        if (couponDetails == null) {
            couponDetails = fetchOfferDetails?.payuSkuOfferList?.find { it.offerKey == couponCode }
        }
        return couponDetails
    }

    internal fun addCouponToCache(couponCode: String, offer: OfferInfo?) {
        // The value may be null, and findCouponInCache then falls through to the lists.
        couponMap[couponCode] = offer
    }

    fun clearCouponCache() {
        // Replacing the map is the only way coupon entries are removed.
        couponMap = HashMap()
    }
}
