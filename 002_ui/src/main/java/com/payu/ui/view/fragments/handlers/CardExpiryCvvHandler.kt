/*
 * Keeps a card form's expiry and CVV inputs in step with an EmiViewModel, in both directions.
 * Edits reach onInputChanged through CardFormatTextWatcher instances, and focus changes reach
 * onFocusChange. Both write inputs, flags and LiveData values on the view model. Observers
 * registered in bindObservers turn those values back into view changes: error strokes and
 * messages, focus highlights, locking, the focus hand-off from expiry to CVV, keyboard dismissal
 * and tooltips. bindViews must run before bindObservers, because the view fields start null and
 * the tooltip observers dereference the icons with !!.
 */
package com.payu.ui.view.fragments.handlers

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardFormatTextWatcher
import com.payu.ui.view.fragments.FieldChangeListener
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardViewModel

class CardExpiryCvvHandler(
    cardBaseViewModel: CardViewModel
) : FieldChangeListener, View.OnFocusChangeListener {

    /**
     * The CardViewModel is held under the EmiViewModel type, so only EmiViewModel members are
     * reached directly.
     */
    private val viewModel: EmiViewModel = cardBaseViewModel
    /**
     * Every view reference stays null until bindViews looks it up. All later accesses use safe
     * calls, except the two tooltip icons in bindObservers.
     */
    private var etExpiry: EditText? = null
    private var etCvv: EditText? = null
    /**
     * These are the group size and separator for the expiry watcher; the CVV watcher gets its own
     * literal values instead.
     */
    private val singleRowGroupSize = 3
    private val separator = '/'
    private var expiryFieldTextWatcher: CardFormatTextWatcher? = null
    private var cvvFieldTextWatcher: CardFormatTextWatcher? = null

    private var rlCvv: ConstraintLayout? = null
    private var rlExpiry: ConstraintLayout? = null
    private var tvErrorCvv: TextView? = null
    private var tvErrorExpiry: TextView? = null
    private var tvCvv: TextView? = null
    private var tvExpiry: TextView? = null

    private var ivToolTipExpiry: ImageView? = null
    private var ivToolTipCvv: ImageView? = null

    fun bindViews(view: View) {
        etExpiry = view.findViewById(R.id.etExpiry)
        etCvv = view.findViewById(R.id.etCvv)
        rlCvv = view.findViewById(R.id.rlCvv)
        rlExpiry = view.findViewById(R.id.rlExpiry)
        tvErrorCvv = view.findViewById(R.id.tvErrorCvv)
        tvErrorExpiry = view.findViewById(R.id.tvErrorExpiry)
        tvCvv = view.findViewById(R.id.tvCvv)
        tvExpiry = view.findViewById(R.id.tvExpiry)
        ivToolTipExpiry = view.findViewById(R.id.ivToolTipExpiry)
        ivToolTipCvv = view.findViewById(R.id.ivToolTipCvv)

        // The CVV watcher gets 6 and a NUL separator character. Both watchers receive this handler
        // as listener, so their edits arrive in onInputChanged, which tells the fields apart by
        // view id.
        etCvv?.let {
            cvvFieldTextWatcher = CardFormatTextWatcher(
                it,
                6,
                '\u0000',
                this
            )
        }
        etExpiry?.let {
            expiryFieldTextWatcher = CardFormatTextWatcher(
                it,
                singleRowGroupSize,
                separator,
                this
            )
        }

        // A watcher is non-null whenever its field was found, since both come from the same
        // lookup, so a missing field simply skips its listener.
        etExpiry?.addTextChangedListener(expiryFieldTextWatcher)
        etCvv?.addTextChangedListener(cvvFieldTextWatcher)
        // One listener serves both fields, so onFocusChange checks the view id and updates the
        // state of the matching field.
        etExpiry?.onFocusChangeListener = this
        etCvv?.onFocusChangeListener = this
        // Tapping the icon sets tooltipVisible and publishes a ToolTipModel built from two string
        // resources. The expiryTooltip observer in bindObservers then shows it anchored at this
        // icon.
        ivToolTipExpiry?.setOnClickListener {
            viewModel.tooltipVisible.value = true
            viewModel.expiryTooltip.value = ToolTipModel(
                viewModel.appContext.getString(R.string.payu_card_expiry),
                viewModel.appContext.getString(R.string.payu_credit_card_expiry), null)
        }
        // Building the CVV tooltip is left to the view model; whatever it posts to cvvTooltip is
        // shown as an image tooltip by the observer below.
        ivToolTipCvv?.setOnClickListener {
            viewModel.showCvvTooltip()
        }
    }

    /**
     * The activity is the lifecycle owner, so these observers stop when it is destroyed. Most
     * lambdas forward to a companion helper, passing this handler explicitly.
     */
    fun bindObservers(context: FragmentActivity) {
        viewModel.apply {
            cvvError.observe(context) { e ->
                showCvvError(context, this@CardExpiryCvvHandler, e)
            }
            expiryError.observe(context) { e ->
                showExpiryError(context, this@CardExpiryCvvHandler, e)
            }
            cardInfoLocked.observe(context) { locked ->
                updateFieldsLocked(this@CardExpiryCvvHandler, locked)
            }
            // Fields chain here: focusing etCvv fires onFocusChange for the CVV field, which
            // reruns onCvvChanged and applies the CVV highlight unless an error is shown.
            expiryValidLiveData.observe(context) { requestFocus ->
                focusCvvWhenReady(this@CardExpiryCvvHandler, requestFocus)
            }
            cvvValidLiveData.observe(context) { focusLost ->
                dismissCvvKeyboard(this@CardExpiryCvvHandler, focusLost)
            }
            // The same crossing applies to highlights: cvvFocusError goes to setExpiryValid, which
            // strokes rlCvv.
            cvvFocusError.observe(context) { isValid ->
                setExpiryValid(context, this@CardExpiryCvvHandler, isValid)
            }
            expiryErrorVisible.observe(context) { isValid ->
                setCvvValid(context, this@CardExpiryCvvHandler, isValid)
            }
            cardNumberFormValid.observe(context) { isDeviating ->
                acknowledge(isDeviating)
            }

            // A null ToolTipModel is skipped. The icon is dereferenced with !!, so bindViews must
            // have found it before any tooltip value arrives.
            expiryTooltip.observe(context) { toolTipData ->
                if (toolTipData != null)
                    ViewUtils.showTextToolTip(
                        context,
                        ivToolTipExpiry!!,
                        null,
                        toolTipData
                    )
            }
            cvvTooltip.observe(context) { toolTipData ->
                if (toolTipData != null)
                    ViewUtils.showImageToolTip(
                        context,
                        ivToolTipCvv!!,
                        null,
                        toolTipData
                    )
            }
            // Every edit in either field sets inputChanged to true, so typing closes any open
            // tooltip; a false value does nothing.
            inputChanged.observe(context) {
                if (it) hideToolTips(it)
            }
        }
    }

    /**
     * Ids other than the two fields are ignored. Each branch stores the raw text, flags the change
     * for the tooltip observer, reruns validation and republishes the validity. It is set on every
     * keystroke, so observers react even when the value has not changed.
     */
    override fun onInputChanged(id: Int, input: String) {
        when (id) {
            R.id.etCvv -> {
                viewModel.cvvInput = input
                viewModel.inputChanged.value = true
                viewModel.onCvvChanged()
                // A valid CVV hides the keyboard and clears focus through the cvvValidLiveData
                // observer. An invalid one leaves the keyboard open.
                viewModel.cvvValidLiveData.value = viewModel.cvvValid
            }
            R.id.etExpiry -> {
                viewModel.expiryInput = input
                viewModel.inputChanged.value = true
                viewModel.validateExpiry()
                // A valid expiry moves focus to the CVV field through the expiryValidLiveData observer.
                viewModel.expiryValidLiveData.value = viewModel.expiryValid
            }
        }
    }

    /**
     * Gaining focus revalidates, marks the field focused and highlights it. Losing focus
     * revalidates and then either clears the field's error or posts its message, which
     * showExpiryError or showCvvError renders.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        // Expiry field state
        if (view?.id == R.id.etExpiry) viewModel.apply {
            if (hasFocus) {
                validateExpiry()
                expiryFocused = true
                // Highlight the field only while no error is shown
                if (expiryError.value == null) {
                    expiryErrorVisible.value = true
                }
            } else {
                expiryFocused = false
                validateExpiry()
                // This handler posts error text only on blur, so a partly typed expiry is not
                // marked red while the user is still in the field.
                if (expiryValid) expiryError.value = null
                else expiryError.value = appContext.getString(R.string.payu_invalid_expiry)
            }
        }

        // CVV field state
        if (view?.id == R.id.etCvv) viewModel.apply {
            if (hasFocus) {
                onCvvChanged()
                cvvFocused = true
                // Highlight the field only while no error is shown
                if (cvvError.value == null) {
                    cvvFocusError.value = true
                }
            } else {
                cvvFocused = false
                onCvvChanged()
                if (cvvValid) cvvError.value = null
                else cvvError.value = appContext.getString(R.string.payu_cvv_error)
            }
        }
    }

    /**
     * The helpers cannot see an instance, so observer lambdas pass this@CardExpiryCvvHandler.
     * Because they sit in the same class, they can still reach its private views.
     */
    companion object {

        /**
         * Null means no error: the stroke reverts to ViewUtils' default and the message is removed
         * from layout. Any other string, even an empty one, strokes rlCvv with the red colour
         * resource and shows the text.
         */
        private fun showCvvError(
            activity: Activity,
            handler: CardExpiryCvvHandler,
            error: String?
        ) {
            if (error == null) {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlCvv
                )
                handler.tvErrorCvv?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlCvv,
                    R.color.payu_color_de350b
                )
                handler.tvErrorCvv?.visibility = View.VISIBLE
                handler.tvErrorCvv?.text = error
            }
        }

        /**
         * This works like showCvvError, but for rlExpiry and tvErrorExpiry, driven by expiryError.
         */
        private fun showExpiryError(
            activity: Activity,
            handler: CardExpiryCvvHandler,
            error: String?
        ) {
            if (error == null) {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlExpiry
                )
                handler.tvErrorExpiry?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlExpiry,
                    R.color.payu_color_de350b
                )
                handler.tvErrorExpiry?.visibility = View.VISIBLE
                handler.tvErrorExpiry?.text = error
            }
        }

        /**
         * Locking disables both inputs, sets the rounded-corner background on both containers and
         * dims inputs and labels to half opacity. Unlocking re-enables them and restores full
         * opacity but does not touch the backgrounds.
         */
        private fun updateFieldsLocked(
            handler: CardExpiryCvvHandler,
            locked: Boolean
        ) {
            handler.etCvv?.isEnabled = !locked
            handler.etExpiry?.isEnabled = !locked
            if (locked) {
                handler.rlCvv?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.rlExpiry?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                handler.etCvv?.alpha = 0.5f
                handler.etExpiry?.alpha = 0.5f
                handler.tvCvv?.alpha = 0.5f
                handler.tvExpiry?.alpha = 0.5f
            } else {
                handler.etCvv?.alpha = 1.0f
                handler.etExpiry?.alpha = 1.0f
                handler.tvCvv?.alpha = 1.0f
                handler.tvExpiry?.alpha = 1.0f
            }
        }

        /**
         * Only true requests focus; false, from an invalid expiry, leaves focus where it is.
         */
        private fun focusCvvWhenReady(handler: CardExpiryCvvHandler, shouldRequest: Boolean) {
            if (shouldRequest) handler.etCvv?.requestFocus()
        }

        /**
         * Clearing focus from etCvv fires the blur branch of onFocusChange, so a valid CVV also
         * has its error cleared there.
         */
        private fun dismissCvvKeyboard(handler: CardExpiryCvvHandler, shouldDismiss: Boolean) {
            if (shouldDismiss) {
                handler.etCvv?.let { ViewUtils.hideSoftKeyboard(it) }
                handler.etCvv?.clearFocus()
            }
        }

        /**
         * True strokes rlCvv with the configured primary colour, which is null when apiLayer or
         * its config is absent, together with the one_payu_colorPrimary resource, and hides the
         * CVV error text. False restores the default stroke but leaves the error text as it is.
         */
        private fun setExpiryValid(
            activity: Activity,
            handler: CardExpiryCvvHandler,
            isValid: Boolean
        ) {
            if (isValid) {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlCvv,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                handler.tvErrorCvv?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, handler.rlCvv)
            }
        }

        /**
         * This mirrors setExpiryValid for rlExpiry and tvErrorExpiry, driven by
         * expiryErrorVisible.
         */
        private fun setCvvValid(
            activity: Activity,
            handler: CardExpiryCvvHandler,
            isValid: Boolean
        ) {
            if (isValid) {
                ViewUtils.updateStrokeColor(
                    activity,
                    handler.rlExpiry,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                handler.tvErrorExpiry?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, handler.rlExpiry)
            }
        }

        private fun acknowledge(isDeviating: Boolean) {
            // The value is observed but not used here
        }

        private fun hideToolTips(toolTipShow: Boolean) {
            if (toolTipShow) {
                ViewUtils.hideToolTip()
            }
        }
    }
}
