/*
 * Tells RecyclerView's DiffUtil how to compare an old and a new list of payment options, matching
 * rows by bank name.
 */
package com.payu.ui.model.callbacks

import androidx.recyclerview.widget.DiffUtil
import com.payu.base.models.PaymentOption

class RecyclerViewDiffUtils(private val oldList: ArrayList<PaymentOption>, private val newList: List<PaymentOption>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
      return oldList.size
    }

    override fun getNewListSize(): Int {
       return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
       return oldList[oldItemPosition].bankName == newList[newItemPosition].bankName
    }

    /**
     * Contents count as equal on bank name alone, the same test used for identity, so two options
     * with one bank name are never reported as changed.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItems = listOf(oldList[oldItemPosition])
        val newItems = listOf(newList[newItemPosition])
         return oldItems[0].bankName == newItems[0].bankName
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
