/*
 * Shows a searchable list of offers in a RecyclerView and lets the user apply one or read its
 * terms. onBindViewHolder fills each row from offersFilteredList, while the filter rebuilds that
 * list from offersList by matching the query against title or description. After each filter run
 * the adapter tells the optional listener whether anything matched, then redraws all rows. Tapping
 * a row's button hands the offer to InternalConfig and the checkout view model. Tapping its terms
 * label expands or collapses that row's terms text.
 */
package com.payu.ui.model.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.viewmodel.CheckoutViewModel2
import java.util.ArrayList
import java.util.Locale

/**
 * context supplies strings, colors and dimensions. offersList is the unfiltered source that every
 * filter run searches.
 */
class OfferDetailsAdapter(
    val context: Activity,
    val onOfferDetailsListener: OnOfferDetailsListener?,
    var offersList : ArrayList<OfferInfo>,
    var paymentOptionViewModel: CheckoutViewModel2
) : RecyclerView.Adapter<OfferDetailsAdapter.ViewHolder>(), Filterable{

    /**
     * One flag shared by every row, recording the last terms tap on any row. Each row decides
     * whether to show or hide its terms from its own terms view.
     */
    private var tncPosition: Int = -1
    /**
     * Starts as the same list object as offersList, so until a filter runs both names refer to the
     * same data. Bind, count and click all index this list, never offersList.
     */
    private var offersFilteredList: ArrayList<OfferInfo> = offersList
    /**
     * Holds the skuId of the last row bound. A row shows its SKU header only when its skuId
     * differs from the row before it in the list, so the header appears once per run of same-SKU rows.
     */
    private var previousSkuId: String = ""

    /**
     * Called once per filter run: true with the query text when nothing matched, otherwise false
     * with null.
     */
    interface OnOfferDetailsListener{
        fun showError(shouldShowErrorView: Boolean, searchText: String?)
    }

    /**
     * The holder itself is the click listener for both the apply button and the terms label,
     * dispatching on the clicked view's id.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val tvOfferName: TextView = itemView.findViewById(R.id.tvOfferName)
        val tvOfferDetails: TextView = itemView.findViewById(R.id.tvOfferDetails)
        val btnUseOfferButton: Button = itemView.findViewById(R.id.btnUseOfferButton)
        val tvtnc: TextView = itemView.findViewById(R.id.tvtnc)
        val tvTermsAndConditionDesc: TextView = itemView.findViewById(R.id.tvTermsAndConditionDesc)
        val tvSkuName: TextView = itemView.findViewById(R.id.tvSkuName)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)

        init {
            btnUseOfferButton.setOnClickListener(this)
            tvtnc.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // A row can lose its adapter position while the data set is changing. Skipping the
            // click then avoids indexing offersFilteredList with NO_POSITION.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v?.id) {
                R.id.btnUseOfferButton -> {
                    val offerData = offersFilteredList[adapterPosition]
                    // The offer is stored before the view model is reset, so observers of
                    // couponAppliedLiveData can read it.
                    InternalConfig.userSelectedOfferInfo = offerData
                    CheckoutViewModel2.applySelectedOffer()
                    paymentOptionViewModel.showChangeOfferView(
                        isPersonalised = true,
                        removePreviousOffers = false
                    )
                    paymentOptionViewModel.refreshSavedOptions()
                    paymentOptionViewModel.couponAppliedLiveData.value = true
                }

                R.id.tvtnc -> {
                    // The expanded state is read from the view's own visibility. Because
                    // onBindViewHolder hides the terms on every bind, a recycled row always starts
                    // collapsed.
                    if (tvTermsAndConditionDesc.visibility != View.VISIBLE) {
                        tvTermsAndConditionDesc.visibility = View.VISIBLE
                        tvTermsAndConditionDesc.text =
                            offersFilteredList[adapterPosition].tnc
                        tvtnc.text = context.getText(R.string.payu_hide_tnc)
                        tncPosition = 1
                    } else {
                        tncPosition = -1
                        tvTermsAndConditionDesc.visibility = View.GONE
                        tvtnc.text = context.getText(R.string.tnc)
                        tvtnc.setTextColor(ContextCompat.getColor(context, R.color.payu_color_053bc1))
                    }
                }
            }
        }
    }

    /**
     * Lets the title and description wrap and gives each an end margin of payu_dimen_26dp.
     * getDimension returns pixels as a float and toInt truncates them. This runs on every bind, so
     * every row ends up with the same layout.
     */
    private fun handleNoSelection(holder: ViewHolder) {
        val offerNameTextView = holder.tvOfferName
        offerNameTextView.isSingleLine = false
        //Set the margin at the end
        val layoutParams = offerNameTextView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.marginEnd =
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        offerNameTextView.layoutParams = layoutParams

        val offerDescTextView = holder.tvOfferDetails
        offerDescTextView.isSingleLine = false
        //Set the margin at the end
        val layoutParamsOfferDesc =
            offerDescTextView.layoutParams as ConstraintLayout.LayoutParams
        layoutParamsOfferDesc.marginEnd =
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        offerDescTextView.layoutParams = layoutParamsOfferDesc
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.offer_details_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return offersFilteredList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //Set offer Name
        holder.tvOfferName.text = offersFilteredList[position].title?.trim()

        //Set offer description
        holder.tvOfferDetails.visibility = View.VISIBLE
        holder.tvOfferDetails.text = offersFilteredList[position].description?.trim()

        // Rows are recycled, so the terms label and text are reset here; otherwise one offer's
        // opened terms could show on another offer.
        holder.tvtnc.visibility = View.VISIBLE
        holder.tvTermsAndConditionDesc.visibility = View.GONE
        holder.tvtnc.text = context.getText(R.string.tnc)

        //Set Sku Name
        if ((offersFilteredList[position].sku?.skuName != null)
            && (position == 0 || offersFilteredList[position - 1].sku?.skuId.toString() != offersFilteredList[position].sku?.skuId.toString())
        ) {
            holder.tvSkuName.visibility = View.VISIBLE
            // Uppercases only the first character with Locale.ROOT, e.g. "shoes" becomes "Shoes";
            // the rest of the name is kept as is.
            var skuName = offersFilteredList[position].sku?.skuName
            skuName?.let {
                skuName = skuName?.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(
                        Locale.ROOT
                    ) else it.toString()
                }
            }

            holder.tvSkuName.text = skuName
            previousSkuId = offersFilteredList[position].sku?.skuId.toString()
        } else {
            holder.tvSkuName.visibility = View.GONE
        }

        // Set Offer Discount
        holder.tvDiscount.visibility = View.GONE
        offersFilteredList[position].discountDetailsOfOffers?.discount?.toDouble()?.let { discount ->
            holder.tvDiscount.visibility = View.VISIBLE
            holder.tvDiscount.text = context.getString(
                R.string.payu_discount_text,
                Utils.getFormattedAmount(
                    discount,
                    context,
                    R.string.payu_amount_text
                ),
                context.getString(R.string.payu_off_text),
            )
        }
        // Runs after the texts are set, on every bind.
        handleNoSelection(holder)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * The query is trimmed and both sides are lowercased with Locale.ROOT, so the search
             * is a case-insensitive substring match. A query of " Card " matches a title "Credit
             * CARD offer". A blank query returns offersList itself rather than a copy.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charSearch = charSequence.toString().trim()
                val filteredList = if (charSearch.isEmpty()) {
                    offersList
                } else {
                    val resultList = ArrayList<OfferInfo>()
                    for (row in offersList) {
                        if ((row.title?.lowercase(Locale.ROOT)
                                ?.contains(charSearch.lowercase(Locale.ROOT)) == true) ||
                            (row.description?.lowercase(Locale.ROOT)
                                ?.contains(charSearch.lowercase(Locale.ROOT)) == true)
                        ) {
                            resultList.add(row)
                        }
                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                // The cast holds because performFiltering always puts an ArrayList of OfferInfo
                // into values.
                offersFilteredList = filterResults.values as ArrayList<OfferInfo>

                onOfferDetailsListener?.apply {
                    // An empty result reports the query text so the listener can show its error
                    // view; any match clears that view.
                    if (offersFilteredList.size == 0) {
                        showError(true, charSequence.toString())
                    } else {
                        showError(false, null)
                    }
                }

                // The filtered list can differ from the old one in any way, so every row is
                // redrawn instead of sending item-level changes.
                notifyDataSetChanged()
            }
        }
    }
}
