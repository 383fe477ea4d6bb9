/*
 * Drives a wallet payment screen where the user enters a phone number, has it verified and then
 * pays. onCreate reads the payment model from the arguments. onCreateView binds the views, pushes
 * the option's charges to the activity-scoped checkout view model, builds a fragment-scoped
 * payment view model from the same model and binds that model's LiveData fields to the widgets.
 * User actions travel back into that view model through focus changes, verify and pay clicks and
 * the phone-hint picker result, and it answers through the observed LiveData. The picker is
 * guarded by the view model's ready flag, which stays set until onActivityResult handles request
 * code 1000, and both clicks check connectivity first.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender.SendIntentException
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.PaymentViewModel3
import com.payu.ui.viewmodel.PaymentViewModelFactory
import java.util.HashMap

/**
 * Registers itself as the click listener of the verify link and the pay button and as the focus
 * listener of the phone field, so onClick and onFocusChange dispatch by view id.
 */
class WalletFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Read from the "paymentModel" argument in onCreate and handed to the view model factory under
     * the same key; onCreateView requires it to be non-null.
     */
    var paymentModel: PaymentModel? = null
    /**
     * Scoped to this fragment and built only while the activity is alive; while it is null, every
     * later call on it and all observer setup are skipped.
     */
    var walletViewModel: PaymentViewModel3? = null
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity
     * shares this instance.
     */
    var sharedViewModel: CheckoutViewModel? = null

    var walletNameView: TextView? = null
    var phoneNumberLabel: TextView? = null
    var verifyNumberView: TextView? = null
    var verifiedTextView: TextView? = null
    var footerWalletNameView: TextView? = null
    var payButton: Button? = null
    var walletFooterLayout: LinearLayout? = null
    var walletIconView: ImageView? = null

    var phoneEditText: EditText? = null
    var verifyProgressBar: ProgressBar? = null
    var verifiedIconView: ImageView? = null

    /**
     * Elapsed-realtime value of the last accepted pay tap, used by the one-second debounce in
     * onClick.
     */
    var lastClickTime: Long = 0
    /**
     * Ties the picker launch in requestPhoneHint to the result handled in onActivityResult.
     */
    val hintRequestCode = 1000

    var phoneNumberLayout: RelativeLayout? = null
    var consentTextView: TextView? = null

    /**
     * Only the phone field reports its focus to the view model; focus changes on any other view
     * are ignored.
     */
    override fun onFocusChange(view: View?, focused: Boolean) {
        if (view?.id == R.id.etPhone) {
            walletViewModel?.setSimStateFocus(focused)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the hint picker result is handled. The ready flag is cleared first whatever the
        // outcome, so requestPhoneHint can open the picker again.
        if (requestCode == hintRequestCode) {
            walletViewModel?.ready = false

            // A chosen number arrives as the credential id and is fed in as if it were typed; a
            // missing credential or one with an empty id is dropped with no further change. A
            // cancel or missing data ends the phone flow and clears the field highlight.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val credential: Credential? = data.getParcelableExtra(Credential.EXTRA_KEY)
                if (credential != null && credential.id.isNotEmpty()) {
                    walletViewModel?.onPhoneTextChanged(credential.id)
                }
            } else {
                walletViewModel?.phoneFlow = false
                walletViewModel?.fieldHighlighted?.value = false
            }
        }
    }

    // Opens the phone number hint picker unless one is already showing
    fun requestPhoneHint() {
        // Also returns early when there is no view model or no context, since requireContext below
        // would throw without one.
        if (walletViewModel == null || walletViewModel?.ready == true || context == null) return

        // The request asks only for phone-number identifiers.
        val hintRequest = HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build()

        val credsClient = Credentials.getClient(
            requireContext(),
            CredentialsOptions.Builder().forceEnableSaveDialog().build()
        )

        val intent = credsClient.getHintPickerIntent(hintRequest)

        try {
            startIntentSenderForResult(
                intent.intentSender,
                hintRequestCode,
                null,
                0,
                0,
                0,
                null
            )
            // Set only after a successful launch, so a failed send leaves ready false and a later
            // trigger can retry; the exception is only printed.
            walletViewModel?.ready = true
        } catch (error: SendIntentException) {
            error.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle leaves paymentModel null.
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_wallet, container, false)

        walletNameView = root.findViewById(R.id.tvWalletName)
        phoneNumberLabel = root.findViewById(R.id.tvPhoneNumberLabel)
        verifyNumberView = root.findViewById(R.id.tvVerifyNumber)
        verifiedTextView = root.findViewById(R.id.tvVerifiedText)
        footerWalletNameView = root.findViewById(R.id.tvFooterWalletName)
        payButton = root.findViewById(R.id.btnPay)
        walletFooterLayout = root.findViewById(R.id.llWalletFooter)
        walletIconView = root.findViewById(R.id.ivWallet)

        // Kept local because only the hasSiParams observer uses it.
        val saveSwitch = root.findViewById<SwitchCompat>(R.id.switchSaveWallet)
        verifyProgressBar = root.findViewById(R.id.pbVerify)
        verifiedIconView = root.findViewById(R.id.ivVerified)
        phoneNumberLayout = root.findViewById(R.id.rlPhoneNumber)

        phoneEditText = root.findViewById(R.id.etPhone)
        phoneEditText?.onFocusChangeListener = this
        verifyNumberView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        phoneEditText?.addTextChangedListener(CardNumberWatcher(this@WalletFragment))

        consentTextView = root.findViewById(R.id.tv_consent_text)

        // Without an activity, view creation stops with an exception and none of the setup below
        // runs.
        if (activity != null) {
            sharedViewModel = activity?.let { ViewModelProvider(it).get(CheckoutViewModel::class.java) }
            // The option's additional charge and GST are passed to the shared checkout model as
            // they are, and either may be null.
            val defaultAmount = paymentModel?.paymentOption?.additionalCharge
            val taxAmount = paymentModel?.paymentOption?.gst

            sharedViewModel?.applyCharges(defaultAmount, taxAmount)

            val params = HashMap<String, Any>()
            // Throws if no payment model came in the arguments.
            params["paymentModel"] = paymentModel!!

            // Skipped when the activity is finishing or destroyed; walletViewModel then stays null
            // and no observers are attached.
            if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
                walletViewModel = ViewModelProvider(
                    this,
                    PaymentViewModelFactory(
                        activity!!.application,
                        params
                    )
                )
                    .get(
                        PaymentViewModel3::class.java
                    )
            }

            walletViewModel?.apply {
                // Every observer is bound to the fragment's view lifecycle.
                titleText.observe(viewLifecycleOwner, Observer { walletNameView?.text = it })
                subtitleText.observe(viewLifecycleOwner, Observer { phoneNumberLabel?.text = it })
                inputHint.observe(viewLifecycleOwner, Observer {
                    // A null value counts as false and hides the footer.
                    walletFooterLayout?.visibility = if (it ?: false) View.VISIBLE else View.GONE
                })
                detailsVisible.observe(viewLifecycleOwner, Observer {
                    phoneNumberLayout?.visibility = if (it ?: false) View.VISIBLE else View.GONE
                })
                logoImage.observe(viewLifecycleOwner, Observer { image ->
                    walletIconView?.setImageResource(image)
                    // The footer name is refreshed together with the logo and falls back to an
                    // empty string.
                    footerWalletNameView?.text = walletViewModel?.paymentOption?.name ?: ""
                })
                inputType.observe(viewLifecycleOwner, Observer {
                    // The text is cleared before the type changes, so text entered under the old
                    // input type is not kept.
                    phoneEditText?.setText("")
                    phoneEditText?.inputType = it
                })
                // Both loadingVisible and inputValid write the pay button's enabled state, so the
                // latest emission decides: loading true disables it and a valid input enables it.
                loadingVisible.observe(viewLifecycleOwner, Observer {
                    payButton?.isEnabled = it != true
                })
                inputValid.observe(viewLifecycleOwner, Observer {
                    payButton?.isEnabled = it == true
                })
                verifying.observe(viewLifecycleOwner, Observer {
                    if (it == true) verifyProgressBar?.visibility = View.VISIBLE else verifyProgressBar?.visibility = View.GONE
                })
                verified.observe(viewLifecycleOwner, Observer {
                    if (it == true) verifiedIconView?.visibility = View.VISIBLE else verifiedIconView?.visibility = View.GONE
                })
                verifyButtonEnabled.observe(viewLifecycleOwner, Observer {
                    // A true value opens the hint picker; the ready guard in requestPhoneHint
                    // keeps repeated true values from stacking pickers.
                    if (it == true) requestPhoneHint()
                })
                // A null drawable becomes 0, which removes the background.
                backgroundRes.observe(viewLifecycleOwner, Observer { drawable ->
                    phoneNumberLayout?.setBackgroundResource(drawable ?: 0)
                })
                simReady.observe(viewLifecycleOwner, Observer {
                    // Runs the pay handler the way a tap would, so the debounce and network check
                    // in onClick still apply.
                    if (it == true) payButton?.callOnClick()
                })
                messageText.observe(viewLifecycleOwner, Observer { verifiedTextView?.text = it })
                // Resolves the colour resource through the current context; both the context and
                // the value must be non-null here.
                messageColor.observe(viewLifecycleOwner, Observer {
                    verifiedTextView?.setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            it!!
                        )
                    )
                })
                fieldHighlighted.observe(viewLifecycleOwner, Observer {
                    if (it == true) {
                        phoneEditText?.requestFocus()
                        // Focus alone does not open the keyboard, so the input method manager is
                        // asked to show it for the phone field.
                        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(phoneEditText, 0)
                    }
                })
                messageVisible.observe(
                    viewLifecycleOwner,
                    Observer {
                        if (it == true) verifiedTextView?.visibility = View.VISIBLE else verifiedTextView?.visibility = View.GONE
                    })
                phoneNumberText.observe(viewLifecycleOwner, Observer {
                    phoneEditText?.setText(it)
                    // Moves the cursor to the end of the newly set number.
                    phoneEditText?.setSelection(phoneEditText?.length()!!)
                })
                inputLength.observe(viewLifecycleOwner, Observer {
                    // A null length becomes a zero limit, which admits no characters; a value of
                    // 10, for example, caps input at ten characters.
                    phoneEditText?.filters = arrayOf(InputFilter.LengthFilter(it ?: 0))
                })

                hasSiParams.observe(viewLifecycleOwner, Observer {
                    // True swaps the save switch for the consent text; false leaves both views as
                    // they are.
                    if (it == true) {
                        saveSwitch.visibility = View.GONE
                        consentTextView?.visibility = View.VISIBLE
                    }
                })

            }
            // The phone field starts focused, and the view model is given that focused state
            // directly as well.
            phoneEditText?.requestFocus()
            walletViewModel?.setSimStateFocus(true)
        } else {
            throw  Exception("Invalid Activity")
        }
        return root
    }

    override fun onClick(view: View?) {
        val id = view?.id
        when (id) {
            R.id.tvVerifyNumber -> {
                phoneNumberLayout?.requestFocus()
                // When offline, the no-internet message is shown and the branch stops before any
                // event or verification; when online, any snackbar left from an earlier attempt is
                // cleared.
                if (PayuUiHelper.isNetworkAvailable(context!!)) {
                    PayuUiHelper.dismissSnackbar()
                } else {
                    showNoInternetMessage()
                    return
                }

                val paymentType = paymentModel?.paymentOption?.paymentType
                if (paymentType != null && activity != null && !activity!!.isFinishing) {
                    // An analytics event marks the verify call. UPI options are tagged "UPI" and
                    // every other type gets the second fixed tag. Failures while building or
                    // sending the event are printed and do not block verification.
                    val e = CheckoutEventTracker.instance
                    val appContext = activity!!.applicationContext
                    try {
                        val eventJson = e.buildBaseEvent()
                        if (paymentType == PaymentType.UPI) {
                            eventJson.put("type", "UPI")
                        } else {
                            eventJson.put("type", "Olamoney")
                        }
                        eventJson.put("event_value", "Verify Api Called")
                        e.sendEvent(appContext, eventJson)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // Verification runs with the field's current text whether or not the event was
                // sent.
                walletViewModel?.validateAndVerify(phoneEditText?.text.toString())
            }
            R.id.btnPay -> {
                // Ignore repeated taps within a second
                val currentTime = SystemClock.elapsedRealtime()
                // Example: with the last accepted tap at 5000 ms, a tap at 5600 ms gives 600 <
                // 1000 and is dropped, while a tap at 6100 ms passes and becomes the new
                // reference.
                if (currentTime - lastClickTime < 1000) return
                // The time is recorded before the network check, so an offline tap still starts a
                // new one-second window.
                lastClickTime = SystemClock.elapsedRealtime()

                if (!PayuUiHelper.isNetworkAvailable(context!!)) {
                    showNoInternetMessage()
                    return
                }
                PayuUiHelper.dismissSnackbar()

                val option = walletViewModel?.paymentOption
                // The selected option is tracked only while the activity is present and not
                // finishing.
                if (option != null && activity != null && !activity!!.isFinishing) {
                    val eventTracker = CheckoutEventTracker.instance
                    eventTracker.trackPaymentOption(activity!!.applicationContext, option)
                }

                // The payment is submitted with the typed number even when no option was tracked.
                walletViewModel?.submitPayment(phoneEditText?.text.toString())
            }
        }
    }

    /**
     * Called by both click branches when the network is unavailable.
     */
    fun showNoInternetMessage() {
        // One connectivity receiver at a time is registered on the application context, kept in
        // NetworkReceiverManager.receiver until the network is back.
        val appContext: Context? = context!!.applicationContext
        if (appContext != null && NetworkReceiverManager.receiver == null) {
            val receiver = NetworkReceiverManager.NetworkChangeReceiver()
            NetworkReceiverManager.receiver = receiver
            // The receiver listens for the platform's connectivity-change broadcast on the
            // application context, so its registration does not depend on this fragment.
            appContext.registerReceiver(
                receiver,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
        }
        // The snackbar is shown on every call, even when a receiver was already registered.
        val noInternetText = context!!.resources.getString(R.string.payu_no_internet_connection)
        val noInternetIcon = R.drawable.payu_no_internet
        PayuUiHelper.showSnackbar(noInternetText, noInternetIcon, activity!!)
    }

    companion object {

    }
}
