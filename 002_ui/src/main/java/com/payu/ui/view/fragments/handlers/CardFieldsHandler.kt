/*
 * Binds card-entry views to LiveData streams from a CardViewModel. Each observer passes the
 * emitted value to a companion helper, which takes the handler explicitly and updates its nullable
 * view fields, skipping any view that is null. When the number container gains focus, its stroke
 * is tinted and the number and expiry text darkened, then focus moves to the expiry container;
 * losing focus resets the stroke. Locking disables the number, expiry and container views and dims
 * them through applyDisabledStyle. Clicks request focus, switch the view model's layout resource
 * and post expiry and CVV errors for invalid fields. observeViewModel needs a context that is a
 * LifecycleOwner, or the cast throws ClassCastException.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

/**
 * Acts as both the click listener and the focus listener. Every companion helper reaches the
 * private view fields through the handler it is passed.
 */
class CardFieldsHandler(private val activity: FragmentActivity) : View.OnClickListener,
    View.OnFocusChangeListener {

    private var viewModel: EmiViewModel? = null
    private var numberField: TextView? = null
    private var expiryField: TextView? = null
    private var labelText: TextView? = null
    private var cvvView: TextView? = null
    private var cvvErrorText: TextView? = null
    private var numberContainer: ConstraintLayout? = null
    private var expiryContainer: ConstraintLayout? = null
    private var expiryError: TextView? = null

    private companion object {
        fun updateNumberState(context: Context, handler: CardFieldsHandler, hasFocus: Boolean) {
            if (hasFocus) {
                // Passes both the configured primary color and the default primary color resource
                // to ViewUtils. The configured color is null when there is no API layer or config.
                ViewUtils.updateStrokeColor(
                    context,
                    handler.numberContainer,
                    SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                handler.numberField?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_0d1b2e
                    )
                )
                handler.expiryField?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_0d1b2e
                    )
                )
                // Runs only after the stroke and text colors are set, so focus leaves the number
                // container once it has been restyled.
                handler.expiryContainer?.requestFocus()
            } else {
                ViewUtils.updateStrokeColor(context, handler.numberContainer)
            }
        }

        /** Shows or hides the expiry field error label. */
        fun setExpiryErrorVisible(handler: CardFieldsHandler, isVisible: Boolean) {
            if (isVisible) handler.expiryError?.visibility =
                View.VISIBLE else handler.expiryError?.visibility = View.GONE
        }

        /** Enables or disables all card input fields. */
        fun lockFields(handler: CardFieldsHandler, lock: Boolean?) {
            // lock!! throws NullPointerException if the LiveData emits null. The negation means
            // true disables the views.
            handler.numberField?.isEnabled = !lock!!
            handler.expiryField?.isEnabled = !lock!!
            handler.numberContainer?.isEnabled = !lock!!
            // The same flag drives the styling: true dims the label, container and number and
            // hides the expiry error, while false restores full opacity.
            handler.applyDisabledStyle(lock!!)
        }

        /** Shows or hides the CVV view and tints it with the primary color. */
        fun updateCvvState(handler: CardFieldsHandler, context: Context, visible: Boolean) {
            if (visible) {
                handler.cvvView?.visibility = View.VISIBLE
                ViewUtils.updateBackgroundColor(
                    context,
                    handler.cvvView,
                    SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                handler.cvvView?.visibility = View.GONE
            }
        }

        /** Displays a CVV error message or hides the label if null. */
        fun showCvvError(handler: CardFieldsHandler, text: String?) {
            if (text != null) {
                handler.cvvErrorText?.text = text
                handler.cvvErrorText?.visibility = View.VISIBLE
            } else handler.cvvErrorText?.visibility = View.GONE
        }

        fun ignoreText(handler: CardFieldsHandler, text: String?) {}

        fun setNumberError(handler: CardFieldsHandler, text: String?) {
            handler.numberField?.text = text
        }

        fun setNumberText(handler: CardFieldsHandler, text: String?) {
            handler.numberField?.text = text
        }

        fun setExpiryError(handler: CardFieldsHandler, text: String?) {
            handler.expiryError?.text = text
        }

        fun setExpiryText(handler: CardFieldsHandler, text: String?) {
            handler.expiryError?.text = text
        }

        /**
         * Restores the enabled styling when the supported payment types change.
         */
        fun onOptionsUpdated(handler: CardFieldsHandler, list: ArrayList<*>?) {
            // The list is never read. Any emission, including null, runs the enabled branch of
            // applyDisabledStyle.
            handler.applyDisabledStyle(false)
        }

        /** Locks (disables) or unlocks all card input fields; locked must not be null. */
        fun setFieldsLocked(handler: CardFieldsHandler, locked: Boolean?) {
            // Same steps as lockFields. Both are wired to phoneNumberVisible, so one emission sets
            // the enabled flags twice to the same value.
            handler.numberField?.isEnabled = !locked!!
            handler.expiryField?.isEnabled = !locked!!
            handler.numberContainer?.isEnabled = !locked!!
            handler.applyDisabledStyle(locked!!)
        }
    }

    /**
     * Every call registers a fresh set of observers. Calling this twice doubles each callback, and
     * the observers stop when the owner is destroyed.
     */
    fun observeViewModel(cardViewModel: CardViewModel, context: Context) {
        // phoneNumberVisible is observed here and again for lockFields; both apply the same negation,
        // so the result does not depend on their order.
        cardViewModel.phoneNumberVisible?.observe(context as LifecycleOwner) { locked: Boolean? ->
            setFieldsLocked(this, locked)
        }
        // The lambda parameter is a non-null Boolean, and the value is passed straight through as
        // the focus flag.
        cardViewModel.emiSummaryVisible?.observe(context as LifecycleOwner) { hasFocus: Boolean ->
            updateNumberState(
                context,
                this,
                hasFocus
            )
        }
        cardViewModel.expiryError?.observe(context as LifecycleOwner) { text: String? ->
            setExpiryError(this, text)
        }
        // emiAmountText has a second observer below; both put the emitted text into the number field
        // itself, not a separate label.
        cardViewModel.emiAmountText?.observe(context as LifecycleOwner) { text: String? ->
            setNumberError(this, text)
        }
        cardViewModel.selectedBankCode?.observe(context as LifecycleOwner) { text: String? ->
            ignoreText(this, text)
        }
        cardViewModel.emiOptionsLiveData
            ?.observe(context as LifecycleOwner) { list: java.util.ArrayList<*>? ->
                onOptionsUpdated(this, list)
            }
        cardViewModel.tenureLayoutVisible?.observe(context as LifecycleOwner) { isVisible ->
            setExpiryErrorVisible(this, isVisible)
        }
        cardViewModel.emiAmountText?.observe(context as LifecycleOwner) { text ->
            setNumberText(this, text)
        }
        cardViewModel.expiryError?.observe(context as LifecycleOwner) { text ->
            setExpiryText(this, text)
        }
        cardViewModel.phoneNumberVisible?.observe(context as LifecycleOwner) { lock ->
            lockFields(this, lock)
        }
        // true shows the CVV view and tints its background with the primary color; false removes
        // it from layout with GONE.
        cardViewModel.noCostEmiSelected?.observe(context as LifecycleOwner) { visible ->
            updateCvvState(this, context, visible)
        }
        cardViewModel.cvvError?.observe(context as LifecycleOwner) { text ->
            showCvvError(this, text)
        }
    }

    /**
     * Focus is requested first, then the layout resource is switched. Each later step runs only
     * when its valid flag is false, so fields that are already valid keep their current error
     * values.
     */
    override fun onClick(v: View?) {
        numberContainer?.requestFocus()
        viewModel?.layoutResId?.value = R.layout.layout_emi_tenure
        viewModel?.takeIf { !it.cardNumberValid }?.validateCardNumber()
        viewModel?.takeIf { !it.expiryValid }?.let {
            // Error texts come from the view model's appContext, so they resolve without this
            // handler's activity.
            it.expiryError.value = it.appContext.getString(R.string.payu_invalid_expiry)
        }
        viewModel?.takeIf { !it.cvvValid }?.let {
            it.cvvError.value = it.appContext.getString(R.string.payu_cvv_error)
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Publishes focus into emiSummaryVisible. Nothing happens while viewModel is null.
        viewModel?.emiSummaryVisible?.value = hasFocus
    }

    /**
     * Applies or removes the visual disabled state on the label, number container and number field
     */
    private fun applyDisabledStyle(disabled: Boolean) {
        if (disabled) {
            labelText?.alpha = 0.5f
            numberContainer?.alpha = 0.5f
            numberField?.alpha = 0.5f
            numberContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            // Disabling hides the expiry error, but enabling does not show it again; after that,
            // tenureLayoutVisible emissions decide its visibility.
            expiryError?.visibility = View.GONE
        } else {
            // Opacity is restored before the finishing check, so it is reset even when the early
            // return skips the recoloring.
            labelText?.alpha = 1.0f
            numberContainer?.alpha = 1.0f
            numberField?.alpha = 1.0f
            // Don't reset color if activity is finishing or destroyed
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            // Use the hint color while the field still shows the select-installment prompt
            val currentText = numberField?.text
            // This uses contains, not equals, so a longer text that includes the
            // select-installment prompt still gets payu_color_8f9dbd. Any other text keeps its
            // current color.
            if (currentText != null && currentText.contains(
                    activity.getString(R.string.payu_select_installment)
                )
            ) {
                numberField?.setTextColor(
                    ContextCompat.getColor(
                        activity, R.color.payu_color_8f9dbd
                    )
                )
            }
        }
    }
}
