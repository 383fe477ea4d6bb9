/*
 * Drives a bottom sheet that shows a phone number or UPI ID, lets the user edit and verify it, and
 * enables the proceed button only while the entry counts as verified. The Builder fills the public
 * fields, and build wraps this object in a RoundedCornerBottomSheet. When the sheet inflates,
 * getInflatedView looks up the views, applies colours and text, picks the starting state (message,
 * UPI or phone), and then binds listeners. Verification answers come back through onResult, and
 * offer validation answers through onValidateResultListener. Every show* method writes
 * verificationState, and an observer on the hosting fragment turns that value into the proceed
 * button's enabled state.
 */
package com.payu.ui.view.customViews

import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import java.util.regex.Pattern

/**
 * Acts as the sheet's listener for inflation, close and attach/detach events, and also receives
 * verification results, focus changes of the input and validate results. The lateinit view fields
 * exist only after getInflatedView runs, so touching them earlier throws
 * UninitializedPropertyAccessException.
 */
class PhoneUpiSheetView(
    private val fragmentManager: FragmentManager,
    private val tag: String
) :
    RoundedCornerBottomSheet.OnBottomSheetListener,
    VerificationResultListener,
    View.OnFocusChangeListener, BottomSheetValidateResultListener {

    private lateinit var clPhoneAndUPIView: ConstraintLayout
    private lateinit var clUPISuccessView: ConstraintLayout
    private lateinit var clPhoneAndUPIEditView: ConstraintLayout
    private lateinit var progressBar: ProgressBar
    lateinit var tvVerifyBtn: TextView
    private lateinit var tvPhoneAndUPI: TextView
    private lateinit var tvBnplTitle: TextView
    private lateinit var tvUpiName: TextView
    private lateinit var tvOfferView: TextView
    private lateinit var tvMessage: TextView
    private lateinit var tvNumberLabel: TextView
    private lateinit var tvErrorPhoneNumber: TextView
    private lateinit var ivToolTipPhoneAndUPI: ImageView
    lateinit var ivBnpl: ImageView
    private lateinit var ivEditPhoneAndUPI: ImageView
    private lateinit var viewGreenTickPhone: View
    lateinit var etPhoneAndUPI: EditText
    /**
     * Held as nullable and always reached through safe calls, so all save-toggle logic becomes a
     * no-op when either lookup returns null.
     */
    private var rlSwitchSaveCard: RelativeLayout? = null
    private var switchSaveCard: CheckBox? = null
    lateinit var btnProceedToPay: Button
    private lateinit var tvCancel: TextView
    var bnplTitle: String? = null
    var phoneNumber: String? = null
    /**
     * A non-null upiId, even an empty one, sends getInflatedView and showPhoneEntry down the UPI
     * path. Otherwise phoneNumber decides what is shown.
     */
    var upiId: String? = null
    var isVerified = false
    /**
     * Set from a successful verification result and shown as the second line of the UPI success
     * view. showUpiSuccess falls back to the entry form while this is null.
     */
    var verifiedUpi: String? = null
    var phoneHint: String? = null
    /**
     * true enables and false disables the proceed button through the observer added in
     * bindListeners. An explicit false also makes showVerifiedPhone and showUpiSuccess fall back
     * to the entry form, while a value that was never set does not.
     */
    val verificationState = MutableLiveData<Boolean>()
    var verificationListener: BottomSheetVerificationListener? = null
    var proceedClickListener: View.OnClickListener? = null
    var shouldSaveCardCallback: ((Boolean) -> Unit)? = null
    var cancelClickListener: View.OnClickListener? = null
    var imageUrl: String? = null
    var bnplIcon: Drawable? = null
    var message: String? = null
    /**
     * Matches a local part of 2 to 256 letters, digits, dots, hyphens or underscores, then "@",
     * then 2 to 64 letters. For example "user.01@abc" matches, while "a@abc" (local part too
     * short) and "user@ab1" (digit after "@") do not.
     */
    val upiPattern =
        Pattern.compile("[a-zA-Z0-9.\\-_]{" + 2 + "," + 256 + "}" + "@" + "[a-zA-Z]{" + 2 + "," + 64 + "}")
    var showEditIcon = true
    var paymentOptionImage: ImageParam? = null
    var validateListener: BottomSheetValidateApiListener? = null
    var paymentOption: PaymentOption? = null
    var bottomSheetType: BottomSheetType? = null
    var offerApplyListener: OfferApplyListener? = null
    var onCloseCallback: (() -> Unit)? = null
    /**
     * Both consentRequired and cancelEnabled are acted on only when exactly true, so null and
     * false behave the same.
     */
    var consentRequired: Boolean? = null
    var cancelEnabled: Boolean? = null
    var proceedText: String? = null
    var cancelText: String? = null
    /**
     * Every setter writes into one PhoneUpiSheetView created with the builder and returns the
     * builder for chaining. Each build call wraps that same instance in a new sheet, so all fields
     * must be set before build.
     */
    class Builder(
        private val fragmentManager: FragmentManager,
        private val tag: String
    ) {
        private val phoneUpiSheetView = PhoneUpiSheetView(fragmentManager, tag)
        fun bnplTitle(bnplTitle: String) = apply { phoneUpiSheetView.bnplTitle = bnplTitle }
        fun phoneNumber(number: String) = apply { phoneUpiSheetView.phoneNumber = number }
        fun upiId(upi: String?) = apply { phoneUpiSheetView.upiId = upi }
        fun phoneHint(hint: String) = apply { phoneUpiSheetView.phoneHint = hint }
        fun verificationListener(listener: BottomSheetVerificationListener) =
            apply { phoneUpiSheetView.verificationListener = listener }

        fun proceedClickListener(listener: View.OnClickListener) =
            apply { phoneUpiSheetView.proceedClickListener = listener }
        fun setShouldSaveCardCallback(callback: (Boolean) -> Unit) =
            apply { phoneUpiSheetView.shouldSaveCardCallback = callback }
        fun cancelClickListener(listener: View.OnClickListener) =
            apply { phoneUpiSheetView.cancelClickListener = listener }

        fun bnplIcon(icon: Drawable) = apply { phoneUpiSheetView.bnplIcon = icon }
        fun imageUrl(url: String) = apply { phoneUpiSheetView.imageUrl = url }
        fun message(message: String) = apply { phoneUpiSheetView.message = message }
        fun showEditIcon(showIcon: Boolean) = apply { phoneUpiSheetView.showEditIcon = showIcon }
        fun imageDetailsPayment(param: ImageParam) =
            apply { phoneUpiSheetView.paymentOptionImage = param }

        fun validateListener(listener: BottomSheetValidateApiListener) =
            apply { phoneUpiSheetView.validateListener = listener }

        fun paymentOption(paymentOption: PaymentOption) = apply { phoneUpiSheetView.paymentOption = paymentOption }

        fun consentRequired(consentRequired: Boolean) =
            apply { phoneUpiSheetView.consentRequired = consentRequired }

        fun cancelEnabled(cancelEnabled: Boolean) = apply { phoneUpiSheetView.cancelEnabled = cancelEnabled }

        fun proceedText(text: String) = apply { phoneUpiSheetView.proceedText = text }

        fun cancelText(text: String) = apply { phoneUpiSheetView.cancelText = text }

        /**
         * autoShow is passed on as the sheet's isCancelable flag, not as a show trigger.
         */
        fun build(autoShow: Boolean) = phoneUpiSheetView.createBottomSheet(autoShow)
    }

    /**
     * Validates the selected payment option through the validate listener, unless it is a UPI option.
     */
    fun validateOnProceed() {
        // UPI options skip this call; for them validation runs from showUpiSuccess once the ID has
        // been verified.
        if (PaymentType.UPI != paymentOption?.paymentType)
            validateListener?.validate(paymentOption, this)
    }

    /**
     * The order matters here. Views are bound first, then the starting state is chosen, then
     * bindListeners adds the verificationState observer, which receives the value already set.
     * Consent and cancel setup run last so they override the earlier visibility choices.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {

        /**
         * Initialize the views
         */
        clPhoneAndUPIView = view.findViewById(R.id.clPhoneAndUPIView)
        tvNumberLabel = view.findViewById(R.id.tvNumberLabel)
        progressBar = view.findViewById(R.id.pbPhoneAndUPI)
        tvVerifyBtn = view.findViewById(R.id.tvVerifyBtn)
        ivToolTipPhoneAndUPI = view.findViewById(R.id.ivToolTipPhoneAndUPI)
        etPhoneAndUPI = view.findViewById(R.id.etPhoneAndUPI)
        ivBnpl = view.findViewById(R.id.ivBnpl)
        tvMessage = view.findViewById(R.id.tvMessage)
        ivEditPhoneAndUPI = view.findViewById(R.id.ivEditPhoneAndUPI)
        tvBnplTitle = view.findViewById(R.id.tvBnplTitle)
        tvErrorPhoneNumber = view.findViewById(R.id.tvErrorPhoneNumber)
        tvUpiName = view.findViewById(R.id.tvUpiName)
        tvOfferView = view.findViewById(R.id.tvOfferView)
        btnProceedToPay = view.findViewById(R.id.btnProceedToPay)
        tvCancel = view.findViewById(R.id.tvCancel)
        clUPISuccessView = view.findViewById(R.id.clUPISuccessView)
        val clEditAndView: ConstraintLayout = view.findViewById(R.id.clEditAndView)
        clPhoneAndUPIEditView = view.findViewById(R.id.clPhoneAndUPIEditView)
        tvPhoneAndUPI = view.findViewById(R.id.tvPhoneAndUPI)
        viewGreenTickPhone = view.findViewById(R.id.viewGreenTickPhone)
        rlSwitchSaveCard = view.findViewById(R.id.rlSwitchSaveCard)
        switchSaveCard = view.findViewById(R.id.switchSaveCard)
        /**
         * Set onFocusChangeListener to the phone and UPI entered by the user, so as to have custom UI with focus.
         */
        etPhoneAndUPI.onFocusChangeListener = this

        /**
         * Sets the text for TextView tvBnplTitle and the EditText hint when bnplTitle and phoneHint are provided.
         */
        bnplTitle?.let { tvBnplTitle.text = it }
        phoneHint?.let { etPhoneAndUPI.hint = it }

        /**
         * If the imageUrl is passed then the image for the payment option will be loaded from the URL.
         */
        imageUrl?.let {
            // Both image sources, the URL and the ImageParam, are loaded asynchronously through
            // the API layer, while a bnplIcon drawable is applied at once.
            SdkUiInitializer.apiLayer?.getBitmapImageFormURL(it, BnplImageListener(this))
        }

        /**
         * If the paymentOptionImage is passed then the image for the payment option will be loaded from the ImageParams.
         */
        paymentOptionImage?.let {
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                it,
                BnplLogoListener(
                    this
                )
            )
        }

        /**
         * If the bnplIcon is passed then the image for the payment option will be loaded with the passed bnplIcon.
         */
        bnplIcon?.let { ivBnpl.setImageDrawable(it) }

        /**
         * Sets the background color.
         */
        ViewUtils.updateBackgroundColor(
            btnProceedToPay.context,
            btnProceedToPay,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )


        // The no-argument Handler posts to the looper of the calling thread. After 300 ms
        // validateOnProceed runs, and it does nothing for UPI options.
        if (InternalConfig.isOfferEnabled) {
            Handler().postDelayed({
                validateOnProceed()
            }, 300)
        }



        /**
         *  Sets the progress bar color.
         */
        SdkUiInitializer.apiLayer?.config?.primaryColor?.let {
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse. API 29 (Q) and later use BlendModeColorFilter, and older levels use
            // setColorFilter with the matching PorterDuff mode.
            val indeterminateDrawable = progressBar.indeterminateDrawable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                indeterminateDrawable.colorFilter = BlendModeColorFilter(Color.parseColor(it), BlendMode.SRC_ATOP)
            } else {
                indeterminateDrawable.setColorFilter(Color.parseColor(it), PorterDuff.Mode.SRC_ATOP)
            }
        } ?: run {
            val indeterminateDrawable = progressBar.indeterminateDrawable
            // Falls back to the colour resource when the config has no primary colour.
            val primaryColor = progressBar.context.resources.getColor(
                R.color.one_payu_colorPrimary
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                indeterminateDrawable.colorFilter = BlendModeColorFilter(primaryColor, BlendMode.SRC_ATOP)
            } else {
                indeterminateDrawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        /**
         * Updates the button text color based on the applied configuration.
         */
        ViewUtils.updateButtonTextColor(
            this@PhoneUpiSheetView.btnProceedToPay,
            SdkUiInitializer.apiLayer?.config?.baseTextColor
        )
        // A message switches the sheet to message-only mode: every input and verification widget
        // is hidden, the text is shown, and the state is set to verified so proceed becomes
        // enabled once the observer is attached.
        message?.let {
            clPhoneAndUPIEditView.visibility = View.GONE
            tvVerifyBtn.visibility = View.GONE
            clPhoneAndUPIView.visibility = View.GONE
            tvErrorPhoneNumber.visibility = View.GONE
            clUPISuccessView.visibility = View.GONE
            tvOfferView.visibility = View.GONE
            progressBar.visibility = View.GONE
            tvNumberLabel.visibility = View.GONE
            tvMessage.visibility = View.VISIBLE
            verificationState.value = true
            tvMessage.text = it
        } ?: run {
            // Both branches fall back to showPhoneEntry when the data they need is missing or
            // verificationState is explicitly false.
            if (upiId != null)
                showUpiSuccess()
            else
                showVerifiedPhone()
        }

        rlSwitchSaveCard?.let {
            // The save toggle is shown and pre-checked only when both quick-pay flags are on and
            // Utils.isSiTxn is false. Otherwise it is hidden and unchecked, so proceed records
            // shouldSaveCard as false.
            if (InternalConfig.isQuickPayEnabled && InternalConfig.isQuickPayBottomSheetEnabled && !Utils.isSiTxn()) {
                it.visibility = View.VISIBLE
                switchSaveCard?.isChecked = true
            } else {
                it.visibility = View.GONE
                switchSaveCard?.isChecked = false
            }
        }
        bindListeners(view, roundedCornerBottomSheet)

        // Runs after the save-toggle block, so it replaces that toggle's visibility, checked
        // state, label and behaviour with the rewards-consent ones.
        if (consentRequired == true) {
            showRewardsConsent()
        }

        if (cancelEnabled == true) {
            tvCancel.visibility = View.VISIBLE
        } else {
            tvCancel.visibility = View.GONE
        }

        cancelText?.let {
            tvCancel.text = it
        }
        proceedText?.let {
            btnProceedToPay.text = it
        }
        // The cancel click runs the caller's listener and then onCloseCallback; nothing in this
        // method dismisses the sheet.
        cancelClickListener?.let { listener ->
            tvCancel.setOnClickListener { clickAndClose(listener, it) }
        }

    }

    /**
     * Gaining focus paints the input border in the primary colour, hides the error, tooltip and
     * spinner, and shows Verify. Losing focus only resets the border to the neutral colour.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v?.id == R.id.etPhoneAndUPI) {
            if (hasFocus) {
                ViewUtils.updateStrokeColor(
                    v.context,
                    clPhoneAndUPIEditView,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
                tvErrorPhoneNumber.visibility = View.GONE
                ivToolTipPhoneAndUPI.visibility = View.GONE
                progressBar.visibility = View.GONE
                tvVerifyBtn.visibility = View.VISIBLE
            } else {
                ViewUtils.updateStrokeColor(
                    v.context,
                    clPhoneAndUPIEditView,
                    R.color.payu_color_338f9dbd
                )
            }
        }
    }

    /**
     * Called both by the sheet through the listener interface and by clickAndClose after a cancel
     * click.
     */
    override fun handleBottomSheetClose() {
        onCloseCallback?.invoke()
    }

    override fun bottomSheetAttach() {

    }

    /**
     * For card-CVV and phone/UPI sheets, an auto-applied offer is removed only if
     * removeOfferIfNeeded is still true and a listener is set. The two global flags are then reset
     * so the next sheet starts with paymentOptionSelected false and removal enabled again. Other
     * sheet types are left alone.
     */
    override fun bottomSheetDetach() {
        when (bottomSheetType) {
            BottomSheetType.CARD_CVV, BottomSheetType.PHONE_UPI -> {
                val selectedOfferInfo = InternalConfig.selectedOfferInfo
                val offerApplyListener = offerApplyListener
                if (selectedOfferInfo?.isAutoApply == true && InternalConfig.removeOfferIfNeeded && offerApplyListener != null) {
                    offerApplyListener.removeOffer(true)
                }
                InternalConfig.paymentOptionSelected = false
                InternalConfig.removeOfferIfNeeded = true
            }
            else -> {}
        }
    }

    /**
     * On success, an empty result means a phone was verified, and a non-empty one is stored as
     * verifiedUpi and shown in the UPI success view. On failure, the error text and tooltip are
     * shown with a red border, the input is unfocused and the keyboard is hidden.
     * verificationState is not touched on failure; the Verify click already set it to false
     * through showPhoneEntry.
     */
    override fun onResult(result: VerificationResult) {
        if (result.status) {
            verificationState.value = true
            if (result.result.isEmpty()) {
                showVerifiedPhone()
            } else {
                verifiedUpi = result.result
                showUpiSuccess()
            }
        } else {
            val message = result.errorMessage
            clPhoneAndUPIView.visibility = View.GONE
            clUPISuccessView.visibility = View.GONE
            progressBar.visibility = View.GONE
            tvVerifyBtn.visibility = View.GONE
            tvErrorPhoneNumber.text = message
            ivToolTipPhoneAndUPI.contentDescription = message
            ViewUtils.updateStrokeColor(
                clPhoneAndUPIEditView.context,
                clPhoneAndUPIEditView,
                R.color.payu_color_de350b
            )
            tvNumberLabel.visibility = View.VISIBLE
            clPhoneAndUPIEditView.visibility = View.VISIBLE
            ivToolTipPhoneAndUPI.visibility = View.VISIBLE
            tvErrorPhoneNumber.visibility = View.VISIBLE
            etPhoneAndUPI.clearFocus()
            ViewUtils.hideSoftKeyboard(etPhoneAndUPI)
        }
    }

    /**
     * The listener runs before the close callback, so it sees the sheet in its open state.
     */
    private fun clickAndClose(listener: View.OnClickListener, v: View) {
        listener.onClick(v)
        handleBottomSheetClose()
    }

    /**
     * Turns the save toggle into a rewards-consent checkbox. It is visible only when offers are
     * enabled and no consent is stored yet, and it always starts unchecked. Checking it enables
     * proceed and unchecking disables it. The tint uses the configured primary colour, otherwise
     * the white resource.
     */
    private fun showRewardsConsent() {
        tvCancel.visibility = View.VISIBLE
        clPhoneAndUPIEditView.visibility = View.GONE
        tvNumberLabel.visibility = View.GONE
        rlSwitchSaveCard?.let {
            if (InternalConfig.isOfferEnabled && Utils.getUserConsent(it.context) == null) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
            switchSaveCard?.isChecked = false
        }
        switchSaveCard?.let { sw ->
            sw.text = sw.context.getString(R.string.payu_rewards_consent_message)
            sw.buttonTintList = SdkUiInitializer.apiLayer?.config?.primaryColor?.let {
                ColorStateList.valueOf(Color.parseColor(it))
            } ?: ColorStateList.valueOf(
                ContextCompat.getColor(
                    sw.context,
                    R.color.payu_color_ffffff
                )
            )
            sw.setOnCheckedChangeListener { _, isChecked ->
                if (::btnProceedToPay.isInitialized) {
                    if (isChecked) {
                        ViewUtils.enableView(btnProceedToPay)
                    } else {
                        ViewUtils.disableView(btnProceedToPay)
                    }
                }
            }
        }
    }

    /**
     * Returns true and disables Verify for an empty string; otherwise it enables Verify and
     * returns false.
     */
    private fun isEmptyAndHideBtn(searchString: String): Boolean {
        return if (searchString.isEmpty()) {
            ViewUtils.disableView(tvVerifyBtn)
            true
        } else {
            ViewUtils.enableView(tvVerifyBtn)
            false
        }
    }

    private fun bindListeners(inflatedView: View, newBottomSheet: RoundedCornerBottomSheet) {
        /**
         * Triggers when the "Verify" button is clicked.
         */
        tvVerifyBtn.setOnClickListener {
            // When online, the form switches to entry mode with a spinner instead of Verify, and
            // the inflated view goes to verificationListener with this sheet as the result target;
            // the answer arrives in onResult. When offline, a snackbar is shown through the
            // fragment found by tag, and if no such fragment exists the title and activity passed
            // are null.
            if (ViewUtils.isInternetAvailable(btnProceedToPay.context)) {
                showPhoneEntry()
                tvVerifyBtn.visibility = View.GONE
                ivToolTipPhoneAndUPI.visibility = View.GONE
                if (!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                    ViewUtils.changeProgressBarColor(
                        progressBar,
                        SdkUiInitializer.apiLayer?.config?.primaryColor
                    )
                }
                progressBar.visibility = View.VISIBLE
                verificationListener?.onClick(inflatedView, this@PhoneUpiSheetView)
            } else {
                val fragment = fragmentManager.findFragmentByTag(tag)
                val title = fragment?.context?.resources?.getString(R.string.payu_no_internet_connection)
                val backgroundId = R.drawable.payu_no_internet
                ViewUtils.showSnackBar(title, backgroundId, fragment?.activity)
            }
        }

        etPhoneAndUPI.addTextChangedListener(PhoneAndUpiTextWatcher(this))

        /**
         *  Dismisses the sheet and triggers when the "proceed to pay" button is clicked.
         */
        btnProceedToPay.setOnClickListener {
            // The sheet is dismissed before the connectivity check, so when offline it still
            // closes and the snackbar appears on the host activity. When online, shouldSaveCard is
            // written to the payment option before the proceed listener runs, so that listener
            // sees it. The callback then gets the same value, with false when the toggle is null.
            newBottomSheet.dismissAllowingStateLoss()
            if (ViewUtils.isInternetAvailable(btnProceedToPay.context)) {
                paymentOption?.shouldSaveCard = switchSaveCard?.isChecked == true
                proceedClickListener?.onClick(it)
                shouldSaveCardCallback?.invoke(switchSaveCard?.isChecked ?: false)
            } else {
                val fragment = fragmentManager.findFragmentByTag(tag)
                val title = fragment?.context?.resources?.getString(R.string.payu_no_internet_connection)
                val backgroundId = R.drawable.payu_no_internet
                ViewUtils.showSnackBar(title, backgroundId, fragment?.activity)
            }
        }

        /**
         * Trigger when "edit icon" is clicked, to update the phone number and the UPI Id.
         */
        ivEditPhoneAndUPI.setOnClickListener {
            showPhoneEntry()
        }
        // The observer is tied to the fragment's view lifecycle. If no fragment with this tag
        // exists yet, nothing observes verificationState and the proceed button keeps its layout
        // state. viewLifecycleOwner throws IllegalStateException if the fragment's view has not
        // been created.
        fragmentManager.findFragmentByTag(tag)?.let {
            verificationState.observe(it.viewLifecycleOwner) { verified ->
                if (verified)
                    ViewUtils.enableView(btnProceedToPay)
                else
                    ViewUtils.disableView(btnProceedToPay)
            }
        }
    }

    /**
     * Always sets verificationState to false, which disables proceed. Phone mode uses a numeric
     * field capped at 10 characters, prefilled with the number, and enables Verify only when the
     * number is non-empty. UPI mode uses a text field capped at 50 characters. If both values are
     * set, the UPI block runs last, so its label, input type and Verify state win.
     */
    private fun showPhoneEntry() {
        clPhoneAndUPIEditView.visibility = View.VISIBLE
        tvVerifyBtn.visibility = View.VISIBLE
        tvNumberLabel.visibility = View.VISIBLE
        clPhoneAndUPIView.visibility = View.GONE
        tvErrorPhoneNumber.visibility = View.GONE
        clUPISuccessView.visibility = View.GONE
        tvOfferView.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvMessage.visibility = View.GONE
        verificationState.value = false
        phoneNumber?.let {
            tvNumberLabel.text = tvNumberLabel.context.getString(R.string.payu_registered_mobile_number)
            etPhoneAndUPI.apply {
                // LengthFilter(10) also truncates text set or pasted into the field to its first
                // 10 characters.
                filters = arrayOf(InputFilter.LengthFilter(10))
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(phoneNumber)
            }
            isEmptyAndHideBtn(it)
        }
        upiId?.let {
            etPhoneAndUPI.inputType =
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            tvNumberLabel.text = tvNumberLabel.context.getString(R.string.payu_upi_id)
            etPhoneAndUPI.apply {
                filters = arrayOf(InputFilter.LengthFilter(50))
                // The stored upiId is replaced by whatever the field currently holds, unless the
                // field is empty. The emptiness test below uses the value captured before this
                // line, and the pattern test uses the field text.
                upiId = text.toString().ifEmpty { it }
                setText(upiId)
            }
            // For example, a stored "ab@xyz" with the field holding "ab@xyz" enables Verify. A
            // field holding "a@xyz" disables it, as does an empty stored value.
            if (it.isEmpty() || !upiPattern.matcher(etPhoneAndUPI.text.toString()).matches()) {
                ViewUtils.disableView(tvVerifyBtn)
            } else {
                ViewUtils.enableView(tvVerifyBtn)
            }
            ViewUtils.showSoftKeyboard(etPhoneAndUPI)
        }
    }

    /**
     * Shows the read-only card with the green tick. An explicit false state sends the user back to
     * entry and returns early, while a true or unset state goes on to show the number.
     */
    private fun showVerifiedPhone() {
        clPhoneAndUPIEditView.visibility = View.GONE
        tvNumberLabel.visibility = View.GONE
        clPhoneAndUPIView.visibility = View.VISIBLE
        viewGreenTickPhone.visibility = View.VISIBLE
        clUPISuccessView.visibility = View.GONE
        tvMessage.visibility = View.GONE

        verificationState.value?.let {
            if (!it) {
                showPhoneEntry()
                return
            }
        }
        // Numbers longer than 6 characters get a hyphen after the fifth, so "9876543210" shows as
        // "98765-43210", while "123456" is unchanged. A null number falls back to the entry form.
        phoneNumber?.let { number ->
            val formattedNumber = if (number.length > 6) {
                number.substring(0, 5) + "-" + number.substring(5, number.length)
            } else number
            tvPhoneAndUPI.text = formattedNumber
        } ?: showPhoneEntry()
    }

    /**
     * Visibility is set first; then the method falls back to entry when the state is explicitly
     * false or either UPI value is null. Since verifiedUpi is set only by onResult, the first call
     * from getInflatedView falls back to entry unless verifiedUpi was assigned beforehand.
     */
    private fun showUpiSuccess() {
        clPhoneAndUPIEditView.visibility = View.GONE
        tvNumberLabel.visibility = View.GONE
        clPhoneAndUPIView.visibility = View.VISIBLE
        viewGreenTickPhone.visibility = View.GONE
        tvMessage.visibility = View.GONE
        clUPISuccessView.visibility = View.VISIBLE
        if (showEditIcon) {
            ivEditPhoneAndUPI.visibility = View.VISIBLE
        } else {
            ivEditPhoneAndUPI.visibility = View.GONE
        }
        verificationState.value?.let {
            if (!it) {
                showPhoneEntry()
                return
            }
        }
        if (upiId == null || verifiedUpi == null) {
            showPhoneEntry()
            return
        }


        // The first line shows the entered ID and the second shows the value returned by
        // verification.
        tvPhoneAndUPI.text = upiId
        tvUpiName.text = verifiedUpi
        // Unlike validateOnProceed, this validates after 300 ms whatever the payment type, and the
        // answer arrives in onValidateResultListener.
        if (InternalConfig.isOfferEnabled) {
            Handler().postDelayed({
                validateWithListener()
            }, 300)
        }
    }

    /**
     * Only a true result shows the offer text; false leaves it unchanged, and showPhoneEntry hides
     * it again.
     */
    override fun onValidateResultListener(validate: Boolean) {
        if (validate) {
            tvOfferView.visibility = View.VISIBLE
        }
    }

    private fun validateWithListener() {
        validateListener?.validate(paymentOption, this)
    }

    /**
     * Creates the bottom sheet backed by this view.
     *
     * @param autoShow sets whether the bottom sheet is cancelable.
     */
    fun createBottomSheet(autoShow: Boolean): BottomSheetShower {
        // The sheet inflates the bnpl_bottom_sheet_layout layout and calls back into this object.
        // The tag given to BottomSheetShower is the same one that bindListeners and the offline
        // snackbars use to find the hosting fragment.
        val newInstance = RoundedCornerBottomSheet.newInstance(
            R.layout.bnpl_bottom_sheet_layout
        )
        newInstance.setListener(this)
        newInstance.isCancelable = autoShow
        return BottomSheetShower(fragmentManager, tag, newInstance)
    }
}
