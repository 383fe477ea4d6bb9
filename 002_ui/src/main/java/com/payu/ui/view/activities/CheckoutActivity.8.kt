package com.payu.ui.view.activities

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OrderDetails
import com.payu.base.models.calculateEmi.NceDiscount
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OrderDetailsListAdapter
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener {
    var viewModel: CheckoutViewModel? = null
    var imageView: ImageView? = null
    var layoutView: View? = null
    var payButton: Button? = null
    var stringValue: String? = null
    var orderDetailsList: ArrayList<OrderDetails>? = null


    /**
     * Fills the order-summary rows inside the given view from SdkUiInitializer and InternalConfig.
     * A null view makes every lookup null, so nothing changes. The EMI branch also rewrites zero
     * discount fields to null on shared InternalConfig objects.
     */
    fun updateOrderSummary(view: View?) {
        // order summary
        view?.findViewById<TextView>(R.id.tvTxn)?.let {
            it.text = String.format(
                getString(R.string.payu_txn_id_s),
                SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId
            )
        }
        val tvSubTotal = view?.findViewById<TextView>(R.id.tvSubtotalAmount)
        val tvSubTotalValue = view?.findViewById<TextView>(R.id.tvSubtotalAmountValue)
        val tvNoConvenienceFeeValue = view?.findViewById<TextView>(R.id.tvConvenienceFeeValue)
        val tvNoConvenienceFeeGstValue = view?.findViewById<TextView>(R.id.tvGSTValue)
        val tvNoConvenienceFeeGst = view?.findViewById<Group>(R.id.tvGstView)
        val tvNoConvenienceFeeView = view?.findViewById<Group>(R.id.tvConvenienceFeeView)
        val tvInstantOfferDiscountValue = view?.findViewById<TextView>(R.id.tvOfferDiscountValue)
        val tvOfferCashBackValue = view?.findViewById<TextView>(R.id.tvOfferCashBackValue)
        val lvOfferCashBackView = view?.findViewById<ConstraintLayout>(R.id.lvOfferCashBackView)
        val lvTotalAmountView = view?.findViewById<Group>(R.id.lvTotalamtView)
        val tvTotalAmtValue = view?.findViewById<TextView>(R.id.tvTotalAmtValue)
        val tvTotalAmt = view?.findViewById<TextView>(R.id.tvTotalAmt)
        val lvInterestChargedView = view?.findViewById<Group>(R.id.lvInterestView)
        val tvInterestChargedValue = view?.findViewById<TextView>(R.id.tvInterestChargedValue)
        val lvNoCostEmiDiscountView = view?.findViewById<Group>(R.id.lvNoCostDiscountView)
        val tvNoCostInstantDiscountValue = view?.findViewById<TextView>(R.id.tvNoCostDiscountValue)
        val lvNoCostOfferCashBackView = view?.findViewById<Group>(R.id.lvNoCostCashBackView)
        val tvNoCostOfferCashBackValue = view?.findViewById<TextView>(R.id.tvNoCostCashBackValue)
        val lvNoCostOfferDiscountView = view?.findViewById<ConstraintLayout>(R.id.lvOfferDiscountView)
        tvSubTotalValue?.text =
            getString(
                R.string.payu_amount_with_rupee_symbol,
                "%.2f".format(SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull())
            )

        // Only the exact text "0.0" counts as zero here, so "0" or "0.00" still shows the row.
        if (viewModel?.baseAmountText != "0.0" && viewModel?.baseAmountText != null) {
            tvNoConvenienceFeeValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(viewModel?.baseAmountText?.toDouble())
                )
        } else {
            tvNoConvenienceFeeView?.visibility = View.GONE
        }

        // The GST percent is appended after formatting. Example: gstAmountText "12.345" with
        // gstText "18" gives "12.35(18%)" inside the rupee template.
        if (viewModel?.gstAmountText != "0.0" && viewModel?.gstAmountText != null) {
            tvNoConvenienceFeeGstValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(viewModel?.gstAmountText?.toDouble())
                            + "(${viewModel?.gstText}%)"
                )
        } else {
            tvNoConvenienceFeeGst?.visibility = View.GONE
        }

        // The total row starts hidden, and each branch below shows it only when it has something
        // to add.
        lvTotalAmountView?.visibility = View.GONE

        // Every offer-dependent row is hidden first, then shown again only for a non-zero amount.
        // Repeated calls therefore leave no stale rows visible.
        if (InternalConfig.selectedOfferInfo != null && InternalConfig.selectedOfferInfo?.isValid == true) {
            lvNoCostOfferDiscountView?.visibility = View.GONE
            lvOfferCashBackView?.visibility = View.GONE
            lvInterestChargedView?.visibility = View.GONE
            lvNoCostEmiDiscountView?.visibility = View.GONE
            lvNoCostOfferCashBackView?.visibility = View.GONE
            lvTotalAmountView?.visibility = View.VISIBLE
            tvTotalAmt?.text = getString(R.string.payu_total_amount)
            tvSubTotalValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format((SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()))
                )
            // Total is amount minus instant discount plus interest. Example: 1000, 100 and 20 give
            // "920.00".
            tvTotalAmtValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
                            ?.minus((InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0))
                            ?.plus((InternalConfig.interestCharged ?: 0.0))
                    )
                )

            val instantDiscount = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
            val cashbackDiscount = InternalConfig.selectedOfferInfo?.totalCashbackDiscount ?: 0.0

            if (instantDiscount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
                lvNoCostOfferDiscountView?.visibility = View.VISIBLE
                tvInstantOfferDiscountValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(InternalConfig.selectedOfferInfo?.totalInstantDiscount)
                )
            }

            if (cashbackDiscount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
                lvOfferCashBackView?.visibility = View.VISIBLE
                tvOfferCashBackValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(InternalConfig.selectedOfferInfo?.totalCashbackDiscount)
                )
            }

            // The label switches to "payable now" only when interest is added on top of the
            // subtotal.
            if (InternalConfig.interestCharged != null && InternalConfig.interestCharged != 0.0) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                tvSubTotal?.text = getString(R.string.payu_payable_now)
            }
        }

        // This block runs after the offer block, not instead of it. When both offers are set, it
        // hides and rewrites the rows the offer block had shown.
        if (InternalConfig.emiOfferInfo != null) {
            lvNoCostOfferDiscountView?.visibility = View.GONE
            lvOfferCashBackView?.visibility = View.GONE
            lvInterestChargedView?.visibility = View.GONE
            lvNoCostEmiDiscountView?.visibility = View.GONE
            lvNoCostOfferCashBackView?.visibility = View.GONE

            val offerDiscount: NceDiscount? = InternalConfig.emiOfferInfo?.offerDiscount
            val nceDiscount: NceDiscount? = InternalConfig.emiOfferInfo?.nceDiscount

            // The totals are taken before the zero parts are nulled, so missing or zero parts add
            // 0.0. Example: nce instant 50 and offer instant 30 give 80.
            val totalInstantDiscount =
                (nceDiscount?.instant ?: 0.0) + (offerDiscount?.instant ?: 0.0)
            val totalCashbackDiscount =
                (nceDiscount?.cashback ?: 0.0) + (offerDiscount?.cashback ?: 0.0)

            tvSubTotal?.text = getString(R.string.payu_payable_now)
            // Payable now is the amount minus both instant discounts. Example: 1000 - (50 + 30) =
            // 920.00. The bank total below comes straight from totalPayableAmount and is not
            // computed here.
            tvSubTotalValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol,
                "%.2f".format(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(totalInstantDiscount)
                )
            )
            tvTotalAmt?.text = getString(R.string.payu_total_payable_cost_to_bank)
            tvTotalAmtValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                    InternalConfig.emiOfferInfo?.totalPayableAmount
                )
            )

            // Zero parts are set to null so the let blocks below skip their rows. Other readers of
            // these shared NceDiscount objects will then see null instead of 0.0.
            if (nceDiscount?.instant == 0.0) {
                nceDiscount.instant = null
            }
            if (nceDiscount?.cashback == 0.0) {
                nceDiscount.cashback = null
            }
            if (offerDiscount?.instant == 0.0) {
                offerDiscount.instant = null
            }
            if (offerDiscount?.cashback == 0.0) {
                offerDiscount.cashback = null
            }

            // A zero totalPayableAmount hides the total and interest rows. The interest check
            // further down can show both again.
            if (InternalConfig.emiOfferInfo?.totalPayableAmount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
            } else {
                lvTotalAmountView?.visibility = View.GONE
                lvInterestChargedView?.visibility = View.GONE
            }

            if (totalInstantDiscount != 0.0) {
                offerDiscount?.instant?.let {
                    lvNoCostOfferDiscountView?.visibility = View.VISIBLE
                    tvInstantOfferDiscountValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(it)
                        )
                }
                nceDiscount?.instant?.let {
                    tvNoCostInstantDiscountValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(nceDiscount.instant)
                        )
                    lvNoCostEmiDiscountView?.visibility = View.VISIBLE
                }
            }

            if (totalCashbackDiscount != 0.0) {
                offerDiscount?.cashback?.let {
                    lvOfferCashBackView?.visibility = View.VISIBLE
                    tvOfferCashBackValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(it)
                        )
                }
                nceDiscount?.cashback?.let {
                    lvNoCostOfferCashBackView?.visibility = View.VISIBLE
                    tvNoCostOfferCashBackValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(nceDiscount.cashback)
                        )
                }
            }

            // toInt() truncates, so interest under 1, such as 0.5, becomes 0 and the row stays
            // hidden. The offer block above compares the raw Double instead.
            if (InternalConfig.interestCharged?.toInt() != 0 && InternalConfig.interestCharged != null) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                lvTotalAmountView?.visibility = View.VISIBLE
            }
        } else {
            // With no EMI offer, interest alone adds a bank total. Example: amount 1000 plus
            // interest 25 gives 1025.00.
            if (InternalConfig.interestCharged?.toInt() != 0 && InternalConfig.interestCharged != null) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvSubTotal?.text = getString(R.string.payu_payable_now)
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                lvTotalAmountView?.visibility = View.VISIBLE
                tvTotalAmt?.text = getString(R.string.payu_total_payable_cost_to_bank)
                tvTotalAmtValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                            ?.plus((InternalConfig.interestCharged ?: 0.0))
                    )
                )
            }
        }

        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams

        if (payUSIParams != null) {
            view?.findViewById<Group>(R.id.llSiOrderDetails)?.visibility = View.VISIBLE

            val tvAmountValue = view?.findViewById<TextView>(R.id.tv_amount_value)
            val tvStartDateValue = view?.findViewById<TextView>(R.id.tv_start_date_value)
            val tvEndDateValue = view?.findViewById<TextView>(R.id.tv_end_date_value)

            // billingAmount goes into the template as given, without the two-decimal formatting
            // used for the other amounts.
            tvAmountValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol,
                payUSIParams.billingAmount
            )

            tvStartDateValue?.text =
                Utils.convertYYYYMMDDTODDMMYYYY(payUSIParams.paymentStartDate)

            tvEndDateValue?.text =
                Utils.convertYYYYMMDDTODDMMYYYY(payUSIParams.paymentEndDate)
        }

        val savedCardTextView = view?.findViewById<TextView>(R.id.tvSavedCardTxt)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rcvCardDetails)

        // The list and its label are shown only for a non-empty list, and that check is what makes
        // the !! below non-null.
        if (orderDetailsList.isNullOrEmpty().not()) {
            recyclerView?.visibility = View.VISIBLE
            savedCardTextView?.visibility = View.VISIBLE
            recyclerView?.layoutManager = LinearLayoutManager(this)
            val adapter = OrderDetailsListAdapter(orderDetailsList!!)
            recyclerView?.adapter = adapter
        } else {
            recyclerView?.visibility = View.GONE
            savedCardTextView?.visibility = View.GONE
        }

        view?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            onCloseClicked(it)
        }

    }
}
