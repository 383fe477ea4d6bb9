/*
 * Fills the order-summary bottom sheet when the flag turns true; false does nothing. The
 * transaction id, amount and standing-instruction params come from SdkUiInitializer.apiLayer, and
 * the fee, GST and order-detail data come from the activity and its viewModel. Each value goes
 * into a view found in activity.bottomSheetView. Optional rows are set GONE when their data is
 * absent or zero, and the close icon gets its listener last. Every lookup is null-safe, so a
 * missing sheet or view skips only its own part.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OrderDetailsAdapter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

internal class OrderSummaryObserver(
    private val activity: CheckoutActivity
) : Observer<Boolean> {
    override fun onChanged(showDetails: Boolean) {
        if (showDetails) {
            val bottomSheet = activity.bottomSheetView
            bottomSheet?.findViewById<TextView>(R.id.tvTxn)
                ?.let {
                    val txnPrefix = activity.getString(R.string.payu_txn_id_s)
                    val transactionId =
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId
                    // txnPrefix is a format string from resources, and the transaction id fills
                    // its placeholder.
                    it.text = String.format(txnPrefix, transactionId)
                }
            val tvSubtotalValue = bottomSheet?.findViewById<TextView>(R.id.tvSubtotalAmountValue)
            val tvConvenienceFeeValue = bottomSheet?.findViewById<TextView>(R.id.tvConvenienceFeeValue)
            val tvGstView = bottomSheet?.findViewById<LinearLayout>(R.id.tvGstView)
            val llConvenienceFeeLayout = bottomSheet?.findViewById<LinearLayout>(R.id.tvConvenienceFeeView)
            tvSubtotalValue?.let {
                val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
                it.text = activity.getString(R.string.amount_with_rupee_symbol, amount)
            }
            val baseAmount = activity.viewModel?.baseAmount
            // baseAmount is a string, so the row hides only for null or the exact text "0.0". For
            // example, "12.5" is shown as "12.50" inside the rupee-amount string.
            if (baseAmount != "0.0" && baseAmount != null) {
                tvConvenienceFeeValue?.let {
                    val amount = String.format("%.2f", baseAmount.toDouble())
                    it.text = activity.getString(R.string.amount_with_rupee_symbol, amount)
                }
            } else {
                llConvenienceFeeLayout?.visibility = View.GONE
            }
            val gstAmount = activity.viewModel?.gstAmount
            val tvGstValue = bottomSheet?.findViewById<TextView>(R.id.tvGSTValue)
            // GST follows the same rule. gstAmount "18" with gstText "18" yields "18.00(18%)"
            // inside the rupee-amount string.
            if (gstAmount != "0.0" && gstAmount != null) {
                tvGstValue?.let {
                    val amount = String.format("%.2f", activity.viewModel?.gstAmount?.toDouble())
                    val gstRate = activity.viewModel?.gstText
                    it.text = activity.getString(R.string.amount_with_rupee_symbol, "$amount($gstRate%)")
                }
            } else {
                tvGstView?.visibility = View.GONE
            }
            val payuSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
            // The standing-instruction rows are made visible only when SI params exist.
            if(payuSIParams != null) {
                bottomSheet?.findViewById<LinearLayout>(R.id.llSiOrderDetails)?.visibility = View.VISIBLE
                val tvAmount = bottomSheet?.findViewById<TextView>(R.id.tv_amount_value)
                val tvStartDate = bottomSheet?.findViewById<TextView>(R.id.tv_start_date_value)
                val tvEndDate = bottomSheet?.findViewById<TextView>(R.id.tv_end_date_value)
                tvAmount?.text = activity.getString(R.string.amount_with_rupee_symbol, payuSIParams.billingAmount)
                tvStartDate?.let {
                    val startDate = payuSIParams.paymentStartDate
                    // Converts year-month-day into day/month/year. An unparsable string is shown
                    // unchanged, and a null date leaves the text null.
                    it.text = try {
                        val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        startDate?.let { date -> outputFormat.format(inputFormat.parse(date)) }
                    } catch (_: ParseException) {
                        startDate
                    }
                }
                tvEndDate?.let {
                    val endDate = payuSIParams.paymentEndDate
                    it.text = try {
                        val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        endDate?.let { date -> outputFormat.format(inputFormat.parse(date)) }
                    } catch (_: ParseException) {
                        endDate
                    }
                }
            }

            // Both lookups use R.id.rcvCardDetails, so they give the same RecyclerView, which
            // shows only when orderDetailsList has entries.
            val rlList = bottomSheet?.findViewById<RecyclerView>(R.id.rcvCardDetails)
            val rcvCardDetails = bottomSheet?.findViewById<RecyclerView>(R.id.rcvCardDetails)

            if (!activity.orderDetailsList.isNullOrEmpty()) {
                //Generate List
                rlList?.visibility = View.VISIBLE

                rcvCardDetails?.layoutManager = LinearLayoutManager(activity)
                // The isNullOrEmpty check above rules out null, so this !! cannot throw.
                rcvCardDetails?.adapter = OrderDetailsAdapter(activity.orderDetailsList!!)

            } else {
                rlList?.visibility = View.GONE
            }
            // Wires the close icon with the same listener type that OffersObserver uses.
            bottomSheet?.findViewById<ImageView>(R.id.ivCloseIcon)
                ?.setOnClickListener(CloseIconClickListener(activity))
        }
    }
}
