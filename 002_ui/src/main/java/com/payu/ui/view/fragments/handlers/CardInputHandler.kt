/*
 * Drives the card-number entry area of a card or EMI form by linking its views to an EmiViewModel
 * in both directions. bindViews looks up the views, attaches a CardInputFormatter to the regular
 * card field and to the Bajaj card field, and gives each formatter this handler as its listener.
 * Typed text and focus changes then flow into the view model through onInputChanged and
 * onFocusChange. observeViewModel sends the view model's LiveData back into the stored views, so
 * bindViews must run first or every update is skipped by the null-safe calls. selectedOption is
 * filled from cardBinEmiOption and is read when a card scheme arrives, to fetch the issuer logo.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.CardViewModel
import com.payu.ui.viewmodel.EmiViewModel

/**
 * Helper to manage the card number input views for card and Bajaj card entry.
 */
class CardInputHandler(private val cardBaseViewModel: EmiViewModel) : InputChangeListener, View.OnFocusChangeListener {

    // View references
    private var labelView: TextView? = null
    private var cardNumberField: MonitoringEditText? = null
    private var bajajCardField: EditText? = null
    private var cardContainer: ConstraintLayout? = null
    private var issuerImage: ImageView? = null
    private var offerText: TextView? = null
    private var cameraImage: ImageView? = null
    private var selectedOption: PaymentOption? = null

    /**
     * Each formatter takes only the first character of separator, so the fields are grouped with a
     * single space.
     */
    private val groupSize = 5
    private val separator = " "

    private var cardWatcher: CardInputFormatter? = null
    private var bajajWatcher: CardInputFormatter? = null

    /**
     * Init Bind View
     */
    fun bindViews(view: View, isForBcard: Boolean = false) {
        labelView = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberField = view.findViewById(R.id.et_add_card)
        cardContainer = view.findViewById(R.id.rlCardNumber)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        offerText = view.findViewById(R.id.tvOfferText)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        bajajCardField = view.findViewById(R.id.et_bajaj_card_no)

        // In Bajaj mode only the regular field and the issuer logo are hidden. Both fields still
        // get formatters and text listeners below.
        if (isForBcard) {
            bajajCardField?.visibility = View.VISIBLE
            cardNumberField?.visibility = View.GONE
            issuerImage?.visibility = View.GONE
        }

        cardNumberField?.let {
            cardWatcher = CardInputFormatter(it, groupSize, separator[0], this)
        }

        bajajCardField?.let {
            bajajWatcher = CardInputFormatter(it, groupSize, separator[0], this)
        }

        cardNumberField?.addTextChangedListener(cardWatcher)
        bajajCardField?.addTextChangedListener(bajajWatcher)

        // Focus is requested for the card field first and then for the Bajaj field. Only the card
        // field also reports the focus gain to the view model.
        onFieldFocused(cardNumberField)
        onFieldFocused(bajajCardField)
        // Only the regular field forwards focus changes. Focus on the Bajaj field never reaches
        // onCardNumberFocusChanged.
        cardNumberField?.onFocusChangeListener = this
    }

    /**
     * Init Observer
     */
    fun observeViewModel(context: Context) {
        // The context must also be a LifecycleOwner, such as an Activity, or this cast throws
        // ClassCastException. The observers below live as long as that owner.
        val lifecycleOwner = context as LifecycleOwner

        cardBaseViewModel.titleText.observe(lifecycleOwner) { setLabelText(it) }
        cardBaseViewModel.cardNumberError.observe(lifecycleOwner) { updateErrorState(context, it) }
        cardBaseViewModel.cardScheme.observe(lifecycleOwner) { updateCardImage(it) }
        cardBaseViewModel.disableCardNumber.observe(lifecycleOwner) { updateEnabledState(it) }
        cardBaseViewModel.cardNumberFocusError.observe(lifecycleOwner) { hasFocus ->
            updateStrokeColorOnFocus(context, hasFocus)
        }
        cardBaseViewModel.cardNumberFormValid.observe(lifecycleOwner) { onEmiSelectionChanged(it) }
        // selectedOption must be set from this stream before a non-null cardScheme arrives,
        // because updateCardImage dereferences it with !!.
        cardBaseViewModel.cardBinEmiOption.observe(lifecycleOwner) { setSelectedOption(it) }
        cardBaseViewModel.offerAppliedText.observe(lifecycleOwner) { text -> updateValidationMessage(context, text) }
    }

    /**
     * Text input listener
     */
    override fun onInputChanged(input: String, fieldId: Int) {
        // fieldId is the view id passed by the formatter. Input for the regular card is stored
        // with its separators still in it.
        when (fieldId) {
            R.id.et_add_card -> cardBaseViewModel.cardNumberInput = input

            R.id.et_bajaj_card_no -> {
                // This branch only works when the handler was built with a CardViewModel. Any
                // other EmiViewModel throws ClassCastException here.
                val bajajViewModel = cardBaseViewModel as CardViewModel
                bajajViewModel.cardNumberError.value = null
                // Whitespace is stripped before validation, so "12345 67890" becomes "1234567890".
                val trimmed = input.replace("\\s".toRegex(), "")
                bajajViewModel.cardNumberValid = trimmed.isNotEmpty() && Utils.isValidBajajcardNumber(trimmed)
                bajajViewModel.updateSubmitState(bajajViewModel.currentPaymentState)
            }
        }
    }

    /**
     * Focus Change Listener
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // The view argument is ignored, because only cardNumberField registers this listener.
        cardBaseViewModel.onCardNumberFocusChanged(hasFocus)
    }

    /**
     * Requests focus on the field and shows the soft keyboard.
     */
    private fun onFieldFocused(editText: View?) {
        editText?.requestFocus()
        if (editText?.id == R.id.et_add_card) cardBaseViewModel.onCardNumberFocusChanged(true)
        editText?.let { ViewUtils.showSoftKeyboard(it) }
    }

    private fun setLabelText(value: String?) {
        labelView?.text = value
    }

    private fun updateErrorState(context: Context, error: String?) {
        // A null error resets the border. It uses the configured primary colour, or the resource
        // colour as a fallback, while the field has focus, and the default stroke otherwise. It
        // also hides the message line.
        if (error == null) {
            if (cardNumberField?.hasFocus() == true) {
                ViewUtils.updateStrokeColor(
                    context,
                    cardContainer,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(context, cardContainer)
            }
            offerText?.visibility = View.GONE
        } else {
            // offerText shows both errors in red here and offers in green in
            // updateValidationMessage. Whichever LiveData emits last decides what is shown.
            ViewUtils.updateStrokeColor(context, cardContainer, R.color.payu_color_de350b)
            offerText?.text = error
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_de350b))
        }
    }

    private fun updateCardImage(scheme: CardScheme?) {
        if (scheme != null) {
            // The logo is requested for the selected EMI option, not for the scheme value itself.
            // The placeholder drawable is passed along with the request.
            val imageParams = ImageParam(selectedOption!!, true, R.drawable.payu_cards_placeholder)
            // If apiLayer is null, no request is made and the previous image stays in place.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParams, CardImageListener(this))
        } else {
            issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
        }
    }

    private fun updateEnabledState(isDisabled: Boolean) {
        cardNumberField?.isEnabled = !isDisabled
        cameraImage?.isEnabled = !isDisabled
        // Disabling dims the label, field, logo and camera to 0.5 alpha and clears the field.
        // Enabling only restores full alpha and does not bring back the hidden text or message.
        val alpha = if (isDisabled) {
            cardContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.visibility = View.GONE
            // setText passes through the attached TextWatcher like any other edit.
            cardNumberField?.setText(null)
            0.5f
        } else 1.0f
        cardNumberField?.alpha = alpha
        issuerImage?.alpha = alpha
        labelView?.alpha = alpha
        cameraImage?.alpha = alpha
    }

    private fun updateStrokeColorOnFocus(context: Context, hasFocus: Boolean) {
        if (hasFocus) {
            ViewUtils.updateStrokeColor(
                context,
                cardContainer,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(context, cardContainer)
        }
    }

    /**
     * Only a true value has an effect. A false value leaves the background as it is and does not
     * touch offer validation.
     */
    private fun onEmiSelectionChanged(formValid: Boolean) {
        if (formValid) {
            cardContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            cardBaseViewModel.validateOffer("EMI")
        }
    }

    private fun setSelectedOption(option: EMIOption?) {
        selectedOption = option
    }

    private fun updateValidationMessage(context: Context, text: String?) {
        // Null and empty text both hide the message line.
        if (!text.isNullOrEmpty()) {
            cardContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.text = text
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_36b37e))
        } else {
            offerText?.visibility = View.GONE
        }
    }

    /**
     * Image Listener
     */
    private class CardImageListener(private val handler: CardInputHandler) : OnFetchImageListener {
        override fun onImageGenerated(result: ImageDetails) {
            ImageViewUtils.setImage(handler.issuerImage, result)
        }
    }
}
