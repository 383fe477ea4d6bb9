package com.payu.ui.view.activities

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener, View.OnClickListener,
    View.OnFocusChangeListener {

    private var viewModel: CheckoutViewModel? = null
    private var contentView: View? = null
    private var bottomSheetView: View? = null
    private var cvvEditText: EditText? = null
    // Bottom Layout
    private var bottomLayout: ConstraintLayout? = null
    private var payButton: Button? = null
    private var savedCardOption: SavedCardOption? = null
    private var cardErrorText: TextView? = null
    private var consentText: TextView? = null
    private var offerDetails: FetchOfferDetails? = null
    private var headerIcon: ImageView? = null
    private var titleText: TextView? = null
    private var offerText: TextView? = null
    private var closeIcon: ImageView? = null
    private var errorText: TextView? = null
    private var arrowImage: ImageView? = null

    /**
     * Wires the offer sheet's close, dismiss and toolbar clicks, then picks which offer list to
     * show. Every lookup goes through a null-safe call, so a null view binds nothing.
     */
    private fun bindOfferViews(v: View?) {
        v?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            onCancelClicked(it)
        }
        v?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setOnClickListener {
            onDismissClicked(it)
        }
        v?.findViewById<ConstraintLayout>(R.id.rlOfferToolbar)?.let { offerToolbar ->
            offerToolbar.setOnClickListener {
                requestLayoutFocus(offerToolbar, it)
            }
        }
        val tvPayuOffer = v?.findViewById<TextView>(R.id.tvPaymentOffer)
        val tvSkuOffer = v?.findViewById<TextView>(R.id.tvSkuOffer)
        // The tab strip shows only when both PayU offers and SKU offers are non-empty. Otherwise
        // it is hidden and a single list is shown: PayU offers if there are any, else the SKU
        // list, which may itself be empty.
        if (!offerDetails?.payuOfferArrayList.isNullOrEmpty() && !offerDetails?.payuSkuOfferList.isNullOrEmpty()) {
            v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.VISIBLE
            showOffersFragment(offerDetails?.payuOfferArrayList, tvPayuOffer, tvSkuOffer)
            tvPayuOffer?.setOnClickListener {
                onPayuOfferTabClicked(v, tvPayuOffer, tvSkuOffer, it)
            }
            tvSkuOffer?.setOnClickListener {
                onSkuOfferTabClicked(v, tvSkuOffer, tvPayuOffer, it)
            }

        } else {
            if (!offerDetails?.payuOfferArrayList.isNullOrEmpty()) {
                v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.GONE
                showOffersFragment(offerDetails?.payuOfferArrayList, tvPayuOffer, tvSkuOffer)
            } else {
                v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.GONE
                showOffersFragment(offerDetails?.payuSkuOfferList, tvPayuOffer, tvSkuOffer)
            }
        }
    }

    /**
     * Binds the "pay by" sheet for a bank payment option. It loads the bank logo, themes the
     * button from config (falling back to one_payu_colorPrimary), queues the offer, and routes the
     * click to onPaymentOptionClicked.
     */
    fun bindPaymentOption(paymentOption: PaymentOption, mDialogView: View?) {
        val payBySectionImageParams = ImageParam(paymentOption, false, R.drawable.payu_credit_debit_cards)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(payBySectionImageParams, BankLogoImageListener(mDialogView))

        val paymentOptionButton = mDialogView?.findViewById<Button>(R.id.btnPayBy)
        offerText = mDialogView?.findViewById(R.id.tvOfferView)
        ViewUtils.updateBackgroundColor(
            this,
            paymentOptionButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        
        ViewUtils.updateButtonTextColor(paymentOptionButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        paymentOptionButton?.text = getString(R.string.payu_pay_by, paymentOption.bankName)
        // Both lookups cast otherParams to HashMap, so a map of any other type throws
        // ClassCastException here.
        val pgData = Utils.getValueFromPaymentOption(
            "pg", paymentOption.otherParams as HashMap<String, Any?>
        ) as String?
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode", paymentOption.otherParams as HashMap<String, Any?>
        ) as String?
        if (bankCode != "TEZ") {
            // Applies the offer for this bank's category after a short delay
            val bankType = Utils.getCategoryForOffer(pgData)
            val handler = Handler()
            handler.postDelayed({ applyCouponCode(bankType, bankCode) }, 300L)
        }
        paymentOptionButton?.setOnClickListener {
            onPaymentOptionClicked(paymentOption, it)
        }
    }

    /**
     * Fills the saved-card sheet and stores the views it needs later as fields. The card and offer
     * error texts start hidden.
     */
    fun bindSavedCardOption(savedCardOption: SavedCardOption, mDialogView: View?) {
        // Card BIN info is requested only when SI params are present and a view model exists. The
        // binNumber!! throws if the saved card has no BIN info or BIN number.
        SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.takeIf { it != null }?.let {
            viewModel?.let {
                SdkUiInitializer.apiLayer?.getCardBinInfo(savedCardOption.cardBinInfo?.binNumber!!, it)
            }
        }

        cardErrorText = mDialogView?.findViewById(R.id.tv_card_error)
        consentText = mDialogView?.findViewById(R.id.tv_consent_text)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        val tvBankName = mDialogView?.findViewById<TextView>(R.id.tvBankName)
        tvBankName?.text = viewModel?.paymentOption?.bankName
        val tvPaymentOption = mDialogView?.findViewById<TextView>(R.id.tvPaymentOption)
        tvPaymentOption?.text = savedCardOption.cardBinInfo?.cardType?.typeName
        val tvPaymentOptionDetail = mDialogView?.findViewById<TextView>(R.id.tvPaymentOptionDetail)
        tvPaymentOptionDetail?.text =
            Utils.getFormattedString(
                savedCardOption.cardNumber,
                savedCardOption.cardBinInfo?.cardScheme
            )
        val cardImageParam = ImageParam(savedCardOption, true, R.drawable.payu_credit_debit_cards)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(cardImageParam, PaymentOptionImageListener(mDialogView))
        payButton = mDialogView?.findViewById(R.id.btnPay)
        ViewUtils.updateBackgroundColor(
            this,
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        bottomLayout = mDialogView?.findViewById(R.id.rlSavedCardBottomSheet)
        cvvEditText = mDialogView?.findViewById(R.id.etCvv)
        closeIcon = mDialogView?.findViewById(R.id.ivOffer)
        errorText = mDialogView?.findViewById(R.id.tvOfferText)

        viewModel?.let {
            // Quick options become visible only when an offer is selected and the card's issuing
            // bank, scheme and type qualify for it.
            if (Utils.isOfferSelected() &&
                (savedCardOption.cardBinInfo != null && savedCardOption.cardBinInfo?.issuingBank != null &&
                        Utils.isOfferAvailableForCards(
                            savedCardOption.cardBinInfo?.issuingBank!!, "${savedCardOption.cardBinInfo?.cardScheme}",
                            savedCardOption.cardBinInfo?.cardType
                        ))
            ) {
                it.quickOptionsVisible.value = true
            }

            // For schemes that need a CVV, otpResendSeconds receives the scheme's CVV input
            // length. CVV-less schemes set gvEnabled instead.
            if (!Utils.isCvvLessCard(savedCardOption.cardBinInfo?.cardScheme)) {
                it.otpResendSeconds.value = Utils.getCvvInputLength(savedCardOption.cardBinInfo?.cardScheme)
            } else {
                it.gvEnabled.value = true
            }
        }

        payButton?.setOnClickListener {
            payWithSavedCard(savedCardOption, it)
        }
        arrowImage = mDialogView?.findViewById(R.id.ivToolTipCvv)
        arrowImage?.setOnClickListener {
            showCvvTooltip(savedCardOption, it)
        }
        bottomSheetView = mDialogView?.findViewById(R.id.transparentView)
        // Taps on the transparent area go to this activity's onClick.
        bottomSheetView?.setOnClickListener(this)
        // This clears the field, not the parameter. The pay and tooltip listeners captured the
        // parameter, so they keep working.
        this.savedCardOption = null
        // CVV focus changes go to this activity's onFocusChange.
        cvvEditText?.onFocusChangeListener = this
    }

    /**
     * Fills the food-card sheet. It reuses the saved-card layout ids and shows the card balance.
     */
    fun bindSodexoCardOption(sodexoCardOption: SodexoCardOption, mDialogView: View?) {
        mDialogView?.findViewById<TextView>(R.id.tvBankName)?.text = viewModel?.paymentOption?.bankName
        mDialogView?.findViewById<TextView>(R.id.tvPaymentOption)?.text = "FOOD CARD"
        mDialogView?.findViewById<TextView>(R.id.tvPaymentOptionDetail)?.text =
            Utils.getFormattedString(
                sodexoCardOption.cardNumber,
                sodexoCardOption.cardBinInfo?.cardScheme
            )
        // The balance is shown exactly as held on the option, with no formatting.
        mDialogView?.findViewById<TextView>(R.id.tvAmount)?.text = sodexoCardOption.balance

        val cardImageParam = ImageParam(sodexoCardOption, true, R.drawable.payu_credit_debit_cards)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(cardImageParam, PaymentIconImageListener(mDialogView))
        payButton = mDialogView?.findViewById(R.id.btnPay)
        ViewUtils.updateBackgroundColor(
            this,
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        bottomLayout = mDialogView?.findViewById(R.id.rlSavedCardBottomSheet)
        payButton?.setOnClickListener {
            payWithSodexoCard(sodexoCardOption, it)
        }
        bottomSheetView = mDialogView?.findViewById(R.id.transparentView)
        bottomSheetView?.setOnClickListener(this)
        // The stored saved card is cleared so state from a saved-card sheet bound earlier does not
        // carry over.
        savedCardOption = null
    }
}
