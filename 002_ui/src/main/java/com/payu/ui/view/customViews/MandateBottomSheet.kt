/*
 * Shows the mandate details bottom sheet. The Builder creates a RoundedCornerBottomSheet for the
 * upi_otm_details_bottom_sheet layout, registers itself as that sheet's listener, and wraps it
 * with the fragment manager and tag in a MandateBottomSheet. When getInflatedView runs, the
 * Builder finds its four views and fills the amount, validity dates and terms text from the
 * payment params in SdkUiInitializer.apiLayer. It also wires the two clicks: proceed dismisses the
 * sheet before calling proceedClickListener, and the privacy text only forwards to
 * privacyClickListener.
 */
package com.payu.ui.view.customViews

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.text.color
import androidx.fragment.app.FragmentManager
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class MandateBottomSheet(
    private val fragmentManager: FragmentManager,
    private val tag: String,
    private val bottomSheet: RoundedCornerBottomSheet
) {
    /**
     * The Builder is both the builder and the sheet's listener, so the click listeners are read
     * from it at click time. A listener set after build() still takes effect.
     */
    class Builder(
        private val fragmentManager: FragmentManager,
        private val tag: String
    ) : RoundedCornerBottomSheet.OnBottomSheetListener {

        /**
         * These fields are assigned only in getInflatedView, so reading any of them earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mandateAmountView: TextView
        private lateinit var validityView: TextView
        private lateinit var privacyPolicyView: TextView
        private lateinit var proceedButton: Button

        /**
         * Invoked after the proceed button is clicked and the bottom sheet is dismissed.
         */
        var proceedClickListener: View.OnClickListener? = null

        /**
         * Invoked when the privacy policy text of the bottom sheet is clicked.
         */
        var privacyClickListener: View.OnClickListener? = null

        companion object {
            @Suppress("kotlin:S6311")
            private fun onPrivacyClicked(builder: Builder, view: View) {
                builder.privacyClickListener?.onClick(view)
            }

            /**
             * The sheet is dismissed before the listener is notified. With a null
             * proceedClickListener, the click still closes the sheet.
             */
            private fun onProceedClicked(
                bottomSheet: RoundedCornerBottomSheet,
                builder: Builder,
                view: View
            ) {

                bottomSheet.dismiss()
                builder.proceedClickListener?.onClick(view)
            }

        }

        /**
         * The interface requires the attach, detach and close callbacks, but they do nothing here.
         */
        override fun bottomSheetAttach() {
            // no impl
        }

        override fun bottomSheetDetach() {
            // no impl
        }

        override fun handleBottomSheetClose() {
            // no impl
        }

        @SuppressLint("SetTextI18n")
        override fun getInflatedView(view: View, bottomSheet: RoundedCornerBottomSheet) {
            mandateAmountView = view.findViewById(R.id.tvMandateAmountValue)
            validityView = view.findViewById(R.id.tvValidityValue)
            proceedButton = view.findViewById(R.id.btnProceed)
            privacyPolicyView = view.findViewById(R.id.tvPrivacyPolicy)

            val context = view.context

            // A missing or unparsable amount is shown as zero
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
            val formattedAmount = Utils.getFormattedAmount(amount, context)
            // The text is the upto string, a space, then the formatted amount, and only the amount
            // is bold. For example, an amount of "1500.50" parses to 1500.5 before formatting.
            mandateAmountView.text = SpannableStringBuilder()
                .append(context.getString(R.string.payu_upto))
                .append(" ")
                .bold {
                    append(formattedAmount)
                }

            // Both dates are read with the pattern yyyy-MM-dd and written as dd MMM yyyy. Either
            // date reaches formatDate as null when apiLayer, the params or payUSIParams are
            // absent.
            validityView.text = context.getString(
                R.string.payu_otm_validity_value,
                (Utils.formatDate(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.paymentStartDate,
                    "yyyy-MM-dd", "dd MMM yyyy"
                )
                        ),
                (Utils.formatDate(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.paymentEndDate,
                    "yyyy-MM-dd",
                    "dd MMM yyyy"
                )
                        )
            )

            // Only the terms and privacy phrases get the 282828 color. The rest stays in the
            // view's default text color.
            privacyPolicyView.text =

                SpannableStringBuilder()
                    .append(context.getString(R.string.payu_proceeding_agree))
                    .append(" ")
                    .color(context.resources.getColor(R.color.payu_color_282828)) {
                        append(context.getString(R.string.payu_terms))
                    }
                    .append(" ")
                    .append(context.getString(R.string.payu_and))
                    .append(" ")
                    .color(context.resources.getColor(R.color.payu_color_282828)) {
                        append(context.getString(R.string.payu_privacy_policy))
                    }

            // The listener is set on the whole TextView, so a tap anywhere on it fires
            // privacyClickListener, not just on the colored phrases.
            privacyPolicyView.setOnClickListener { onPrivacyClicked(this, it) }
            // The lambda captures the bottomSheet passed into this call, so proceed dismisses the
            // same sheet that supplied the view.
            proceedButton.setOnClickListener { onProceedClicked(bottomSheet, this, it) }

        }

        /**
         * Creates the bottom sheet and registers this builder as its listener.
         */
        fun build(): MandateBottomSheet {
            val bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.upi_otm_details_bottom_sheet)
            bottomSheet.setListener(this)

            // The returned object holds the same sheet this builder is registered on.
            return MandateBottomSheet(fragmentManager, tag, bottomSheet)
        }

    }
}
