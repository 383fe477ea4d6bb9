/*
 * Fills a mandate bottom sheet once its layout is inflated, using payment params read from
 * SdkUiInitializer's API layer. The amount line shows the formatted amount in bold. The validity
 * line shows start and end dates converted from yyyy-MM-dd to dd MMM yyyy. The policy line colours
 * the terms and privacy-policy phrases. The same call wires both click handlers, which forward to
 * the public listener properties, and proceed dismisses the sheet first.
 */
package com.payu.ui.view.customViews

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class MandateBottomSheetListener(val fragmentManager: FragmentManager, val tag: String) :
    RoundedCornerBottomSheet.OnBottomSheetListener {

    /**
     * Assigned only inside getInflatedView, so any use before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mandateAmountView: TextView
    private lateinit var validityView: TextView
    private lateinit var proceedButton: Button
    private lateinit var privacyPolicyView: TextView

    /**
     * Both listeners are read when a click happens, not when the handlers are wired, so setting
     * them after inflation still works. When a listener is null, the click does nothing beyond any
     * dismissal.
     */
    var proceedClickListener: View.OnClickListener? = null
    var privacyClickListener: View.OnClickListener? = null

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        mandateAmountView = view.findViewById(R.id.tvMandateAmountValue)
        validityView = view.findViewById(R.id.tvValidityValue)
        proceedButton = view.findViewById(R.id.btnProceed)
        privacyPolicyView = view.findViewById(R.id.tvPrivacyPolicy)

        val context = view.context

        // A missing or non-numeric amount falls back to 0.0, so "abc" still renders as a formatted
        // zero.
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        val formattedAmount = Utils.getFormattedAmount(amount, context)
        val amountString = SpannableStringBuilder()
            .append(context.getString(R.string.payu_upto))
            .append(" ")
        // The start index is taken after the prefix and space, so only the amount is bold. For
        // example, a 5-character prefix plus space makes the span run from index 5 to the end.
        val boldStartIndex = amountString.length
        amountString.append(formattedAmount)
        amountString.setSpan(
            StyleSpan(Typeface.BOLD),
            boldStartIndex,
            amountString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        mandateAmountView.text = amountString

        val startDate = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.paymentStartDate
        val startDateFormatted = Utils.formatDate(
            startDate,
            "yyyy-MM-dd",
            "dd MMM yyyy"
        )

        val endDate = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.paymentEndDate
        val endDateFormatted = Utils.formatDate(
            endDate,
            "yyyy-MM-dd",
            "dd MMM yyyy"
        )

        val validityText = context.getString(R.string.payu_otm_validity_value, startDateFormatted, endDateFormatted)

        validityView.text = validityText

        val privacyPolicyTextBuilder = SpannableStringBuilder()
            .append(context.getString(R.string.payu_proceeding_agree))
            .append(" ")
        val termsTextColor = context.resources.getColor(R.color.payu_color_282828)
        val termsColorSpan = ForegroundColorSpan(termsTextColor)
        // The index is captured before appending, so the colour span covers exactly the terms text
        // and not the preceding words.
        val startIndex = privacyPolicyTextBuilder.length
        privacyPolicyTextBuilder.append(context.getString(R.string.payu_terms))
        privacyPolicyTextBuilder.setSpan(
            termsColorSpan, startIndex, privacyPolicyTextBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        privacyPolicyTextBuilder.append(" ")
            .append(context.getString(R.string.payu_and))
            .append(" ")
        val policyTextColor = context.resources.getColor(R.color.payu_color_282828)
        val policyColorSpan = ForegroundColorSpan(policyTextColor)
        // The index is taken after " and " is appended, so only the privacy-policy phrase is
        // coloured.
        val policyStartIndex = privacyPolicyTextBuilder.length
        privacyPolicyTextBuilder.append(context.getString(R.string.payu_privacy_policy))
        privacyPolicyTextBuilder.setSpan(
            policyColorSpan,
            policyStartIndex,
            privacyPolicyTextBuilder.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        privacyPolicyView.text = privacyPolicyTextBuilder

        // The spans only colour text and are not clickable, so a tap anywhere in this view fires
        // the privacy listener.
        privacyPolicyView.setOnClickListener { view ->
            onPrivacyClick(view)
        }
        proceedButton.setOnClickListener { view ->
            onProceedClick(roundedCornerBottomSheet, view)
        }
    }

    private fun onPrivacyClick(view: View) {
        privacyClickListener?.onClick(view)
    }

    private fun onProceedClick(roundedCornerBottomSheet: RoundedCornerBottomSheet, view: View) {
        // The sheet is dismissed before the listener runs, and the listener receives the button
        // view as the click source.
        roundedCornerBottomSheet.dismiss()
        proceedClickListener?.onClick(view)
    }

    override fun bottomSheetAttach() {
        /* not required for now */
    }

    override fun bottomSheetDetach() {
        /* not required for now */
    }

    override fun handleBottomSheetClose() {
        /* not required for now */
    }
}
