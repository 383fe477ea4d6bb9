/*
 * Tells RecyclerView's DiffUtil how an old list of payment options maps onto a new one, so an
 * adapter can apply only the inserted, removed or moved rows. Both identity and content are judged
 * by bank name alone, so two options with the same bank name count as unchanged even if their
 * other fields differ.
 */
package com.payu.ui.model.callbacks

import androidx.recyclerview.widget.DiffUtil

import com.payu.base.models.PaymentOption

class PaymentOptionDiffCallback(
    val oldList: ArrayList<PaymentOption>,
    val newList: List<PaymentOption>,
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.bankName == new.bankName
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.bankName == new.bankName
    }

    /**
     * Defers to DiffUtil's default, which returns null, so a changed row is fully rebound rather
     * than given a partial payload.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
