/*
 * Binds an EMI tenure selector's views to an EmiViewModel. observeViewModel registers LiveData
 * observers that enable, dim, recolour and fill the tenure views, and onClick and onFocusChange
 * write user actions back into the same view model. The view fields and viewModel start null and
 * must be assigned by the owner. Every view update goes through ?., so a view that was never
 * assigned is skipped. Enabled state and opacity come together in updateAppearance, which the
 * phoneNumberVisible observers and the tenure-list observer all call.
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

class EmiTenureHandler(val activity: FragmentActivity) : View.OnClickListener, View.OnFocusChangeListener {
    var emiContainer: ConstraintLayout? = null
    var tenureContainer: ConstraintLayout? = null
    var tenureLabel: TextView? = null
    var selectedText: TextView? = null
    var subtitleText: TextView? = null
    var errorText: TextView? = null
    var badgeText: TextView? = null
    var subtitleView: TextView? = null
    var viewModel: EmiViewModel? = null

    /**
     * context is cast to LifecycleOwner without a check, so a context that is not an owner throws
     * ClassCastException. A null emiViewModel registers nothing, and the observers live only as
     * long as that owner.
     */
    fun observeViewModel(emiViewModel: EmiViewModel?, context: Context) {
        emiViewModel?.apply {
            (context as LifecycleOwner).let { lifecycleOwner ->
                phoneNumberVisible?.observe(lifecycleOwner, {onProcessingChanged(this@EmiTenureHandler, it)})
                // A true summary flag paints the container stroke with the configured primary
                // colour, falling back to one_payu_colorPrimary, darkens both texts and moves
                // focus to tenureContainer. A false flag resets the stroke to its default.
                emiSummaryVisible?.observe(lifecycleOwner, {onSelectionChanged(context, this@EmiTenureHandler, it)})
                interestText?.observe(lifecycleOwner, {setSubtitle(this@EmiTenureHandler, it)})
                emiAmountText?.observe(lifecycleOwner, {setSelectedLabel(this@EmiTenureHandler, it)})
                selectedBankCode?.observe(lifecycleOwner, {ignoreUpdate(this@EmiTenureHandler, it)})
                emiOptionsLiveData?.observe(lifecycleOwner, {onTenureListLoaded(this@EmiTenureHandler, it)})
                tenureLayoutVisible?.observe(lifecycleOwner, {setSubtitleVisible(this@EmiTenureHandler, it)})

            }
            (context as LifecycleOwner).let { lifecycleOwner ->
                emiAmountText?.observe(lifecycleOwner, {setSelectedValue(this@EmiTenureHandler, it)})
                interestText?.observe(lifecycleOwner, {refreshSubtitle(this@EmiTenureHandler, it)})
                phoneNumberVisible?.observe(lifecycleOwner, {onEnabledChanged(this@EmiTenureHandler, it)})
                noCostEmiSelected?.observe(lifecycleOwner, {onBadgeVisibilityChanged(this@EmiTenureHandler, context, it)})
                // cashbackText drives the error line: any non-null value is shown there.
                cashbackText?.observe(lifecycleOwner, {onErrorTextChanged(this@EmiTenureHandler, it)})
            }
        }
    }

    /**
     * A click pulls focus onto emiContainer, then switches the view model's layoutResId to the
     * tenure layout and validates all fields.
     */
    override fun onClick(view: View?) {
        emiContainer?.requestFocus()
        viewModel?.also {
            it.layoutResId.value = R.layout.layout_emi_tenure
            it.validateAllFields()
        }
    }

    /**
     * The focus state is written to emiSummaryVisible, and the observer of that value turns it
     * into the highlighted or plain stroke, keeping focus and highlight in step.
     */
    override fun onFocusChange(view: View?, gainFocus: Boolean) {
        viewModel?.emiSummaryVisible?.value = gainFocus
    }

    /**
     * processing true disables the selected text, subtitle and container and dims them through
     * updateAppearance. False enables and undims them.
     */
    private fun onProcessingChanged(handler: EmiTenureHandler, processing: Boolean) {
        handler.selectedText?.isEnabled = !processing
        handler.subtitleText?.isEnabled = !processing
        handler.emiContainer?.isEnabled = !processing
        handler.updateAppearance(processing)
    }

    private fun onSelectionChanged(context: Context, handler: EmiTenureHandler, show: Boolean) {
        if (show) {
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            ViewUtils.updateStrokeColor(
                context,
                handler.emiContainer,
                primaryColor,
                R.color.one_payu_colorPrimary
            )

            handler.selectedText?.setTextColor(
                ContextCompat.getColor(context, R.color.payu_color_0d1b2e))
            handler.subtitleText?.setTextColor(
                ContextCompat.getColor(context, R.color.payu_color_0d1b2e)
            )

            handler.tenureContainer?.requestFocus()
        } else {
            ViewUtils.updateStrokeColor(context, handler.emiContainer)
        }
    }

    /**
     * Disabling drops tenureLabel, emiContainer and selectedText to half opacity, resets the
     * container background and hides subtitleView. Enabling restores full opacity but does not
     * show subtitleView again; setSubtitleVisible decides that.
     */
    fun updateAppearance(disabled: Boolean) {
        if (disabled) {
            tenureLabel?.alpha = 0.5f
            emiContainer?.alpha = 0.5f
            selectedText?.alpha = 0.5f
            emiContainer?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            subtitleView?.visibility = View.GONE
        } else {
            tenureLabel?.alpha = 1.0f
            emiContainer?.alpha = 1.0f
            selectedText?.alpha = 1.0f

            // The string and colour lookups run only while the activity is neither finishing nor
            // destroyed. If selectedText still contains the select-installment placeholder, it is
            // recoloured with payu_color_8f9dbd.
            activity.also { activity ->
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (selectedText?.text?.contains(activity.getString(R.string.payu_select_installment)) == true) {
                        selectedText?.setTextColor(ContextCompat.getColor(activity,
                            R.color.payu_color_8f9dbd))
                    }
                }
            }
        }
    }

    private fun setSubtitle(handler: EmiTenureHandler, subtitle: String?) {
        handler.subtitleView?.text = subtitle
    }

    private fun setSelectedLabel(handler: EmiTenureHandler, label: String?) {
        handler.selectedText?.text = label
    }

    private fun ignoreUpdate(handler: EmiTenureHandler, code: String?) {
        // The value is observed but nothing in the view depends on it
    }

    /**
     * The list contents are not read; any emission only restores full opacity through
     * updateAppearance(false).
     */
    private fun onTenureListLoaded(handler: EmiTenureHandler, items: ArrayList<*>) {
        handler.updateAppearance(false)
    }

    private fun setSubtitleVisible(handler: EmiTenureHandler, visible: Boolean) {
        if (visible) {
            handler.subtitleView?.visibility = View.VISIBLE
        } else {
            handler.subtitleView?.visibility = View.GONE
        }
    }

    private fun setSelectedValue(handler: EmiTenureHandler, text: String?) {
        handler.selectedText?.text = text
    }

    private fun refreshSubtitle(handler: EmiTenureHandler, text: String?) {
        handler.subtitleView?.text = text
    }

    /**
     * Has the same effect as onProcessingChanged; both are registered on phoneNumberVisible.
     */
    private fun onEnabledChanged(handler: EmiTenureHandler, show: Boolean) {
        handler.selectedText?.isEnabled = !show
        handler.subtitleText?.isEnabled = !show
        handler.emiContainer?.isEnabled = !show
        handler.updateAppearance(show)
    }

    /**
     * The badge background is set again each time it is shown, using the configured primary colour
     * or one_payu_colorPrimary.
     */
    private fun onBadgeVisibilityChanged(handler: EmiTenureHandler, context: Context, show: Boolean) {
        if (show) {
            handler.badgeText?.visibility = View.VISIBLE
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            ViewUtils.updateBackgroundColor(context, handler.badgeText, primaryColor, R.color.one_payu_colorPrimary)
        } else {
            handler.badgeText?.visibility = View.GONE
        }
    }

    /**
     * Null hides errorText but leaves its old text in place, while an empty string still makes it
     * visible.
     */
    private fun onErrorTextChanged(handler: EmiTenureHandler, message: String?) {
        if (message != null) {
            handler.errorText?.text = message
            handler.errorText?.visibility = View.VISIBLE
        } else {
            handler.errorText?.visibility = View.GONE
        }
    }
}
