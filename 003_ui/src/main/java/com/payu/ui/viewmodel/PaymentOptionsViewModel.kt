/*
 * Backs a screen that lists either offers or the banks, wallets or UPI apps of one payment type.
 * Which of the two it shows is fixed once at construction, from the parameter map. In bank mode,
 * title and bankList come from paymentType and allBanksList; in offer mode, the offers are
 * published and marked as loaded and visible. Search text feeds filterText. getAllBanksByType only
 * works in bank mode, because allBanks stays null otherwise.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.CardUtils

class PaymentOptionsViewModel(
    private val application: Application,
    mParam: Map<String, Any>
) : AndroidViewModel(application) {
    var paymentType: PaymentType? = null
    var allBanks: ArrayList<PaymentOption>? = null
    val titleText: MutableLiveData<String> = MutableLiveData()
    val progressVisibility: MutableLiveData<Boolean> = MutableLiveData()
    val loadingWalletNet: MutableLiveData<Boolean> = MutableLiveData()
    val membersFilter: MutableLiveData<Boolean> = MutableLiveData()
    val textInput: MutableLiveData<Boolean> = MutableLiveData()
    val shouldClearSelectedTab: MutableLiveData<Boolean> = MutableLiveData()
    val tabChanged: MutableLiveData<Boolean> = MutableLiveData()
    val selectedTabPosition: MutableLiveData<Int> = MutableLiveData()
    val offerError: MutableLiveData<Boolean> = MutableLiveData()
    val offerLoaded: MutableLiveData<Boolean> = MutableLiveData()
    val allOffersVisible: MutableLiveData<Boolean> = MutableLiveData()
    var textCleared: Boolean = false
    val resetMembersListOffers: MutableLiveData<Boolean> = MutableLiveData()
    val filterText: MutableLiveData<String> = MutableLiveData()
    val bankList: MutableLiveData<ArrayList<PaymentOption>?> = MutableLiveData()
    val title: MutableLiveData<String> = MutableLiveData()
    val offers: MutableLiveData<ArrayList<PayUOfferDetails>?> = MutableLiveData()
    val upiCollect: MutableLiveData<Boolean> = MutableLiveData()

    var offersList: ArrayList<PayUOfferDetails>? = null


    init {
        // A missing or wrongly typed entry becomes null and leads into bank mode.
        offersList = mParam["offersList"] as? ArrayList<PayUOfferDetails>
        // Without offers the screen lists the banks of the given payment type
        if (offersList == null || offersList?.isEmpty() == true) {
            // These casts are unchecked, so in bank mode both entries must be present with these
            // types or construction throws.
            paymentType = mParam["paymentType"] as PaymentType
            allBanks = mParam["allBanksList"] as ArrayList<PaymentOption>
            offerLoaded.value = false
            allOffersVisible.value = false
            title.value = when (paymentType) {
                PaymentType.WALLET -> application.getString(R.string.payu_all_wallets)
                PaymentType.UPI -> application.getString(R.string.payu_upi_apps)
                else -> application.getString(R.string.payu_all_banks)
            }
            when (paymentType) {
                PaymentType.UPI -> {
                    // If no entry has type UPI, bankList is set to null.
                    upiCollect.value =
                        CardUtils.instance.containsPaymentType(allBanks!!, PaymentType.UPI)
                    // The options of the last UPI entry are listed
                    bankList.value = allBanks!!.lastOrNull { it.paymentType == PaymentType.UPI }?.optionList
                }
                PaymentType.WALLET -> {
                    // Keeps the first wallet for each bankName, in list order; for example [A, B,
                    // A2], where A2 shares A's name, gives [A, B].
                    val distinctWallets: List<PaymentOption> =
                        allBanks!!.distinctBy {
                            it.bankName
                        }
                    bankList.value = ArrayList<PaymentOption>().also { it.addAll(distinctWallets) }
                }
                else -> bankList.value = allBanks
            }
        } else {
            title.value = application.getString(R.string.payu_available_offers)
            offers.value = offersList
            offerLoaded.value = true
            allOffersVisible.value = true
        }
    }

    /**
     * Matches names ignoring case, so "hdfc" picks up "HDFC". It throws when allBanks is null,
     * which happens when the model was built with offers.
     */
    fun getAllBanksByType(paymentOption: PaymentOption): ArrayList<PaymentOption> {
        val filteredBankOptions: ArrayList<PaymentOption> = ArrayList()
        for (bankOption in allBanks!!) {
            if (bankOption.bankName.equals(paymentOption.bankName, ignoreCase = true)) {
                filteredBankOptions.add(bankOption)
            }
        }
        return filteredBankOptions
    }


    /**
     * A filter is only applied from three characters on. Shorter input sends an empty filter once,
     * and textCleared blocks repeats until longer text arrives. For example, "ab" sends "", "abc"
     * sends "abc", and going back to "ab" sends "" again.
     */
    fun onTextChanged(char: String?) {
        textInput.value = (char != null && char.isNotEmpty())
        if (char != null && char.isNotEmpty() && char.length > 2) {
            textCleared = false
            filterText.value = char.toString()
        } else if (textCleared.not()) {
            textCleared = true
            filterText.value = ""
        }
    }

    /**
     * Only raises flags for observers; the stored lists and filter text are not changed here.
     */
    fun onClearFilter() {
        loadingWalletNet.value = true
        selectedTabPosition.value = -2
        progressVisibility.value = true
        resetMembersListOffers.value = true
    }


}
