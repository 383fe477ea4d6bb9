/*
 * Drives the payment-options list screen, and init picks one of two modes. When "offersList" holds
 * a non-empty list, the offers are published under an offers header with the EMI and card sections
 * shown. Otherwise, the MCP payment state shows every entry from "allBanksList" as currencies. Any
 * other state calls loadOptions, which sets the header and list for the given PaymentType.
 * onSearchTextChanged publishes search text only for queries longer than two characters.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.PaymentUtils

internal class PaymentOptionsViewModel(private val app: Application,
                                       mParam: Map<String, Any>) : AndroidViewModel(app), IPaymentOptionsViewModel {

    @JvmField
    val title = MutableLiveData<String?>()
    @JvmField
    val isLoading = MutableLiveData<Boolean>()
    @JvmField
    val isAllBanksVisible = MutableLiveData<Boolean>()
    @JvmField
    val isErrorVisible = MutableLiveData<Boolean>()
    @JvmField
    val isCurrencyVisible = MutableLiveData<Boolean>()
    @JvmField
    val isSearchVisible = MutableLiveData<Boolean>()
    @JvmField
    val isSearchEnabled = MutableLiveData<Boolean>()
    @JvmField
    val errorCode = MutableLiveData<Int>()
    @JvmField
    val isNetworkAvailable = MutableLiveData<Boolean>()
    @JvmField
    val isEmiVisible = MutableLiveData<Boolean>()
    @JvmField
    val isCardVisible = MutableLiveData<Boolean>()
    @JvmField
    val isRetryVisible = MutableLiveData<Boolean>()
    @JvmField
    val searchText = MutableLiveData<String?>()
    @JvmField
    val headerText = MutableLiveData<String?>()
    @JvmField
    val isUpiVisible = MutableLiveData<Boolean?>()
    @JvmField
    val isUpiLoaded = MutableLiveData<Boolean?>()
    @JvmField
    val paymentOptionsLive = MutableLiveData<ArrayList<PaymentOption>?>()
    @JvmField
    val offersLive = MutableLiveData<ArrayList<PayUOfferDetails>?>()
    var paymentOptions: ArrayList<PaymentOption>? = null
    private var offers: ArrayList<PayUOfferDetails>? = null
    private var isSearchTooShort = false
    private var paymentState: PaymentState? = null
    private var paymentType: PaymentType? = null

    init {
        // The safe cast yields null when the key is absent or holds another type, and that selects
        // the options mode.
        offers = mParam["offersList"] as? ArrayList<PayUOfferDetails>
        if (offers == null || offers!!.isEmpty()) {
            paymentState = mParam["paymentState"] as? PaymentState
            // In options mode, "paymentType" and "allBanksList" are required, because these casts
            // to non-null types throw when a key is missing.
            paymentType = mParam["paymentType"] as PaymentType
            paymentOptions = mParam["allBanksList"] as ArrayList<PaymentOption>
            if (paymentState != null && paymentState == PaymentState.MCP) {
                showAllBanks()
            } else {
                loadOptions(paymentType!!)
            }
        } else {
            headerText.value = app.getString(R.string.payu_available_offers)
            offersLive.value = offers
            isEmiVisible.value = true
            isCardVisible.value = true
        }
    }

    /**
     * This is used for the MCP state: the full list is published under a currencies header, with
     * the all-banks view shown and the card section hidden.
     */
    override fun showAllBanks() {
        isEmiVisible.value = true
        isAllBanksVisible.value = true
        isCardVisible.value = false
        isCurrencyVisible.value = true

        paymentOptionsLive.value = paymentOptions

        headerText.value = app.getString(R.string.payu_available_currencies)
    }


    fun loadOptions(type: PaymentType) {
        isEmiVisible.value = false
        isCardVisible.value = false
        // This header is the default. For EMI, the branch below may replace it.
        headerText.value = when (type) {
            PaymentType.WALLET -> app.getString(R.string.payu_all_wallets)
            PaymentType.UPI -> app.getString(R.string.payu_upi_apps)
            else -> app.getString(R.string.payu_all_banks)
        }
        when (type) {
            PaymentType.UPI -> {
                // isUpiLoaded is true only when the list contains a UPI option. The published list
                // is whatever findUpiOptionList returns.
                isUpiLoaded.value = PaymentUtils.containsPaymentType(paymentOptions!!, PaymentType.UPI)
                paymentOptionsLive.value = PaymentUtils.findUpiOptionList(paymentOptions!!)
            }
            PaymentType.EMI -> {
                val optionList = ArrayList<PaymentOption>()
                // distinctBy keeps the first entry for each bankName, so [A, A, B] becomes [A, B].
                optionList.addAll(paymentOptions!!.distinctBy { it.bankName })


                paymentOptionsLive.value = optionList
                // A first entry named "Credit Card", "Debit Card" or "Cardless EMI" marks a
                // category-level list. In that case, the EMI options header and the EMI section
                // are shown.
                if (optionList.isNotEmpty() && (optionList[0].bankName == "Credit Card" || optionList[0].bankName == "Debit Card" || optionList[0].bankName == "Cardless EMI")) {
                    headerText.value = app.getString(R.string.payu_emi_options)
                    isEmiVisible.value = true
                } else {
                    // The first entry must be an EMIOption or absent, because any other
                    // PaymentOption makes this cast throw. A non-cardless type keeps the all-banks
                    // header.
                    val emiOption = optionList.firstOrNull() as EMIOption?
                    if (emiOption?.emiType == EmiType.CARD_LESS) {
                        headerText.value = app.getString(R.string.payu_cardless_emi_options)
                    }
                    isEmiVisible.value = false
                }
            }
            else -> {
                // Types other than UPI and EMI publish the full list unchanged.
                paymentOptionsLive.value = paymentOptions
            }
        }
    }

    override fun showErrorState() {
        isErrorVisible.value = true
        errorCode.value = -2
        // isLoading is set to true here, together with the error and retry flags.
        isLoading.value = true
        isRetryVisible.value = true
    }

    /**
     * Short queries publish an empty string only once until a long query clears the flag. For
     * example, "a" publishes "", "ab" publishes nothing, "abc" publishes "abc", and "ab" then
     * publishes "" again.
     */
    override fun onSearchTextChanged(newText: String?) {
        isSearchVisible.value = newText != null && newText.isNotEmpty()
        if (newText != null && newText.length > 2) {
            isSearchTooShort = false
            searchText.value = newText

        } else if (!isSearchTooShort) {
            isSearchTooShort = true
            searchText.value = ""
        }
    }

}
