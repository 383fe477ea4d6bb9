/*
 * Binds one account info row. The text comes from a string resource formatted with the tile's
 * title and subText, and the image loads asynchronously through the SDK's API layer. boundImageUrl
 * holds the URL of the latest bind, so a callback from an earlier bind that arrives after
 * recycling is ignored.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.TilesData
import com.payu.ui.model.utils.ImageViewUtils

class TpvAccountInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
    private val tvBankName: TextView = itemView.findViewById(R.id.pay_using_s)
    private var boundImageUrl: String? = null

    fun bind(tilesData: TilesData) {
        tvBankName.text = itemView.context.getString(
            R.string.payu_tpv_account_info_text,
            tilesData.title, tilesData.subText
        )

        val imageUrl = tilesData.imageUrl
        val apiLayer = SdkUiInitializer.getApiLayer()
        boundImageUrl = imageUrl
        // Clearing the image first stops a recycled row from showing the previous tile's image
        // while the new one loads.
        ivImage.setImageDrawable(null)
        // Without a URL or an initialised API layer, no request is made and ivImage stays empty.
        if (imageUrl != null && apiLayer != null) {
            apiLayer.getBitmapImageFormURL(
                imageUrl,
                object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        // For example, a holder bound to URL A is recycled to URL B before A's
                        // image arrives. boundImageUrl is then B, so A's result is dropped.
                        if (boundImageUrl == imageUrl) {
                            ImageViewUtils.setImage(ivImage, result)
                        }
                    }
                }
            )
        }
    }
}
