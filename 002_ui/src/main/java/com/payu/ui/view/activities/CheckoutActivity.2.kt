package com.payu.ui.view.activities

import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.OtpListenerImpl

/*
 * This file holds one section of the CheckoutActivity class: its view fields and the
 * static helpers that bind CVV input, tool tips, the bottom sheet, error and offer views,
 * and theme colours to the checkout screen. The members below are declared elsewhere
 * in the class and are used by this section:
 *
 * fun setupPhoneVerificationView(view: View?)
 * fun setupOtpView(view: View?, show: Boolean)
 * fun applyStatusBarColor(color: Int)
 */
class CheckoutActivity : AppCompatActivity(),
    RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener,
    View.OnFocusChangeListener {

    companion object {

        @JvmStatic
        fun setupCvvInput(activity: CheckoutActivity, cvvLength: Int) {
            // This replaces every filter already on the field with a single length cap of
            // cvvLength characters.
            activity.cvvEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(cvvLength))

            activity.cvvEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}

                override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {}

                override fun afterTextChanged(s: Editable) {
                    // Every edit, deletions included, marks the offer dialog visible. Nothing
                    // happens while viewModel is null.
                    activity.viewModel?.let { viewModel ->
                        viewModel.offerDialogVisible.value = true
                        // The length filter caps input at cvvLength, so equality means the CVV is
                        // complete. With cvvLength 3, "12" sets gvEnabled false and "123" sets it
                        // true.
                        if (s.toString()
                                .length == cvvLength
                        ) viewModel.gvEnabled.value = true else viewModel.gvEnabled.value = false
                    }
                }
            })
        }

        @JvmStatic
        fun updatePayButtonState(
            activity: CheckoutActivity,
            enable: Boolean
        ) {
            // Pay stays disabled while the card error text is shown, and also when that view is
            // null, because a null visibility never equals View.GONE.
            if (enable && activity.cardErrorText?.visibility == View.GONE) {
                ViewUtils.enableView(activity.payButton)
            } else {
                ViewUtils.disableView(activity.payButton)
            }
        }

        @JvmStatic
        fun onOtpVisibilityChanged(
            activity: CheckoutActivity,
            isVisible: Boolean
        ) {
            activity.setupOtpView(activity.contentView, isVisible)
            val viewModel = activity.viewModel
            val parser = viewModel?.otpParser
            // The OTP view is set up in every case, but listening starts only when both the view
            // model and its parser exist.
            if (viewModel != null && parser != null) {
                parser.startListening(OtpListenerImpl(viewModel))
            }
        }

        @JvmStatic
        fun showProgress(activity: CheckoutActivity, show: Boolean) {
            // False does nothing. This method never removes or hides the phone verification view.
            if (show) activity.setupPhoneVerificationView(activity.contentView)
        }

        @JvmStatic
        fun applyTheme(activity: CheckoutActivity,
                       disableTransition: Boolean?) {
            // Show the tinted back arrow and the header views
            if (disableTransition != null && disableTransition) {
                // A null disableTransition counts as false. The non-null assertions below throw if
                // the title, header text or header icon views are not bound when this flag is
                // true.
                val upArrow = activity.resources.getDrawable(R.drawable.payu_left_arrow)
                ViewUtils.updateSVGColor(
                    activity,
                    upArrow,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                activity.supportActionBar?.setHomeAsUpIndicator(upArrow)
                activity.titleText!!.visibility = View.VISIBLE
                activity.headerText!!.visibility = View.VISIBLE
                activity.headerIcon!!.visibility = View.VISIBLE
                activity.closeIcon4?.visibility = View.VISIBLE
            }

            activity.checkoutLayout?.visibility = View.VISIBLE
            ViewUtils.updateBackgroundColor(
                activity,
                activity.checkoutLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            ViewUtils.updateBackgroundColor(
                activity,
                activity.appBarContainer,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )

            // A null or empty primaryColorDark falls back to the default dark primary resource.
            if (SdkUiInitializer.apiLayer?.config?.primaryColorDark.isNullOrEmpty())
                activity.applyStatusBarColor(
                    activity.resources.getColor(
                        R.color.one_payu_colorPrimaryDark
                    )
                )
            else {
                // Color.parseColor throws on a string it cannot parse, so the configured colour is
                // parsed only after validation. Otherwise the default dark primary resource is
                // used.
                if (HexColorValidator.validate(SdkUiInitializer.apiLayer?.config?.primaryColorDark)) {
                    activity.applyStatusBarColor(
                        Color.parseColor(
                            SdkUiInitializer.apiLayer?.config?.primaryColorDark
                        )
                    )
                } else activity.applyStatusBarColor(
                    activity.resources.getColor(
                        R.color.one_payu_colorPrimaryDark
                    )
                )
            }
            // Load the merchant logo when a URL is configured
            val imageUrl: String? = SdkUiInitializer.apiLayer?.config?.merchantLogoUrl
            val viewModel: CheckoutViewModel? = activity.viewModel
            // The logo is requested only with a non-empty URL and a view model. The view model is
            // passed along with the URL.
            if (!imageUrl.isNullOrEmpty() && viewModel != null) {
                SdkUiInitializer.apiLayer?.getBitmapImageFormURL(
                        imageUrl, viewModel)
            }

            // Text and icon tints are applied only when baseTextColor is set. Otherwise these
            // views keep their layout colours. The back arrow is tinted regardless, falling back
            // to the resource colour.
            if (!SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()) {
                ViewUtils.updateTextColor(
                    activity,
                    activity.titleText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                ViewUtils.updateTextColor(
                    activity,
                    activity.headerText2,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                activity.closeIcon2?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
                activity.closeIcon4?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
                ViewUtils.updateTextColor(
                    activity,
                    activity.headerText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )

                ViewUtils.updateTextColor(
                    activity,
                    activity.amountText2,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )

                activity.cardBrandIcon?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }

                activity.closeIcon3?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
            }
        }

        @JvmStatic
        fun updateErrorState(activity: CheckoutActivity, hasError: Boolean?) {
            // A null hasError takes the same branch as true. Only an explicit false hides the
            // close icon and error text and shows the card error text, which in turn keeps the pay
            // button disabled. The consent text is visible either way.
            if (hasError != null && !hasError) {
                activity.closeIcon?.visibility = View.GONE
                activity.errorText?.visibility = View.GONE
                activity.cardErrorText?.visibility = View.VISIBLE
                activity.consentText?.visibility = View.VISIBLE
            } else {
                activity.cardErrorText?.visibility = View.GONE
                activity.consentText?.visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun setOfferDetails(activity: CheckoutActivity, offerDetails: FetchOfferDetails?) {
            // A null value is stored too, which clears any earlier offer details and hides the
            // offer layout.
            activity.offerDetails = offerDetails
            if (offerDetails != null) {
                activity.offerLayout?.visibility = View.VISIBLE
            } else {
                activity.offerLayout?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun setMerchantName(activity: CheckoutActivity, merchantName: String?) {
            // A null merchant name leaves the current analyticsId unchanged.
            if (merchantName != null) activity.analyticsId = merchantName
        }

        @JvmStatic
        fun toggleErrorViews(activity: CheckoutActivity, isVisible: Boolean) {
            // The close icon and the error text are always shown or hidden together.
            if (isVisible) activity.closeIcon?.visibility = View.VISIBLE else activity.closeIcon?.visibility =
                View.GONE
            if (isVisible) activity.errorText?.visibility = View.VISIBLE else activity.errorText?.visibility =
                View.GONE
        }

        @JvmStatic
        fun setErrorText(activity: CheckoutActivity, value: String?) {
            activity.errorText?.text = value
        }

        // The observed value needs no change on screen
        @JvmStatic
        fun ignoreIntValue(activity: CheckoutActivity, value: Int?) {
        }

        @JvmStatic
        fun hideToolTipOnChange(isVisible: Boolean) {
            // False does nothing. A tool tip already hidden stays hidden.
            if (isVisible) ViewUtils.hideToolTip()
        }

        @JvmStatic
        fun toggleBottomSheetLayout(activity: CheckoutActivity, isFocus: Boolean) {
            if (isFocus) {
                // The returned listener is kept so that the same instance can be removed when
                // focus is lost.
                activity.layoutListener = ViewUtils.attachViewTreeListener(
                    activity.bottomLayout,
                    activity.bottomSheetView
                )
                activity.bottomSheetView?.visibility = View.VISIBLE
            } else {
                ViewUtils.removeViewTreeListener(
                    activity.layoutListener,
                    activity.bottomLayout
                )
                activity.bottomSheetView?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun showToolTip(activity: CheckoutActivity, toolTipModel: ToolTipModel?) {
            // A null model shows nothing. The arrowImage assertion throws if that view is not
            // bound.
            if (toolTipModel != null) {
                ViewUtils.showImageToolTip(
                    activity,
                    activity.arrowImage!!,
                    activity.bottomLayout,
                    toolTipModel
                )
            }
        }
    }

    @JvmField var checkoutLayout: ConstraintLayout? = null
    @JvmField var savedCardOption: SavedCardOption? = null
    @JvmField var cvvEditText: EditText? = null
    @JvmField var payButton: Button? = null
    @JvmField var bottomLayout: ConstraintLayout? = null
    @JvmField var arrowImage: ImageView? = null
    @JvmField var isProcessing: Boolean = false
    @JvmField var amountText: TextView? = null
    @JvmField var amountText2: TextView? = null
    @JvmField var offerLayout: ConstraintLayout? = null
    @JvmField var viewModel: CheckoutViewModel? = null
    @JvmField var offerDetails: FetchOfferDetails? = null
    @JvmField var scanText: TextView? = null
    @JvmField var headerText: TextView? = null
    @JvmField var closeIcon: ImageView? = null
    @JvmField var closeIcon2: ImageView? = null
    @JvmField var titleText: TextView? = null
    @JvmField var selectedPaymentOption: PaymentOption? = null
    @JvmField var contentView: View? = null
    @JvmField var bottomSheetView: View? = null
    @JvmField var headerText2: TextView? = null
    @JvmField var errorText: TextView? = null
    @JvmField var cardBrandIcon: ImageView? = null
    @JvmField var cardErrorText: TextView? = null
    @JvmField var closeIcon4: ImageView? = null
    @JvmField var appBarContainer: ConstraintLayout? = null
    @JvmField var headerIcon: ImageView? = null
    @JvmField var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    @JvmField var consentText: TextView? = null
    @JvmField var closeIcon3: ImageView? = null
    @JvmField var cardToken: String? = null
    @JvmField var phoneNumber2: String? = null
    @JvmField var analyticsId: String? = null

}
