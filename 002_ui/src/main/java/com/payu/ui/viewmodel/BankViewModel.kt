/*
 * Drives a bank, wallet, UPI, EMI or pay-later selection screen by publishing LiveData that the
 * view observes: headers, visibility flags, the option list, offers and custom notes. The
 * constructor reads everything from mParam. If an offers list is present, it shows offers only.
 * Otherwise it stores the payment type and bank list and then either shows the currency (MCP)
 * state or configures the screen for that type. Later, onPaymentTypeChanged re-filters the stored
 * allBanksList. fetchConvenienceFees works on the inherited selectedPaymentOption, so that option
 * must be set before it is called.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.VariableDynamics
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.Utils
import kotlin.jvm.internal.Ref

class BankViewModel(application: Application, mParam: Map<String, Any?>) :
    BaseViewModel(application) {
    val showMcpVisible: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val offersTitle: MutableLiveData<Boolean> = MutableLiveData()

    val showSavedAccounts: MutableLiveData<Boolean> = MutableLiveData()
    val showOtherBanks: MutableLiveData<Boolean> = MutableLiveData()
    val headerText: MutableLiveData<String?> = MutableLiveData()
    val headerIcon: MutableLiveData<Int?> = MutableLiveData()
    val upiAvailable: MutableLiveData<Boolean> = MutableLiveData()
    val tezomniAvailable: MutableLiveData<Boolean> = MutableLiveData()
    val unusedLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val paymentOptions: MutableLiveData<ArrayList<PaymentOption>?> = MutableLiveData()
    val offersList: MutableLiveData<ArrayList<OfferInfo>?> = MutableLiveData()
    val customNote: MutableLiveData<String?> = MutableLiveData()
    val feeNotice: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Kept for the later calls to updateForPaymentType, onPaymentTypeChanged and showMcpState; it
     * stays null when the constructor takes the offers branch.
     */
    var allBanksList: ArrayList<PaymentOption>? = null
    private var paymentType: PaymentType? = null
    /**
     * True when the EMI list is made of providers or banks, and false when it is made of card
     * categories; only the EMI branch of updateForPaymentType sets it.
     */
    var isCardlessEmi = false
    private var isLoading = false
    private var isRetrying = false
    val topBankVisible: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    companion object {
        @JvmField
        var retryCount: Int = 0
    }

    val skuOffers: MutableLiveData<ArrayList<OfferInfo>?> = MutableLiveData()
    val preAuthFlag: MutableLiveData<Boolean> = MutableLiveData()
    val selectedOption: MutableLiveData<PaymentOption?> = MutableLiveData()
    val resetBankSelection: MutableLiveData<Boolean> = MutableLiveData()
    var isTopItemSelected = false
    var isOtherItemSelected = false

    init {
        Log.d(BankViewModel::class.java.simpleName, "BankViewModel initiated");
        // A non-empty offers list switches the whole screen to offer display, and none of the
        // payment-type setup runs.
        val offers = mParam["offersList"] as? ArrayList<OfferInfo>
        topBankVisible.value = false
        if (offers == null || offers.isEmpty()) {
            val paymentState = mParam["paymentState"] as? PaymentState
            val type = mParam["paymentType"] as? PaymentType
            paymentType = type

            allBanksList = mParam["allBanksList"] as? ArrayList<PaymentOption>

            if (type == PaymentType.NB) {
                // For NB the bank list must be present in mParam, because the not-null assertion
                // throws otherwise.
                Utils.filterBankList(allBanksList!!)
            }

            if (paymentState != null && paymentState == PaymentState.MCP) {
                showMcpState()
            } else {
                updateForPaymentType(type)
            }

        } else {
            // If "isSkuOffer" is absent it defaults to false; any non-Boolean value present under
            // that key makes the cast throw.
            val Rmem = mParam["isSkuOffer"] ?: false
            if (Rmem as Boolean) {
                skuOffers.value = offers
                headerText.value = null
            } else {
                headerText.value = application.getString(R.string.payu_available_offers)
                this.offersList.value = offers
                showSavedAccounts.value = true
                showOtherBanks.value = true
            }
        }
        // This flag is only ever set to true here and is left unset otherwise, so observers see no
        // value for ordinary transactions.
        if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn == true) {
            preAuthFlag.value = true
        }
    }

    /**
     * The MCP state shows the raw bank list as currencies, with saved accounts visible and other
     * banks hidden.
     */
    fun showMcpState() {
        showSavedAccounts.setValue(true)
        showOtherBanks.setValue(false)
        showMcpVisible.setValue(true)
        paymentOptions.setValue(allBanksList)
        headerText.setValue(application.getString(R.string.payu_available_currencies))
    }

    fun updateForPaymentType(type: PaymentType?) {
        // Saved accounts are shown only when the user has stored account info; the EMI branch
        // below may override this.
        showSavedAccounts.setValue(!InternalConfig.userAccountInfoList.isNullOrEmpty())
        showOtherBanks.setValue(false)
        headerText.setValue(
            when (type) {
                PaymentType.UPI -> application.getString(R.string.payu_pay_using_any_upi_app)
                PaymentType.NB -> if (!InternalConfig.userAccountInfoList.isNullOrEmpty())
                    application.getString(R.string.payu_net_banking)
                else
                    application.getString(R.string.payu_all_banks)
                PaymentType.WALLET -> application.getString(R.string.payu_all_wallets)
                PaymentType.PAY_LATER -> application.getString(R.string.payu_pay_later_options)
                else -> application.getString(R.string.payu_all_banks)
            }
        )

        headerIcon.setValue(if (type == PaymentType.UPI) R.drawable.payu_upi_icon else null)

        when (type) {
            PaymentType.UPI -> {
                upiAvailable.setValue(Utils.isPaymentTypeAvailable(allBanksList!!, PaymentType.UPI))
                tezomniAvailable.setValue(
                    Utils.isPaymentOptionAvailable(
                        allBanksList!!,
                        "TEZOMNI"
                    )
                )
                paymentOptions.setValue(Utils.getIntentAppsList(allBanksList!!))
                customNote.setValue(Utils.getCustomeNoteDetails(PaymentType.UPI,SdkUiInitializer.apiLayer?.config?.customNoteDetails))
            }
            PaymentType.EMI -> {
                val unique = HashSet<String?>()
                // HashSet.add returns false for a name already seen, so only the first option for
                // each bankName is kept. For example, [HDFC 3m, HDFC 6m, SBI 3m] becomes [HDFC 3m,
                // SBI 3m], and all null names collapse into one entry.
                val uniquePaymentOptions = allBanksList!!.filter { unique.add(it.bankName) }
                paymentOptions.setValue(ArrayList(uniquePaymentOptions))

                // Only the first entry is checked. A card-category name there means the list
                // groups EMI by card type; anything else is treated as a cardless list.
                if(uniquePaymentOptions.isNotEmpty() && ( uniquePaymentOptions[0].bankName == "Credit Card" || uniquePaymentOptions[0].bankName == "Debit Card" || uniquePaymentOptions[0].bankName == "Cardless EMI")){
                    headerText.setValue(application.getString(R.string.payu_emi_options))
                    showSavedAccounts.setValue(true)
                    isCardlessEmi = false
                }else{
                    // The header changes only when the first option is a CARD_LESS EMIOption;
                    // otherwise it keeps the "all banks" text set above.
                    if( (uniquePaymentOptions.firstOrNull() as EMIOption?)?.emiType == EmiType.CARD_LESS){
                        headerText.setValue(application.getString(R.string.payu_cardless_emi_options))
                    }
                    showSavedAccounts.setValue(false)
                    isCardlessEmi = true
                }
                customNote.setValue(Utils.getCustomeNoteDetails(PaymentType.EMI,SdkUiInitializer.apiLayer?.config?.customNoteDetails))
            }
            PaymentType.NB -> {
                allBanksList?.let {
                    // Top banks show when the top list is non-empty. Other banks show only when
                    // there are no other banks and no saved accounts. Both are skipped while
                    // allBanksList is null.
                    topBankVisible.setValue(!(Utils.getTopBankList().isNullOrEmpty()))
                    showOtherBanks.setValue(
                        (Utils.getOtherBanksList().isNullOrEmpty())
                                && InternalConfig.userAccountInfoList.isNullOrEmpty()
                    )
                }
                // An empty or null list leaves paymentOptions at its previous value instead of
                // clearing it.
                if (!allBanksList.isNullOrEmpty()) {
                    paymentOptions.setValue(allBanksList)
                }
                // This reads the stored paymentType field rather than the type argument; the two
                // match when the call comes from the constructor.
                customNote.setValue(Utils.getCustomeNoteDetails(paymentType,SdkUiInitializer.apiLayer?.config?.customNoteDetails))

            }
            else -> {
                if (!allBanksList.isNullOrEmpty()) {
                    paymentOptions.setValue(allBanksList)
                }
                customNote.setValue(Utils.getCustomeNoteDetails(paymentType,SdkUiInitializer.apiLayer?.config?.customNoteDetails))

            }
        }
    }
    /**
     * The argument is the type chosen by the filter. The stored screen type is read below as
     * this.paymentType, which is why the NB check uses that field.
     */
    fun onPaymentTypeChanged(paymentType: PaymentType) {
        when (paymentType) {
            PaymentType.UPI -> {
                allBanksList?.let { allBankOptions ->
                    upiAvailable.setValue(Utils.isPaymentTypeAvailable(allBankOptions, PaymentType.UPI))
                    tezomniAvailable.setValue(
                        Utils.isPaymentOptionAvailable(
                            allBankOptions,
                            "TEZOMNI"
                        )
                    )
                    paymentOptions.setValue(Utils.getIntentAppsList(allBankOptions))
                }
            }
            else -> {
                // The let block returns Unit and not null, so the run block executes only when the
                // filter returns null or an empty list. That case shows the offer-not-applicable
                // state and the fee notice.
                OfferFilterManager.filterPaymentOption(paymentType, allBanksList)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { options ->
                        paymentOptions.value = options
                        if (this.paymentType == PaymentType.NB)
                            showOtherBanks.setValue(
                                Utils.getOtherBanksList().isEmpty() && InternalConfig.userAccountInfoList.isNullOrEmpty()
                            )
                    } ?: run {
                    showOfferNotApplicable()
                    feeNotice.setValue(true)
                }
            }
        }
    }

    fun fetchConvenienceFees(refetchFlag: Boolean?) {
        // Fetch data from apiLayer only when payment mode is not EMI.
        if (paymentType == PaymentType.EMI) return

        var category = Utils.getCategoryForOffer(selectedPaymentOption?.paymentType?.name)
        var paymentType = paymentType?.name
        // Intent UPI options are checked for offers under "UPI_INTENT", separately from
        // collect-style UPI options.
        if (selectedPaymentOption is UPIOption && (selectedPaymentOption as UPIOption).getCategory() == "INTENT") {
            paymentType = "UPI_INTENT"
        }
        if (BaseViewModel.isOfferApplicable(paymentType)) {
            val offerKeyList = ArrayList<VariableDynamics>()
            val offerKey = selectedPaymentOption?.paymentType?.name
            var bankCode: String? = null
            // For intent UPI, the app name serves as the bank code and the category is forced to
            // UPI.
            if ((selectedPaymentOption as? UPIOption)?.getCategory() == "INTENT") {
                bankCode = (selectedPaymentOption as? UPIOption)?.getAppName() ?: ""
                category = "UPI"
            }
            (selectedPaymentOption?.getOtherParams() as? HashMap<String, Any?>)?.let {
                bankCode = Utils.getBankCodeFromMap(it)
            }
            // When no offer is active and CFManager already holds fees for this bank code, the
            // fees are attached to the option locally and published without any network call.
            if (!BaseViewModel.isOfferAvailable() && CFManager.checkIfCFPresent(
                    bankCode ?: "",
                    Utils.isSiTxn()
                ) && bankCode != null
            ) {

                CFManager.getConvFeeComb(bankCode)?.let { fc ->
                    selectedPaymentOption?.setFeeCombinations(fc)
                }
                // SI transactions also get the separate SI fee combination.
                if (Utils.isSiTxn()) {
                    CFManager.getConvFeeComb(bankCode, true)?.let { fc ->
                        selectedPaymentOption?.setFeeCombinationsSI(fc)
                    }
                }
                selectedOption.setValue(selectedPaymentOption)
                return
            }

            // The request carries a single key entry that uses bankCode for both fields, and only
            // when both the payment-type name and the bank code are non-empty.
            if (!offerKey.isNullOrEmpty() && !bankCode.isNullOrEmpty()) {
                offerKeyList.add(VariableDynamics(bankCode, bankCode))
            }
            // Passing refetchFlag true forces the request to ignore any active offer.
            val offerAvailable =
                if (refetchFlag == true) false else BaseViewModel.isOfferAvailable()
            // With no key entry, nothing is requested and no loading event is sent.
            if (offerKeyList.isNotEmpty()) {
                loading.value = Event(true)
                SdkUiInitializer.apiLayer?.fetchConvenienceFee(
                    category ?: "",
                    "",
                    bankCode,
                    null,
                    getVaultUserToken(),
                    offerAvailable, offerKey ?: "",
                    offerKeyList as ArrayList<VariableDynamics>,
                    CfChargesCallback(this, Ref.ObjectRef<String>().apply { element = bankCode }, offerAvailable)
                )
            }
        }
    }

}
