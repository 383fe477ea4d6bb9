package com.payu.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.base.listeners.OnFetchAdsInformationListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.AdsInformation
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.ui.SdkUiInitializer

/**
 * ViewModel for displaying promotional images/ads.
 *
 * Lifecycle:
 * 1. [onAdsDetailsReceived] is called with the ads information.
 * 2. It uses the ad image URL to fetch the bitmap via
 *    [com.payu.base.models.BaseApiLayer.getBitmapImageFormURL].
 * 3. The generated image is posted to [imageDetails] for the UI to observe.
 */
class AdsViewModel : ViewModel(), OnFetchAdsInformationListener, OnFetchImageListener {

    val adsInformation = MutableLiveData<AdsInformation>()

    val imageDetails = MutableLiveData<ImageDetails>()

    override fun onAdsDetailsReceived(adsInformation: AdsInformation) {
        // An ad without an image URL is dropped entirely, so neither adsInformation nor
        // imageDetails is updated.
        adsInformation.imageUrl?.let {
            this.adsInformation.postValue(adsInformation)
            val apiLayer = SdkUiInitializer.getApiLayer()
            // With no API layer set up, no image is fetched and imageDetails never emits.
            apiLayer?.getBitmapImageFormURL(adsInformation.imageUrl!!,this)
        }
    }

    override fun onImageGenerated(result: ImageDetails) {
        // postValue is used, so this callback may arrive on any thread.
        imageDetails.postValue(result)
    }

    override fun onError(errorResponse: ErrorResponse) {
        // No-op
    }

    override fun showProgressDialog(showDialog: Boolean) {
        // No-op
    }
}
