/*
 * Connects the expiry and CVV input fields of an EMI card form to an EmiViewModel and keeps the
 * two sides in step. Typed text and focus changes flow from the fields into the view model. Its
 * LiveData flows back to drive error strokes and messages, disabled styling, auto-advancing focus,
 * the keyboard and tooltips. The handler keeps the found views in nullable fields, so bindViews
 * must run before observeViewModel for any observer to change the screen.
 */
package com.payu.ui.view.fragments.handlers

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.EmiViewModel

/**
 * Acts as both the InputChangeListener handed to each CardInputFormatter and the focus listener of
 * both fields, so one instance routes every field event by view id.
 */
internal open class ExpiryCvvHandler(
    private val viewModel: EmiViewModel
) : InputChangeListener, View.OnFocusChangeListener {

    /**
     * Grouping and separator handed to the expiry formatter; the CVV formatter gets its own
     * literal arguments instead.
     */
    private val groupSize = 3
    private val separator = '/'

    private var expiryEditText: EditText? = null
    private var cvvEditText: EditText? = null
    private var expiryWatcher: CardInputFormatter? = null
    private var cvvWatcher: CardInputFormatter? = null
    private var cvvLayout: ConstraintLayout? = null
    private var expiryLayout: ConstraintLayout? = null
    private var cvvErrorText: TextView? = null
    private var expiryErrorText: TextView? = null
    private var cvvLabel: TextView? = null
    private var expiryLabel: TextView? = null
    private var expiryTooltipIcon: ImageView? = null
    private var cvvTooltipIcon: ImageView? = null

    /**
     * Looks up every view once and stores it, so later observers work on these references. Any id
     * missing from the layout leaves its field null, and the safe calls then skip that view.
     */
    fun bindViews(view: View) {
        expiryEditText = view.findViewById(R.id.etExpiry)
        cvvEditText = view.findViewById(R.id.etCvv)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvLabel = view.findViewById(R.id.tvCvv)
        expiryLabel = view.findViewById(R.id.tvExpiry)
        expiryTooltipIcon = view.findViewById(R.id.ivToolTipExpiry)
        cvvTooltipIcon = view.findViewById(R.id.ivToolTipCvv)

        // Each formatter is created only when its field was found, passing this handler so typed
        // text comes back through onInputChanged.
        cvvEditText?.let {
            cvvWatcher = CardInputFormatter(it, 6, '\u0000', this)
        }
        expiryEditText?.let {
            expiryWatcher = CardInputFormatter(it, groupSize, separator, this)
        }

        // Watchers are attached after creation. If a field was missing, its watcher stays null and
        // the safe call never runs.
        expiryEditText?.addTextChangedListener(expiryWatcher)
        cvvEditText?.addTextChangedListener(cvvWatcher)
        expiryEditText?.onFocusChangeListener = this
        cvvEditText?.onFocusChangeListener = this

        expiryTooltipIcon?.setOnClickListener { viewModel.showExpiryTooltip() }
        cvvTooltipIcon?.setOnClickListener { viewModel.showCvvTooltip() }
    }

    /**
     * Precondition: bindViews has already run, because each observer reads the stored views.
     */
    fun observeViewModel(activity: Activity) {
        // The unchecked cast throws ClassCastException when the activity is not a LifecycleOwner,
        // so callers must pass one.
        val lifecycleOwner = activity as LifecycleOwner
        // A null error restores the default stroke and hides the message. Any non-null string
        // turns the border red and shows that string.
        viewModel.cvvError.observe(lifecycleOwner) { error: String? ->
            if (error == null) {
                ViewUtils.updateStrokeColor(activity, cvvLayout)
                cvvErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, cvvLayout, R.color.payu_color_de350b)
                cvvErrorText?.visibility = View.VISIBLE
                cvvErrorText?.text = error
            }
        }
        viewModel.expiryError.observe(lifecycleOwner) { error: String? ->
            if (error == null) {
                ViewUtils.updateStrokeColor(activity, expiryLayout)
                expiryErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, expiryLayout, R.color.payu_color_de350b)
                expiryErrorText?.visibility = View.VISIBLE
                expiryErrorText?.text = error
            }
        }
        // A true value locks both fields: it disables input and dims fields and labels to half
        // opacity. A false value re-enables them and restores full opacity.
        viewModel.cardInfoLocked.observe(lifecycleOwner) { disabled: Boolean ->
            cvvEditText?.isEnabled = !disabled
            expiryEditText?.isEnabled = !disabled
            if (disabled) {
                cvvLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                expiryLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                cvvEditText?.alpha = 0.5f
                expiryEditText?.alpha = 0.5f
                cvvLabel?.alpha = 0.5f
                expiryLabel?.alpha = 0.5f
            } else {
                cvvEditText?.alpha = 1.0f
                expiryEditText?.alpha = 1.0f
                cvvLabel?.alpha = 1.0f
                expiryLabel?.alpha = 1.0f
            }
        }
        // A valid expiry moves focus straight to CVV, so the user can keep typing without tapping.
        viewModel.expiryValidLiveData.observe(lifecycleOwner) { valid: Boolean ->
            if (valid) {
                cvvEditText?.requestFocus()
            }
        }
        // A valid CVV ends entry by hiding the keyboard and dropping focus.
        viewModel.cvvValidLiveData.observe(lifecycleOwner) { valid: Boolean ->
            if (valid) {
                cvvEditText?.let { ViewUtils.hideSoftKeyboard(it) }
                cvvEditText?.clearFocus()
            }
        }
        // A true value draws the stroke in the configured primary color, with
        // R.color.one_payu_colorPrimary also passed, and hides any CVV error text. A false value
        // restores the default stroke.
        viewModel.cvvFocusError.observe(lifecycleOwner) { cvvError: Boolean ->
            if (cvvError) {
                ViewUtils.updateStrokeColor(
                    activity,
                    cvvLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                cvvErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, cvvLayout)
            }
        }
        viewModel.expiryErrorVisible.observe(lifecycleOwner) { error: Boolean ->
            if (error) {
                ViewUtils.updateStrokeColor(
                    activity,
                    expiryLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                expiryErrorText?.visibility = View.GONE
            } else {
                ViewUtils.updateStrokeColor(activity, expiryLayout)
            }
        }
        viewModel.cardNumberFormValid.observe(lifecycleOwner) { }
        // A null model shows nothing. A non-null one is anchored on the icon with !!, so this
        // throws if bindViews did not find ivToolTipExpiry; the CVV tooltip below works the same
        // way.
        viewModel.expiryTooltip.observe(lifecycleOwner) { toolTipModel: ToolTipModel? ->
            toolTipModel?.let {
                ViewUtils.showTextToolTip(activity, expiryTooltipIcon!!, null, it)
            }
        }
        viewModel.cvvTooltip.observe(lifecycleOwner) { toolTipModel: ToolTipModel? ->
            toolTipModel?.let {
                ViewUtils.showImageToolTip(activity, cvvTooltipIcon!!, null, it)
            }
        }
        // Only a true value closes the open tooltip, so typing dismisses it.
        viewModel.inputChanged.observe(lifecycleOwner) { shouldHide: Boolean ->
            if (shouldHide) {
                ViewUtils.hideToolTip()
            }
        }
    }

    /**
     * Sends the formatter's text to the matching view model property by view id; any other id is
     * ignored.
     */
    override fun onInputChanged(input: String, id: Int) {
        when (id) {
            R.id.etCvv -> viewModel.cvvInput = input
            R.id.etExpiry -> viewModel.expiryInput = input
        }
    }

    /**
     * Focus changes are routed by view id to the callback of the field that changed.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // A null view or an unknown id falls through without notifying the view model.
        when (view?.id) {
            R.id.etExpiry -> viewModel.onExpiryFocusChanged(hasFocus)
            R.id.etCvv -> viewModel.onCvvFocusChanged(hasFocus)
        }
    }
}
