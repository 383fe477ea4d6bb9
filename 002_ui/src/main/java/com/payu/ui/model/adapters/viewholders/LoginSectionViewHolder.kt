/*
 * Binds the login row: puts the item's timer text and phone number into the views and sends taps
 * on the number or the settings icon to the listener's showLoginSettings.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.models.AdapterViewSections

internal class LoginSectionViewHolder(view: View) :
    RecyclerView.ViewHolder(view), View.OnClickListener {

    private var tvLoggedInPhoneNumber: TextView = view.findViewById(R.id.tvGlobalVaultPhoneNumber)
    private var ivLoginSettings: ImageView = view.findViewById(R.id.ivGvSettings)
    private var tvTimer: TextView = view.findViewById(R.id.tvTimer)
    /**
     * Replaced on each bind, so a recycled holder sends clicks to the listener from its latest
     * bind. It is null until the first bind, and clicks before then do nothing.
     */
    private var onNetBankingAdapterListener: OnNetBankingAdapterListener? = null


    fun bind(
        item: AdapterViewSections.LoginSection,
        onNetBankingAdapterListener: OnNetBankingAdapterListener
    ) {
        tvTimer.text = item.timerString
        this.onNetBankingAdapterListener = onNetBankingAdapterListener
        tvLoggedInPhoneNumber.text = item.phoneNumber
        // The settings icon is shown only when a phone number is present. A null or empty number
        // hides it.
        ivLoginSettings.visibility =
            if (item.phoneNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
        tvLoggedInPhoneNumber.setOnClickListener(this)
        ivLoginSettings.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvTimer, R.id.tvGlobalVaultPhoneNumber, R.id.ivGvSettings -> onNetBankingAdapterListener?.showLoginSettings()

        }
    }
}
