/*
 * Feeds PAN edits and focus changes into a CardViewModel and reflects that model's error and lock
 * state back onto the PAN views. Typing updates emiCardNumber and cardValidForPayment and
 * refreshes the submit state. Losing focus also sets panErrorMessage and errorColorRes, which the
 * observers from observeViewModel render as error text and a border stroke. The view fields start
 * null and are assigned by the owner.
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
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

/**
 * Drives PAN input and focus into a CardViewModel. If viewModel is any other EmiViewModel type,
 * text and focus events do nothing.
 */
internal class PanNumberHandler(
    val viewModel: EmiViewModel?
) : InputChangeListener, View.OnFocusChangeListener {

    var fragment: CardInputFormatter? = null
    var panEditText: EditText? = null
    var panBorderEditText: EditText? = null
    var panLabel: TextView? = null
    var panErrorText: TextView? = null

    /**
     * Validity is recomputed on every change: a PAN counts only when it is non-empty and passes
     * Utils.isValidPanNumber. updateSubmitState then runs with the current payment state.
     */
    override fun onInputChanged(pan: String, position: Int) {
        (viewModel as? CardViewModel)?.apply {
            emiCardNumber = pan
            cardValidForPayment = pan.isNotEmpty() && Utils.isValidPanNumber(pan)
            updateSubmitState(currentPaymentState)
        }
    }

    /**
     * Focus also toggles expiryFieldEnabled. Gaining focus clears any error and sets the primary
     * colour. Losing it with a valid PAN sets the neutral border colour. Losing it with an empty
     * or invalid PAN sets the invalid-PAN message and the error colour; for example, tabbing out
     * of a blank field shows the error.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        val panViewModel = viewModel as? CardViewModel ?: return

        panViewModel.expiryFieldEnabled.value = hasFocus
        val isPanValid = panViewModel.emiCardNumber.isNotEmpty() && Utils.isValidPanNumber(panViewModel.emiCardNumber)
        panViewModel.cardValidForPayment = isPanValid
        when {
            hasFocus -> {
                panViewModel.panErrorMessage.value = null
                panViewModel.errorColorRes.value = R.color.one_payu_colorPrimary
            }
            isPanValid -> {
                panViewModel.errorColorRes.value = R.color.payu_color_338f9dbd
            }
            else -> {
                panViewModel.panErrorMessage.value = panViewModel.appContext.getString(R.string.payu_invalid_pan_number)
                panViewModel.errorColorRes.value = R.color.payu_color_de350b
            }
        }
    }

    /**
     * After the cast, context is smart-cast to LifecycleOwner, so the two later observers use the
     * same owner. A context that is not an owner throws ClassCastException at the cast.
     */
    fun observeViewModel(context: Context) {
        viewModel?.apply {
            (context as LifecycleOwner).let {
                inputsLocked?.observe(it) { disabled -> onDisabledChanged(this@PanNumberHandler, disabled) }
            }
            panErrorMessage?.observe(context) { error -> showPanError(this@PanNumberHandler, error) }
            errorColorRes?.observe(context) { colorRes -> onStrokeColorChanged(this@PanNumberHandler, context, colorRes) }
        }
    }

    /**
     * While the PAN field has focus the stroke always uses the configured primary colour, ignoring
     * colorRes; otherwise colorRes is applied as given.
     */
    private fun onStrokeColorChanged(handler: PanNumberHandler, context: Context, colorRes: Int) {
        if (handler.panEditText?.hasFocus() == true) {
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            ViewUtils.updateStrokeColor(
                context,
                handler.panBorderEditText,
                primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(
                context,
                handler.panBorderEditText,
                colorRes
            )
        }
    }

    private fun showPanError(handler: PanNumberHandler, error: String?) {
        if (error == null) {
            handler.panErrorText?.visibility = View.GONE
        } else {
            handler.panErrorText?.visibility = View.VISIBLE
            handler.panErrorText?.text = error
        }
    }

    /**
     * Disabling swaps the border background and dims the field and label. Enabling restores
     * opacity only; the background is not reset here.
     */
    private fun onDisabledChanged(handler: PanNumberHandler, disabled: Boolean) {
        handler.panEditText?.isEnabled = !disabled
        if (disabled) {
            handler.panBorderEditText?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            handler.panEditText?.alpha = 0.5f
            handler.panLabel?.alpha = 0.5f
        } else {
            handler.panEditText?.alpha = 1.0f
            handler.panLabel?.alpha = 1.0f
        }
    }
}
