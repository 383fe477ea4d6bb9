/*
 * Builds and shows a bottom sheet that collects a phone number or UPI ID, lets the user verify it,
 * and then proceed to pay. Callers configure NbBottomSheetBuilder and call build(), which creates
 * a RoundedCornerBottomSheet from the bnpl layout and registers the builder as its listener;
 * NbBottomSheet.show() then displays that sheet under tag. When the inflated view reaches
 * getInflatedView, the builder binds its views, applies theme colors, picks a message, UPI or
 * phone state, and attaches listeners. Verification goes out through verificationListener and
 * comes back through onResult. The verified LiveData drives the proceed button, and offer
 * validation runs through validateApiListener with its answer arriving in
 * onValidateResultListener.
 */
package com.payu.ui.view.customViews

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageDetails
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
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import java.util.regex.Pattern

/**
 * Thin handle returned by the builder; it only keeps what show() needs to put the prepared sheet
 * on screen.
 */
class NbBottomSheet internal constructor(
    private val fragmentManager: FragmentManager,
    private val tag: String,
    private val roundedCornerBottomSheet: RoundedCornerBottomSheet
) {
    /**
     * The cast throws ClassCastException if the sheet is not a BottomSheetDialogFragment.
     */
    fun show() {
        (roundedCornerBottomSheet as BottomSheetDialogFragment).show(fragmentManager, tag)
    }

    /**
     * Holds caller configuration and also acts as the sheet, verification, focus and validation
     * callback. Every lateinit view field is assigned in getInflatedView, so each method that
     * touches views must run after that.
     */
    class NbBottomSheetBuilder(
        private val fragmentManager: FragmentManager,
        private val tag: String
    ) : RoundedCornerBottomSheet.OnBottomSheetListener, VerificationResultListener, View.OnFocusChangeListener,
        BottomSheetValidateResultListener {
        /**
         * Set to false by showEditView and to true by a successful onResult or by message mode. It
         * starts as null, and null == false is false, so before any verification the phone and UPI
         * views do not fall back to editing.
         */
        val verified = MutableLiveData<Boolean>()
        /**
         * Matches the whole string: 2 to 256 letters, digits, dots, hyphens or underscores, then
         * '@', then 2 to 64 letters. For example "ab.c@okbank" matches, while "a@bank"
         * (one-character local part) and "name@bank1" (digit after '@') do not.
         */
        private val upiPattern: Pattern =
            Pattern.compile("[a-zA-Z0-9.\\-_]{2,256}@[a-zA-Z]{2,64}")
        private var title: String? = null
        /**
         * Read only by showUpiSuccessView to show or hide the edit pencil.
         */
        var showEditIcon = true
        var hint: String? = null
        /**
         * phone and upiId are both input and state: showEditView loads them into the field, and
         * afterTextChanged writes typed text back into one of them.
         */
        var phone: String? = null
        var upiId: String? = null
        var upiName: String? = null
        /**
         * Decides whether typed text is written into phone or into upiId, independent of the
         * field's input type.
         */
        var isPhoneInput = false
        private lateinit var rlSwitchSaveCard: RelativeLayout
        private lateinit var switchSaveCard: CheckBox

        fun setProceedClickListener(listener: View.OnClickListener): NbBottomSheetBuilder {
            this.proceedClickListener = listener
            return this
        }

        /**
         * Runs only after the sheet is dismissed and the device is online.
         */
        private var proceedClickListener: View.OnClickListener? = null

        /**
         * Receives the verify click together with this builder, which is how onResult gets called
         * back.
         */
        var verificationListener: BottomSheetVerificationListener? = null

        /**
         * logoUrl and paymentOptionImage are fetched through callbacks that both call setImage on
         * ivBnpl, while logoDrawable is set at once; whichever of these runs last decides the
         * image.
         */
        var logoUrl: String? = null

        var logoDrawable: Drawable? = null
        fun setMessage(message: String): NbBottomSheetBuilder {
            this.message = message
            return this
        }

        /**
         * When non-null, the sheet shows only this text and treats the user as already verified.
         */
        private var message: String? = null
        fun setTitle(title: String): NbBottomSheetBuilder {
            this.title = title
            return this
        }

        var paymentOptionImage: ImageParam? = null
        fun setValidateApiListener(listener: BottomSheetValidateApiListener): NbBottomSheetBuilder {
            this.validateApiListener = listener
            return this
        }

        /**
         * Called 300 ms after inflation for non-UPI options, and again from showUpiSuccessView for
         * UPI.
         */
        private var validateApiListener: BottomSheetValidateApiListener? = null

        var paymentOption: PaymentOption? = null
        /**
         * bottomSheetDetach acts only when this is L2_TOP_BANKS or L1_BOTTOM_SHEET.
         */
        var bottomSheetType: BottomSheetType? = null
        private var offerApplyListener: OfferApplyListener? = null
        fun setOfferApplyListener(offerApplyListener: OfferApplyListener): NbBottomSheetBuilder {
            this.offerApplyListener = offerApplyListener
            return this
        }

        var closeListener: (() -> Unit)? = null
        /**
         * Each call creates a new sheet with this same builder as listener, so the view fields end
         * up pointing at whichever sheet was inflated last.
         */
        fun build(): NbBottomSheet {
            val callback =
                RoundedCornerBottomSheet.newInstance(R.layout.bnpl_bottom_sheet_layout)
            callback.setListener(this)
            return NbBottomSheet(fragmentManager, tag, callback)
        }

        private lateinit var clPhoneAndUPIView: ConstraintLayout
        private lateinit var clUPISuccessView: ConstraintLayout
        private lateinit var clPhoneAndUPIEditView: ConstraintLayout
        private lateinit var progressBar: ProgressBar
        private lateinit var tvVerifyBtn: TextView
        private lateinit var tvPhoneAndUPI: TextView
        private lateinit var tvBnplTitle: TextView
        private lateinit var tvUpiName: TextView
        private lateinit var tvOfferView: TextView
        private lateinit var tvMessage: TextView
        private lateinit var tvNumberLabel: TextView
        private lateinit var tvErrorPhoneNumber: TextView
        private lateinit var ivToolTipPhoneAndUPI: ImageView
        private lateinit var ivBnpl: ImageView
        private lateinit var ivEditPhoneAndUPI: ImageView
        private lateinit var viewGreenTickPhone: View
        private lateinit var etPhoneAndUPI: EditText
        private lateinit var btnProceedToPay: Button

        /**
         * On API 29 and above this uses BlendModeColorFilter; older versions use the PorterDuff
         * overload. In both cases SRC_ATOP paints the color only where the drawable is opaque.
         */
        private fun applyTint(drawable: Drawable, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val filter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
                drawable.colorFilter = filter
            } else {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        /**
         * Runs last in getInflatedView, after the initial state is chosen, so the text watcher is
         * not yet attached during the first showEditView call.
         */
        private fun setupListeners(
            view: View,
            roundedCornerBottomSheet: RoundedCornerBottomSheet
        ) {
            // Online: switches to the edit view (which resets verified to false), swaps the verify
            // button for a progress bar in the primary color, and hands off to
            // verificationListener. Offline: only a snackbar appears and the view state is left as
            // it was.
            tvVerifyBtn.setOnClickListener { v: View? ->
                if (ViewUtils.isInternetAvailable(btnProceedToPay.context)) {
                    showEditView()
                    tvVerifyBtn.visibility = View.GONE
                    ivToolTipPhoneAndUPI.visibility = View.GONE
                    val color = SdkUiInitializer.apiLayer?.config?.primaryColor
                    color?.takeIf { !it.isEmpty() }?.let { ViewUtils.changeProgressBarColor(progressBar, it) }
                    progressBar.visibility = View.VISIBLE
                    verificationListener?.onClick(view, this)
                } else {
                    ViewUtils.showSnackBar(
                        fragmentManager.findFragmentByTag(tag)?.context?.resources?.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        fragmentManager.findFragmentByTag(tag)?.activity
                    )
                }
            }
            // Gates the verify button by input type. Numeric input needs at least 10 characters,
            // so with the 10-character filter "98765" disables it. The text/email type needs a
            // full upiPattern match, and any other type enables it.
            etPhoneAndUPI.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (etPhoneAndUPI.inputType == InputType.TYPE_CLASS_NUMBER) {
                        if (s.toString().length < 10) {
                            ViewUtils.disableView(tvVerifyBtn)
                        } else {
                            ViewUtils.enableView(tvVerifyBtn)
                        }
                    } else if (etPhoneAndUPI.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                        if (!upiPattern.matcher(etPhoneAndUPI.text.toString()).matches()) {
                            ViewUtils.disableView(tvVerifyBtn)
                        } else {
                            ViewUtils.enableView(tvVerifyBtn)
                        }
                    } else {
                        ViewUtils.enableView(tvVerifyBtn)
                    }
                    // The text is stored whether or not it passed the check above.
                    if (isPhoneInput) {
                        phone = etPhoneAndUPI.text.toString()
                    } else {
                        upiId = etPhoneAndUPI.text.toString()
                    }
                }
            })
            // The sheet is dismissed before the connectivity check, so it closes even when
            // offline. The save-card choice is copied onto paymentOption before the proceed
            // listener runs.
            btnProceedToPay.setOnClickListener { v: View? ->
                (roundedCornerBottomSheet as BottomSheetDialogFragment).dismissAllowingStateLoss()
                if (ViewUtils.isInternetAvailable(btnProceedToPay.context)) {
                    paymentOption?.setShouldSaveCard(switchSaveCard.isChecked)
                    proceedClickListener?.onClick(v)
                } else {
                    ViewUtils.showSnackBar(
                        fragmentManager.findFragmentByTag(tag)?.context?.resources?.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        fragmentManager.findFragmentByTag(tag)?.activity
                    )
                }
            }
            ivEditPhoneAndUPI.setOnClickListener { v: View? -> showEditView() }

            // Registered only if the fragment is found by tag; otherwise the proceed button does
            // not follow verified. Because LiveData delivers its latest value to a newly active
            // observer, a value set in getInflatedView still reaches the button.
            fragmentManager.findFragmentByTag(tag)?.viewLifecycleOwner?.let {
                verified.observe(it, { verified ->
                    if (verified) {
                        ViewUtils.enableView(btnProceedToPay)
                    } else {
                        ViewUtils.disableView(btnProceedToPay)
                    }
                })
            }
        }

        /**
         * Shows the input, hides the result, offer and message views, and requires
         * re-verification. When both phone and upiId are set, the UPI setup runs second and
         * overrides the numeric type, label and length limit.
         */
        private fun showEditView() {
            clPhoneAndUPIEditView.visibility = View.VISIBLE
            tvVerifyBtn.visibility = View.VISIBLE
            tvNumberLabel.visibility = View.VISIBLE
            clPhoneAndUPIView.visibility = View.GONE
            tvErrorPhoneNumber.visibility = View.GONE
            clUPISuccessView.visibility = View.GONE
            tvOfferView.visibility = View.GONE
            progressBar.visibility = View.GONE
            tvMessage.visibility = View.GONE
            verified.value = false
            if (phone != null) {
                tvNumberLabel.text =
                    tvNumberLabel.context.getString(R.string.payu_registered_mobile_number)
                etPhoneAndUPI.filters =
                    arrayOf(InputFilter.LengthFilter(10))
                etPhoneAndUPI.inputType = InputType.TYPE_CLASS_NUMBER
                // Once the watcher is attached, setText fires afterTextChanged, which writes the
                // text into phone or upiId according to isPhoneInput.
                etPhoneAndUPI.setText(phone)
                // An empty stored phone leaves verify disabled until the user types.
                if (phone!!.isEmpty()) {
                    ViewUtils.disableView(tvVerifyBtn)
                } else {
                    ViewUtils.enableView(tvVerifyBtn)
                }
            }
            val previousUpiId = upiId
            if (previousUpiId != null) {
                etPhoneAndUPI.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                tvNumberLabel.text = tvNumberLabel.context.getString(R.string.payu_upi_id)
                etPhoneAndUPI.filters =
                    arrayOf(InputFilter.LengthFilter(50))
                // The stored upiId is put in the field, replacing any phone text set above.
                // previousUpiId keeps the value for the emptiness check.
                upiId = previousUpiId
                etPhoneAndUPI.setText(upiId)
                // Verify is enabled only for a non-empty value that fully matches upiPattern.
                if (previousUpiId.isEmpty() || !upiPattern.matcher(etPhoneAndUPI.text.toString())
                        .matches()
                ) {
                    ViewUtils.disableView(tvVerifyBtn)
                } else {
                    ViewUtils.enableView(tvVerifyBtn)
                }
                ViewUtils.showSoftKeyboard(etPhoneAndUPI)
            }
        }

        /**
         * Shows the read-only phone with a green tick. It falls back to the edit view (which
         * overrides the visibilities set here) when phone is null or verified is explicitly false.
         */
        private fun showPhoneView() {
            clPhoneAndUPIEditView.visibility = View.GONE
            tvNumberLabel.visibility = View.GONE
            clPhoneAndUPIView.visibility = View.VISIBLE
            viewGreenTickPhone.visibility = View.VISIBLE
            clUPISuccessView.visibility = View.GONE
            tvMessage.visibility = View.GONE
            if (phone == null || verified.value == false) {
                showEditView()
            } else {
                var formattedPhone = phone!!
                // A hyphen is inserted after the fifth character only when the length is over 6:
                // "9876543210" becomes "98765-43210", while a 6-character value is left unchanged.
                if (formattedPhone.length > 6) {
                    formattedPhone = formattedPhone.substring(0, 5) + "-" + formattedPhone.substring(5)
                }
                tvPhoneAndUPI.text = formattedPhone
            }
        }

        /**
         * Shows the verified UPI ID and name, or falls back to editing when verified is explicitly
         * false or either value is missing.
         */
        private fun showUpiSuccessView() {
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
            if (verified.getValue() == false) {
                showEditView()
            } else if (upiId != null && upiName != null) {
                tvPhoneAndUPI.text = upiId
                tvUpiName.text = upiName
                // Handler() binds to the calling thread's Looper. The delayed validate passes this
                // builder, so the result reaches onValidateResultListener.
                Handler().postDelayed({
                    validateApiListener?.validate(paymentOption, this)
                }, 300L)
            } else {
                showEditView()
            }
        }

        /**
         * Binds every view first, then applies title, hint, logo and colors, schedules validation,
         * and picks the initial state with message taking priority, then upiId, then the phone
         * view. It ends with the save-card switch and the listeners.
         */
        override fun getInflatedView(
            view: View,
            roundedCornerBottomSheet: RoundedCornerBottomSheet
        ) {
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
            clUPISuccessView = view.findViewById(R.id.clUPISuccessView)
            val clEditAndView: ConstraintLayout = view.findViewById(R.id.clEditAndView)
            clPhoneAndUPIEditView =
                view.findViewById(R.id.clPhoneAndUPIEditView)
            tvPhoneAndUPI = view.findViewById(R.id.tvPhoneAndUPI)
            viewGreenTickPhone = view.findViewById(R.id.viewGreenTickPhone)
            rlSwitchSaveCard = view.findViewById(R.id.rlSwitchSaveCard)
            switchSaveCard = view.findViewById(R.id.switchSaveCard)
            etPhoneAndUPI.onFocusChangeListener = this
            if (title != null) {
                tvBnplTitle.text = title
            }
            if (hint != null) {
                etPhoneAndUPI.hint = hint
            }
            val apiLayerTmp = SdkUiInitializer.apiLayer
            // Image fetches are skipped entirely when SdkUiInitializer.apiLayer is null.
            if (logoUrl != null && apiLayerTmp != null) {
                apiLayerTmp.getBitmapImageFormURL(logoUrl!!,
                    object : OnFetchImageListener {
                        override fun onImageGenerated(imageDetails: ImageDetails) {
                            ImageViewUtils.setImage(ivBnpl, imageDetails)
                        }
                    })
            }
            if (paymentOptionImage != null && apiLayerTmp != null) {
                apiLayerTmp.getImageForPaymentOption(paymentOptionImage!!,
                    object : OnFetchImageListener {
                        override fun onImageGenerated(imageDetails: ImageDetails) {
                            ImageViewUtils.setImage(ivBnpl, imageDetails)
                        }
                    })
            }
            if (logoDrawable != null) {
                ivBnpl.setImageDrawable(logoDrawable)
            }
            ViewUtils.updateBackgroundColor(
                btnProceedToPay.context,
                btnProceedToPay,
                apiLayerTmp?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            // UPI options are validated only after a successful UPI verification in
            // showUpiSuccessView. A null paymentOption yields a null type, which is not UPI, so
            // validate is still called with null.
            Handler().postDelayed( {
                if (PaymentType.UPI != paymentOption?.paymentType)
                    validateApiListener?.validate(paymentOption, this)
            }, 300)

            val mProgressDrawable = progressBar.indeterminateDrawable
            val colorPrimary = apiLayerTmp?.config?.primaryColor

            if (colorPrimary != null) {
                // Color.parseColor accepts forms like "#RRGGBB" and throws
                // IllegalArgumentException for strings it cannot parse.
                applyTint(mProgressDrawable, Color.parseColor(colorPrimary))
            } else {
                applyTint(mProgressDrawable, progressBar.context.resources.getColor(R.color.one_payu_colorPrimary))
            }
            ViewUtils.updateButtonTextColor(btnProceedToPay, apiLayerTmp?.config?.baseTextColor)
            // Message mode hides every input and result view and sets verified to true, so the
            // proceed button becomes usable without any verification.
            if (message != null) {
                clPhoneAndUPIEditView.visibility = View.GONE
                tvVerifyBtn.visibility = View.GONE
                clPhoneAndUPIView.visibility = View.GONE
                tvErrorPhoneNumber.visibility = View.GONE
                clUPISuccessView.visibility = View.GONE
                tvOfferView.visibility = View.GONE
                progressBar.visibility = View.GONE
                tvNumberLabel.visibility = View.GONE
                tvMessage.visibility = View.VISIBLE
                verified.value = true
                if (message != null) {
                    tvMessage.text = message
                }
            } else if (upiId != null) {
                showUpiSuccessView()
            } else {
                showPhoneView()
            }
            // The save-card row is shown and pre-checked only when both quick-pay flags are on and
            // Utils.isSiTxn() is false. Otherwise it is hidden and unchecked, so proceeding passes
            // false to setShouldSaveCard.
            if (InternalConfig.isQuickPayEnabled && InternalConfig.isQuickPayBottomSheetEnabled && !Utils.isSiTxn()) {
                rlSwitchSaveCard.visibility = View.VISIBLE
                switchSaveCard.isChecked = true
            } else {
                rlSwitchSaveCard.visibility = View.GONE
                switchSaveCard.isChecked = false
            }
            setupListeners(view, roundedCornerBottomSheet)
        }

        override fun handleBottomSheetClose() {
            if (closeListener != null) {
                closeListener!!.invoke()
            }
        }

        /**
         * For the two listed sheet types, an auto-applied offer is removed and deselected only
         * while removeOfferIfNeeded is true. The flag is then reset to true, so setting it to
         * false spares the offer for a single detach.
         */
        override fun bottomSheetDetach() {
            if (bottomSheetType == null) {
                return
            }
            when (bottomSheetType) {
                BottomSheetType.L2_TOP_BANKS, BottomSheetType.L1_BOTTOM_SHEET -> {
                    if (InternalConfig.selectedOfferInfo != null) {
                        if (InternalConfig.selectedOfferInfo?.isAutoApply == true
                            && InternalConfig.removeOfferIfNeeded
                        ) {
                            InternalConfig.setPaymentOptionSelected(false)
                            offerApplyListener?.removeOffer(true)
                        }
                        if (InternalConfig.removeOfferIfNeeded) {
                            InternalConfig.selectedOfferInfo = null
                        }
                    }
                    InternalConfig.removeOfferIfNeeded = true
                }
                else -> {}
            }
        }

        override fun bottomSheetAttach() {}
        /**
         * Success sets verified to true; an empty name means a phone flow, while a non-empty name
         * is stored and shows the UPI view. Failure leaves verified as the verify click set it
         * (false) and shows the error text, also used as the tooltip's content description.
         */
        override fun onResult(result: VerificationResult) {
            if (result.status) {
                verified.value = true
                val name = result.result
                if (name.length == 0) {
                    showPhoneView()
                } else {
                    upiName = name
                    showUpiSuccessView()
                }
            } else {
                val errorMessage = result.errorMessage
                clPhoneAndUPIView.visibility = View.GONE
                clUPISuccessView.visibility = View.GONE
                progressBar.visibility = View.GONE
                tvVerifyBtn.visibility = View.GONE
                tvErrorPhoneNumber.text = errorMessage
                ivToolTipPhoneAndUPI.contentDescription = errorMessage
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
         * Only the input field is handled. Gaining focus restores the primary-color stroke, clears
         * the error and progress, and shows verify; losing focus switches the stroke to a neutral
         * color.
         */
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if (view != null && view.id == R.id.etPhoneAndUPI) {
                if (hasFocus) {
                    ViewUtils.updateStrokeColor(
                        view.context,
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
                        view.context,
                        clPhoneAndUPIEditView,
                        R.color.payu_color_338f9dbd
                    )
                }
            }
        }

        /**
         * This only ever shows the offer line; it is hidden again by showEditView, message mode or
         * a failed onResult.
         */
        override fun onValidateResultListener(isOfferValid: Boolean) {
            if (isOfferValid) {
                tvOfferView.visibility = View.VISIBLE
            }
        }
    }
}
