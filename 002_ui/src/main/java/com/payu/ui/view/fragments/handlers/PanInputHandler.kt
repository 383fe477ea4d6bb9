/*
 * Connects the card-number input to a view model in both directions. LiveData observers apply
 * loading, error and border-color state to the bound views, while the input and focus callbacks
 * write the number and its validity back. onInputChanged stores the raw text and a validity flag,
 * then refreshes submit state. onFocusChange recomputes validity from the stored number and
 * publishes expiry enablement, error text and border color, which showError and updateBorderColor
 * then render. Both callbacks return early unless the view model is a CardViewModel.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardFormatTextWatcher
import com.payu.ui.view.fragments.FieldChangeListener
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

class PanInputHandler(cardViewModel: CardViewModel?) : FieldChangeListener,
    View.OnFocusChangeListener {

    /**
     * Stored as EmiViewModel; the callbacks get the CardViewModel back with a safe cast.
     */
    private val viewModel: EmiViewModel? = cardViewModel
    private var panEditText: EditText? = null
    private var panFrame: EditText? = null
    private var panHint: TextView? = null
    private var inputHelper: CardFormatTextWatcher? = null
    private var errorText: TextView? = null

    private companion object {
        /** Sets background and disabled/enabled appearance when loading state changes. */
        fun applyLoadingState(handler: PanInputHandler, isLoading: Boolean) {
            // The enabled flag changes on every emission, but the background drawable is set only
            // while loading, so it stays after loading ends.
            handler.panEditText?.isEnabled = !isLoading
            if (isLoading) {
                handler.panFrame?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.panEditText?.alpha = 0.5f
                handler.panHint?.alpha = 0.5f
            } else {
                handler.panEditText?.alpha = 1.0f
                handler.panHint?.alpha = 1.0f
            }
        }

        /** Shows or hides the PAN error label. */
        fun showError(handler: PanInputHandler, text: String?) {
            if (text == null) handler.errorText?.visibility = View.GONE
            else {
                handler.errorText?.visibility = View.VISIBLE
                handler.errorText?.text = text
            }
        }

        /** Updates PAN field border color based on focus state. */
        fun updateBorderColor(handler: PanInputHandler, context: Context, color: Int?) {
            // A focused field always gets the primary color whatever was emitted. Otherwise
            // color!! throws NullPointerException if null was emitted.
            if (handler.panEditText?.hasFocus() == true)
                ViewUtils.updateStrokeColor(
                    context,
                    handler.panFrame,
                    SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            else
                ViewUtils.updateStrokeColor(context, handler.panFrame, color!!)
        }
    }

    fun observeViewModel(context: Context) {
        viewModel?.inputsLocked?.observe(context as LifecycleOwner) { isLoading ->
            applyLoadingState(this, isLoading)
        }
        viewModel?.panErrorMessage?.observe(context as LifecycleOwner) { text ->
            showError(this, text)
        }
        viewModel?.errorColorRes?.observe(context as LifecycleOwner) { color ->
            updateBorderColor(this, context, color)
        }
    }

    override fun onInputChanged(what: Int, input: String) {
        val cardViewModel = viewModel as? CardViewModel ?: return

        cardViewModel.emiCardNumber = input
        // Empty input is rejected before isValidPanNumber is called.
        val panValid = input.isNotEmpty() && Utils.isValidPanNumber(input)

        cardViewModel.cardValidForPayment = panValid

        // Runs after emiCardNumber and cardValidForPayment are stored, so form validity sees the new
        // values.
        cardViewModel.updateSubmitState(cardViewModel.currentPaymentState)
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val cardViewModel = viewModel as? CardViewModel ?: return

        // The expiry field is enabled only while the PAN field holds focus.
        cardViewModel.expiryFieldEnabled.value = hasFocus

        // Reads the number stored by the last onInputChanged, not the current view text.
        val panValid = cardViewModel.emiCardNumber.isNotEmpty() && Utils.isValidPanNumber(cardViewModel.emiCardNumber)

        cardViewModel.cardValidForPayment = panValid

        // Focused clears the error and sets the primary border. Unfocused and valid sets
        // payu_color_338f9dbd and leaves the error as it was. Unfocused and invalid sets the
        // message and payu_color_de350b; for example, leaving the field with an empty number takes
        // the invalid path.
        if (hasFocus) {
            cardViewModel.panErrorMessage.value = null
            cardViewModel.errorColorRes.value = R.color.one_payu_colorPrimary
        } else if (panValid) {
            cardViewModel.errorColorRes.value = R.color.payu_color_338f9dbd
        } else {
            cardViewModel.panErrorMessage.value = cardViewModel.appContext.getString(R.string.payu_invalid_pan_number)
            cardViewModel.errorColorRes.value = R.color.payu_color_de350b
        }
    }
}
