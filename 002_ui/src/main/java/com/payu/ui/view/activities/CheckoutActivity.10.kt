package com.payu.ui.view.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.PayUProgressDialog
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.viewmodel.CheckoutViewModel

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener {

    @JvmField
    var viewModel: CheckoutViewModel? = null
    @JvmField
    var contentGroup: Group? = null
    @JvmField
    var messageText: TextView? = null
    @JvmField
    var appBarLayout: AppBarLayout? = null
    @JvmField
    var rootLayout: ConstraintLayout? = null
    @JvmField
    var titleText: TextView? = null
    @JvmField
    var closeIcon2: ImageView? = null
    @JvmField
    var headerIcon: ImageView? = null
    @JvmField
    var headerText2: TextView? = null
    @JvmField
    var savedCardOption: SavedCardOption? = null
    @JvmField
    var amountText2: TextView? = null
    @JvmField
    var errorText2: TextView? = null
    @JvmField
    var amountText: TextView? = null
    @JvmField
    var bannerText: TextView? = null
    @JvmField
    var otpEditText: EditText? = null
    @JvmField
    var inputField: EditText? = null
    @JvmField
    var confirmButton: Button? = null
    @JvmField
    var hintText: TextView? = null
    @JvmField
    var progressBar: ProgressBar? = null
    @JvmField
    var checkIcon: ImageView? = null
    @JvmField
    var footerText: TextView? = null
    @JvmField
    var phoneNumber: String = ""
    @JvmField
    var verifyButtonsGroup: Group? = null
    @JvmField
    var bottomSheet: RoundedCornerBottomSheet? = null
    @JvmField
    var progressDialog: PayUProgressDialog? = null
    @JvmField
    var otpProgressBar: ProgressBar? = null
    @JvmField
    var containerLayout: LinearLayout? = null
    @JvmField
    var bottomLayout: ConstraintLayout? = null
    @JvmField
    var bottomSheetView: View? = null

    /**
     * Binds the phone entry views and validates the stored number. Each edit re-validates through
     * the view model.
     */
    fun setupPhoneVerificationView(rootView: View?) {
        bannerText = rootView?.findViewById(R.id.tvOTPErrorTextGv)
        inputField = rootView?.findViewById(R.id.etPhoneNumberGv)
        confirmButton = rootView?.findViewById(R.id.btnVerifyGv)
        amountText = rootView?.findViewById(R.id.tvOTPInfoGv)
        checkIcon = rootView?.findViewById(R.id.iv_phonecodeiconGv)

        // The number is filled in before the watcher is attached, so this prefill does not run
        // onTextChanged. The prefilled value is therefore validated explicitly on the next line.
        inputField?.text = Editable.Factory.getInstance().newEditable(phoneNumber)
        viewModel?.validatePhone(phoneNumber)

        inputField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit hides the previous OTP or phone error banner.
                bannerText?.visibility = View.GONE
                // Kept in sync with every keystroke, so the next call to
                // setupPhoneVerificationView prefills the latest input.
                phoneNumber = s.toString()
                // This is the same view (iv_phonecodeiconGv) that clears the number, so the clear
                // control appears only while there is text to clear.
                if (phoneNumber.isNotEmpty()) {
                    checkIcon?.visibility = View.VISIBLE
                } else {
                    checkIcon?.visibility = View.GONE
                }
                viewModel?.validatePhone(s)
            }
        })

        ViewUtils.updateTextColor(this, confirmButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor,
            R.color.one_payu_baseTextColor)
        ViewUtils.updateBackgroundColor(this, confirmButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary)
        confirmButton?.setOnClickListener { submitPhoneNumber(this, it) }

        val skipText = rootView?.findViewById<TextView>(R.id.tvSkipGv)
        skipText?.setOnClickListener { skipOtpAuthentication(this, it) }
        // Same view id as checkIcon. Its visibility follows the watcher above.
        val clearIcon = rootView?.findViewById<ImageView>(R.id.iv_phonecodeiconGv)
        clearIcon?.setOnClickListener { clearPhoneNumber(this, it) }
    }

    fun setupAccountOptions(rootView: View?) {
        rootView?.findViewById<ConstraintLayout>(R.id.rlChangePhoneNumber)?.setOnClickListener {
            confirmOtpCancel(this, it)
        }
        rootView?.findViewById<ConstraintLayout>(R.id.rlLogout)?.setOnClickListener {
            removeSavedUserToken(this, it)
        }
        rootView?.findViewById<ConstraintLayout>(R.id.rlManagePaymentOption)
            ?.setOnClickListener { requestCancel(this, it) }
    }

    /**
     * isGlobalVault true shows the OTP entry. false shows the phone number entry and resets its
     * button groups.
     */
    fun setupOtpView(rootView: View?, isGlobalVault: Boolean) {
        val globalVaultOtpView =
            rootView?.findViewById<ConstraintLayout>(R.id.llGlobalVaultOTPVerification)
        val phoneNumberView =
            rootView?.findViewById<ConstraintLayout>(R.id.llGlobalVaultPhoneNumberVerification)

        hintText = rootView?.findViewById(R.id.tvResendOTPErrorGv)
        errorText2 = rootView?.findViewById(R.id.tvVerifyOTPErrorGv)
        otpProgressBar = rootView?.findViewById<ProgressBar>(R.id.pbOtpReadGv)
        footerText = rootView?.findViewById(R.id.tvResendOtpGv)
        otpEditText = rootView?.findViewById(R.id.etOtpGv)
        contentGroup = rootView?.findViewById(R.id.rlSubmitting_btnGv)
        verifyButtonsGroup = rootView?.findViewById(R.id.llVerifyBtnsGv)
        progressBar = rootView?.findViewById(R.id.pbSubmittingGv)
        messageText = rootView?.findViewById(R.id.tvOTPVerificationLimitError)

        // Show either the OTP entry or the phone number entry
        if (isGlobalVault) {
            globalVaultOtpView?.visibility = View.VISIBLE
            phoneNumberView?.visibility = View.GONE
        } else {
            globalVaultOtpView?.visibility = View.GONE
            phoneNumberView?.visibility = View.VISIBLE
            // Only the phone path resets these groups, so it starts with the verify buttons
            // showing and the submitting state hidden. The OTP path leaves them as they were.
            contentGroup?.visibility = View.GONE
            verifyButtonsGroup?.visibility = View.VISIBLE
        }
        // Clears messages left over from an earlier attempt each time the view is set up.
        hintText?.text = ""
        errorText2?.text = ""

        rootView?.findViewById<TextView>(R.id.tvCancelGv)?.setOnClickListener {
            dismissView(this, it)
        }

        val verifyButton = rootView?.findViewById<TextView>(R.id.btnVerifyOTPGv)
        ViewUtils.updateTextColor(
            this, verifyButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor,
            R.color.one_payu_baseTextColor
        )
        ViewUtils.updateBackgroundColor(
            this, verifyButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        verifyButton?.setOnClickListener { setupOtpInput(this, it) }

        rootView?.findViewById<TextView>(R.id.tvResendOtpGv)?.setOnClickListener { resendOtp(this, it) }
    }

    /**
     * isCancel only takes effect when a new dialog is created. A later call reuses the existing
     * instance with its original setting.
     */
    fun showProgressDialog(isCancel: Boolean) {
        if (progressDialog == null) {
            progressDialog = PayUProgressDialog(this, null, isCancel)
        }
        progressDialog!!.show()
    }

    /**
     * The reference is dropped only after dismissing a showing dialog. A dialog that exists but is
     * not showing is kept for reuse.
     */
    fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    fun showOffersFragment(
        offers: ArrayList<OfferInfo>?, paymentTab: TextView?,
        skuTab: TextView?
    ) {
        // With null offers, neither the tab colours nor the container change.
        if (offers != null) {
            ViewUtils.updateBackgroundColor(
                this,
                paymentTab,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            ViewUtils.updateBackgroundColor(this, skuTab, null, R.color.payu_color_ffffff)

            // This needs the bottom sheet's child fragment manager. If bottomSheet is null,
            // nothing is committed.
            val transaction = bottomSheet?.childFragmentManager?.beginTransaction()
            transaction?.replace(
                R.id.offersContainer,
                NetBankingFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("offersList", offers)
                        // false marks payment offers. The SKU list passes true into the same
                        // fragment class.
                        putSerializable("isSkuOffer", false)
                    }
                },
                "BankFragment"
            )?.commit()
        }
    }

    /**
     * skuColor and paymentColor are colour resource ids, not ARGB values. They are resolved
     * against the application context.
     */
    fun setOfferTextColors(view: View, skuColor: Int, paymentColor: Int) {
        view.findViewById<TextView>(R.id.tvSkuOffer)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                skuColor
            )
        )
        view.findViewById<TextView>(R.id.tvPaymentOffer)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                paymentColor
            )
        )
    }

    fun setupOfferBreakupView(rootView: View?) {
        rootView?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            dismissOtpDialog(this, it)
        }
        rootView?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setOnClickListener {
            dismissPaymentSheet(this, it)
        }
        rootView?.findViewById<TextView>(R.id.tvOfferAndDiscounts)?.text =
            applicationContext.getString(R.string.payu_detailed_offer_breakup)

        val costView = rootView?.findViewById<ConstraintLayout>(R.id.rlTotalAmt)
        costView?.visibility = View.VISIBLE

        ViewUtils.updateBackgroundColor(
            this, costView, R.color.payu_color_99DBE9F9.toString(),
            R.color.payu_color_99DBE9F9
        )

        // The total after instant discount, for example 1000 minus 150 gives 850. A missing
        // discount counts as 0.0, and a missing amount makes the whole value null.
        rootView?.findViewById<TextView>(R.id.tvTotalSkuAmtValue)?.text =
            Utils.getFormattedAmount(
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                    InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
                ), this
            )

        // Only the map values are passed on. The keys are dropped and the order follows the map's
        // iteration.
        val skuOffers = arrayListOf<OfferInfo>()
        InternalConfig.selectedOfferInfo?.offerMap?.forEach {
            skuOffers.add(it.value)
        }

        val fragmentManager = bottomSheet?.childFragmentManager
        fragmentManager?.beginTransaction()?.let {
            // Replacing in skuContainer swaps out any earlier SKU fragment instead of stacking
            // another one.
            it.replace(R.id.skuContainer, NetBankingFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("offersList", skuOffers)
                    putSerializable("isSkuOffer", true)
                }
            }, "BankFragment").commit()
        }
    }
}
