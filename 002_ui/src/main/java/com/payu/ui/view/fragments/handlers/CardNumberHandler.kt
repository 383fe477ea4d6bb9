/*
 * Connects a card-number form section to a shared card view model in both directions. bindViews
 * must run first: it finds the views, attaches grouping formatters that call back into
 * onInputChanged, and sets the initial focus. observeViewModel then subscribes to the model's live
 * data to recolor the border, show error or offer text, dim a disabled field and load the issuer
 * logo. Typed input goes back to the model through onInputChanged, and focus changes on the
 * regular field go back through onFocusChange. selectedEmi is state shared between two observers,
 * and the image callback writes into the public issuerImage field.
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
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardFormatTextWatcher
import com.payu.ui.view.fragments.FieldChangeListener
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel
import kotlin.text.Regex

/**
 * The model is held as its EmiViewModel supertype for most calls and is cast back to CardViewModel
 * only on the Bajaj card path.
 */
class CardNumberHandler(cardBaseViewModel: CardViewModel) : FieldChangeListener,
    View.OnFocusChangeListener {

    private val viewModel: EmiViewModel = cardBaseViewModel
    private var cardNumberLabel: TextView? = null
    var cardNumberEditText: MonitoringEditText? = null
    var bajajCardEditText: EditText? = null
    private var cardNumberContainer: ConstraintLayout? = null
    var issuerImage: ImageView? = null
    private var offerText: TextView? = null
    private val groupSize = 5
    private var cardFormatter: CardFormatTextWatcher? = null
    private var bajajFormatter: CardFormatTextWatcher? = null
    private var cameraIcon: ImageView? = null
    private var selectedEmi: EMIOption? = null
    private val groupSeparator = ' '.toString()

    fun bindViews(view: View, showBajaj: Boolean) {
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberEditText = view.findViewById(R.id.et_add_card)
        cardNumberContainer = view.findViewById(R.id.rlCardNumber)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        offerText = view.findViewById(R.id.tvOfferText)
        cameraIcon = view.findViewById(R.id.iv_camera_image)
        bajajCardEditText = view.findViewById(R.id.et_bajaj_card_no)
        // In Bajaj mode the Bajaj field replaces the regular field and its issuer logo, but both
        // fields still get formatters and focus calls below.
        if(showBajaj) {
            bajajCardEditText?.visibility = View.VISIBLE
            cardNumberEditText?.visibility = View.GONE
            issuerImage?.visibility = View.GONE
        }
        cardNumberEditText?.let {
            // The watcher gets the space character as separator and reports input back through
            // onInputChanged.
            cardFormatter = CardFormatTextWatcher(it, groupSize, groupSeparator[0], this)

        }
        bajajCardEditText?.let{
            bajajFormatter = CardFormatTextWatcher(it, groupSize, groupSeparator[0], this)
        }

        cardNumberEditText?.addTextChangedListener(cardFormatter)
        bajajCardEditText?.addTextChangedListener(bajajFormatter)

        // The regular field asks for focus and is reported to the model as focused, and the Bajaj
        // field asks for focus afterwards. Whenever the Bajaj field can take focus, that later
        // request wins, along with the keyboard.
        cardNumberEditText?.requestFocus()
        if (cardNumberEditText?.id == R.id.et_add_card) {
            viewModel.onCardNumberFocusChanged(true)
        }

        cardNumberEditText?.let{
            ViewUtils.showSoftKeyboard(it)
        }

        bajajCardEditText?.requestFocus()
        if (bajajCardEditText?.id == R.id.et_add_card) {
            viewModel.onCardNumberFocusChanged(true)
        }

        bajajCardEditText?.let{
            ViewUtils.showSoftKeyboard(it)
        }
        // Only the regular field is wired to this listener, so focus changes on the Bajaj field do
        // not reach onFocusChange.
        cardNumberEditText?.setOnFocusChangeListener(this)
    }

    fun observeViewModel(context: Context) {
        with(viewModel) {
            // The cast smart-casts context to LifecycleOwner for every later observe call, so a
            // context that is not a LifecycleOwner throws ClassCastException here.
            titleText.observe(context as LifecycleOwner) {
                cardNumberLabel?.text = it
            }
            cardNumberError.observe(context) {
                // A null error means no error. While the field is focused, the border takes the
                // configured primary color, with the SDK primary resource also passed. Otherwise
                // the border is plain, and the message view below the field is hidden.
                if (it == null) {
                    if (cardNumberEditText?.hasFocus() == true) {
                        ViewUtils.updateStrokeColor(
                            context,
                            cardNumberContainer,
                            SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                            R.color.one_payu_colorPrimary
                        )
                    } else {
                        ViewUtils.updateStrokeColor(context, cardNumberContainer)
                    }
                    offerText?.visibility = View.GONE
                } else {
                    ViewUtils.updateStrokeColor(
                        context,
                        cardNumberContainer,
                        R.color.payu_color_de350b
                    )
                    offerText?.text = it
                    offerText?.visibility = View.VISIBLE
                    offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_de350b))
                }
            }

            cardScheme.observe(context) {
                if (it != null) {
                    // Requires cardBinEmiOption to have emitted before a non-null scheme arrives,
                    // since selectedEmi is read with !!.
                    val issuerImagePlaceholder = ImageParam(
                        selectedEmi!!,
                        true,
                        R.drawable.payu_cards_placeholder
                    )
                    // ImageFetchHandler puts the fetched logo into issuerImage when the API layer
                    // calls back. If no API layer is set, nothing is requested and the previous
                    // image stays.
                    SdkUiInitializer.getApiLayer()
                        ?.getImageForPaymentOption(issuerImagePlaceholder, ImageFetchHandler(this@CardNumberHandler)
                        )
                } else {
                    issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
                }
            }

            // Disabling dims every part of the field to half opacity and clears the typed number.
            // Re-enabling restores full opacity but not the cleared text.
            disableCardNumber.observe(context) {
                cardNumberEditText?.isEnabled = !it
                cameraIcon?.isEnabled = !it
                var alpha = 1.0f
                if (it) {
                    alpha = 0.5f
                    cardNumberContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                    offerText?.visibility = View.GONE
                    cardNumberEditText?.setText(null)
                }
                cardNumberEditText?.alpha = alpha
                issuerImage?.alpha = alpha
                cardNumberLabel?.alpha = alpha
                cameraIcon?.alpha = alpha
            }

            cardNumberFocusError.observe(context) {
                if (it) {
                    ViewUtils.updateStrokeColor(
                        context,
                        cardNumberContainer,
                        SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    ViewUtils.updateStrokeColor(context, cardNumberContainer)
                }
            }

            // A false value is ignored, so nothing here resets the background once the number
            // becomes invalid again.
            cardNumberFormValid.observe(context) {
                if (it) {
                    cardNumberContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                    viewModel.validateOffer("EMI")
                }
            }

            // Cached for the cardScheme observer, which builds its image request from this value.
            cardBinEmiOption.observe(context) {
                selectedEmi = it
            }

            offerAppliedText.observe(context) {
                // Applied offers share the text view used for errors, shown in green instead of
                // red.
                if (!it.isNullOrEmpty()) {
                    cardNumberContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                    offerText?.text = it
                    offerText?.visibility = View.VISIBLE
                    offerText?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_36b37e))
                } else {
                    offerText?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Input from the regular field goes to the model unchanged, while Bajaj input is validated
     * right here.
     */
    override fun onInputChanged(viewId: Int, input: String) {
        if (viewId == R.id.et_add_card) {
            viewModel.cardNumberInput = input
        } else if(viewId == R.id.et_bajaj_card_no){
            // Bajaj card: clear the error, validate the digits and refresh the state
            (viewModel as CardViewModel).cardNumberError.value = null
            // Every whitespace character is stripped, so "12345 67890" becomes "1234567890". An
            // empty result counts as invalid without calling the validator.
            val cardNo = input.replace(Regex("\\s"), "")
            (viewModel as CardViewModel).cardNumberValid = (cardNo.isNotEmpty() && Utils.isValidBajajcardNumber(cardNo))
            (viewModel as CardViewModel).updateSubmitState((viewModel as CardViewModel).currentPaymentState)
        }
    }

    /**
     * Passes both focus gain (true) and focus loss (false) on the regular field straight to the
     * model.
     */
    override fun onFocusChange(view: View?, focus: Boolean) {
        viewModel.onCardNumberFocusChanged(focus)
    }
}
