package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.viewmodel.PaymentOptionViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * This class is a view onscreen that shows the wallet form GUI with all it's properties
 * and takes user input as per the wallet mode
 */
class WalletFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	internal var paymentModel: PaymentModel? = null
	internal var walletViewModel: PaymentOptionViewModel? = null
	private var paymentViewModel: PaymentViewModel? = null
	private var walletNameView: TextView? = null
	private var phoneNumberLabel: TextView? = null
	private var verifyNumberView: TextView? = null
	private var verifiedTextView: TextView? = null
	private var footerWalletNameView: TextView? = null
	internal var payButton: Button? = null
	private var walletFooter: LinearLayout? = null
	private var phoneNumberLayout: RelativeLayout? = null
	private var walletIcon: ImageView? = null
	private var phoneEditText: EditText? = null
	private var verifyProgress: ProgressBar? = null
	private var verifiedIcon: ImageView? = null
	private var googleApiClient: GoogleApiClient? = null
	/**
	 * Passed to the hint picker, and matched in onActivityResult to recognise its result.
	 */
	private val hintRequestCode = 1000
	/**
	 * Time of the last accepted pay click from elapsedRealtime. Starting at 0 lets the first click
	 * through.
	 */
	private var lastClickTime: Long = 0
	private var consentTextView : TextView? = null

	/**
	 * This method is called on fragment creation and handles the fragment arguments passed to it
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (arguments != null) {
			// Reads the key that newInstance writes, so the two must stay the same.
			paymentModel = arguments!!.getParcelable("paymentModel")
		}
    }

	/**
	 * This method is used to inflate the fragment layout,inflate the properties
	 * This also defines the ViewModels and observes their data
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_wallet, container, false)
		walletNameView = view.findViewById(R.id.tvWalletName)
		phoneNumberLabel = view.findViewById(R.id.tvPhoneNumberLabel)
		verifyNumberView = view.findViewById(R.id.tvVerifyNumber)
		verifiedTextView = view.findViewById(R.id.tvVerifiedText)
		footerWalletNameView = view.findViewById(R.id.tvFooterWalletName)
		payButton = view.findViewById(R.id.btnPay)
		walletFooter = view.findViewById(R.id.llWalletFooter)
		walletIcon = view.findViewById(R.id.ivWallet)
		val saveWalletSwitch = view.findViewById<SwitchCompat>(R.id.switchSaveWallet)
		verifyProgress = view.findViewById(R.id.pbVerify)
		verifiedIcon = view.findViewById(R.id.ivVerified)
		phoneNumberLayout = view.findViewById(R.id.rlPhoneNumber)
		phoneEditText = view.findViewById(R.id.etPhone)
		phoneEditText?.onFocusChangeListener = this
		verifyNumberView?.setOnClickListener(this)
		payButton?.setOnClickListener(this)
		phoneEditText?.addTextChangedListener(SearchTextWatcher(this))
		consentTextView = view.findViewById(R.id.tv_consent_text)
		val activity = activity
		if (activity != null) {
			//Get the PaymentViewModel hosted by the Activity
			val paymentViewModel = activity.run {
				ViewModelProvider(this).get(PaymentViewModel::class.java)
			}
			//Store the Activity's ViewModel in a variable
			this.paymentViewModel = paymentViewModel
			// Puts the charge on the activity-scoped view model, where anything else sharing that
			// model can read it.
			paymentViewModel.additionalCharge = paymentModel?.paymentOption?.additionalCharge
			val argumentMap = HashMap<String, PaymentModel>()
			// Throws if the fragment was created without a paymentModel argument.
			argumentMap["paymentModel"] = paymentModel!!
			// The view model is created only while the activity is alive. Otherwise
			// walletViewModel stays null and the safe calls below do nothing.
			if (!activity.isFinishing) {
				if (!activity.isDestroyed) {
					walletViewModel = ViewModelProvider(this, ViewModelFactory(activity.application,
							argumentMap)).get(PaymentOptionViewModel::class.java)

				}
			}
			walletViewModel?.title?.observe(viewLifecycleOwner, SubtitleTextObserver(this))
			walletViewModel?.subtitle?.observe(viewLifecycleOwner, FooterTextObserver(this))
			walletViewModel?.inputHint?.observe(viewLifecycleOwner, LabelTextObserver(this))
			walletViewModel?.inputVisible?.observe(viewLifecycleOwner, LinearVisibilityObserver(this))
			walletViewModel?.logo?.observe(viewLifecycleOwner, BitmapImageObserver(this))
			walletViewModel?.inputType?.observe(viewLifecycleOwner, InputTypeObserver(this))
			walletViewModel?.buttonEnabled?.observe(viewLifecycleOwner, ViewEnabledObserver(this))
			walletViewModel?.validInput?.observe(viewLifecycleOwner, TextColorObserver2(this))
			walletViewModel?.verifying?.observe(viewLifecycleOwner, ProgressObserver(this))
			walletViewModel?.eligible?.observe(viewLifecycleOwner, ImageVisibilityObserver2(this))
			walletViewModel?.showHint?.observe(viewLifecycleOwner, TitleVisibilityObserver(this))
			walletViewModel?.backgroundRes?.observe(viewLifecycleOwner, BackgroundResourceObserver(this))
			walletViewModel?.showSimIcon?.observe(viewLifecycleOwner, ActionObserver(this))
			walletViewModel?.statusMessage?.observe(viewLifecycleOwner, SecondaryTextViewObserver(this))
			walletViewModel?.statusColor?.observe(viewLifecycleOwner, TextColorObserver3(this))
			walletViewModel?.highlighted?.observe(viewLifecycleOwner, KeyboardToggleObserver(this))
			walletViewModel?.showStatus?.observe(viewLifecycleOwner, SubtitleVisibilityObserver(this))
			walletViewModel?.phoneNumber?.observe(viewLifecycleOwner, InputTextObserver(this))
			walletViewModel?.maxLength?.observe(viewLifecycleOwner, CardMaxLengthObserver(this))
			walletViewModel?.hasSiParams?.observe(viewLifecycleOwner, TextToggleObserver(this))
			// The field takes focus first, so the initial SIM check matches the focused state that
			// onFocusChange would report.
			phoneEditText?.requestFocus()
			walletViewModel?.onSimStateChecked(true)
		}
		else {
			// View creation fails outright when there is no host activity.
			throw Exception("Invalid Activity")
		}
		return view
	}

	companion object {
		/**
		 * This method is used to create a new instance of WalletFragment for the given payment model
		 * @return WalletFragment
		 */
		@JvmStatic
		fun newInstance(paymentModel: PaymentModel): WalletFragment {
			val fragment = WalletFragment()
			val args = Bundle()
			args.putParcelable("paymentModel", paymentModel)
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * This method is used for connection callback of the client
	 */
	override fun onConnected(bundle: Bundle?) {
	}

	/**
	 * This method is used for connection suspend of the client
	 */
	override fun onConnectionSuspended(i: Int) {
	}

	/**
	 * This method is used for connection failure of the client
	 */
	override fun onConnectionFailed(connectionResult: ConnectionResult) {
	}

	/**
	 * This method is used to handle the result of request hint result
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Results with any other request code go only to super.
		if (requestCode == hintRequestCode) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
				if (credential != null) {
					// For a phone number hint, the credential id holds the chosen number. An empty
					// id is ignored.
					if (credential.id.isNotEmpty() && walletViewModel != null) {
						walletViewModel!!.onPhoneNumberChanged(credential.id)
					}
				}
			} else {
				// A cancelled or empty result clears the phone state and the highlight.
				if (walletViewModel != null) {
					walletViewModel!!.isPhoneState = false
					walletViewModel!!.highlighted.value = false
				}
			}
			// The client is released after every hint result, whether or not a number was picked.
			disconnectClient()
		}
	}

	/**
	 * This method is used to stop the fragment.Also disconnects Google Client.
	 */
	override fun onStop() {
		super.onStop()
		// Also releases the client when the fragment stops without any hint result.
		disconnectClient()
	}

	/**
	 * This method is used to handle the click event of elements
	 */
	override fun onClick(v: View?) {
		when {
			v?.id == R.id.tvVerifyNumber -> {
				//Move focus away from the phone number field
				phoneNumberLayout?.requestFocus()
				// The snackbar state is shared through UiUtils. A visible one is dismissed and all
				// three fields are reset together before the request goes out.
				if (UiUtils.isNetworkAvailable(context!!)) {
					if (UiUtils.snackbar != null && UiUtils.snackbar!!.isShown) {
						UiUtils.snackbar?.dismiss()
						UiUtils.snackbar = null
						UiUtils.snackbarAction = null
						UiUtils.snackbarCallback = null
					}
					walletViewModel?.verifyNumber(phoneEditText?.text.toString())
				} else {
					showNoInternet()
				}
			}
			v?.id ==R.id.btnPay -> {
				//Prevent multiple clicks
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return
				}
				lastClickTime = SystemClock.elapsedRealtime()
				if (UiUtils.isNetworkAvailable(context!!)) {
					if (UiUtils.snackbar != null && UiUtils.snackbar!!.isShown) {
						UiUtils.snackbar?.dismiss()
						UiUtils.snackbar = null
						UiUtils.snackbarAction = null
						UiUtils.snackbarCallback = null
					}
					walletViewModel?.submitPayment(phoneEditText?.text.toString())
				} else {
					showNoInternet()
				}
			}
		}
	}

	/**
	 * This method is used to check the sim tate of the device
	 * @param view EditText of the phone number
	 */
	override fun onFocusChange(view: View?, hasFocus: Boolean) {
		when {
			// Gaining or losing focus on the phone field is passed to the view model as the SIM
			// check flag.
			view?.id == R.id.etPhone -> walletViewModel?.onSimStateChecked(hasFocus)
		}
	}

	/**
	 * This method is called when the fragment's view is destroyed
	 */
	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * This method is used to show the Google hint picker for the device's phone numbers
	 */
	private fun requestHint() {
		// With enableAutoManage the client is tied to the activity. disconnectClient undoes this
		// with stopAutoManage.
		googleApiClient = GoogleApiClient.Builder(context!!)
				.addConnectionCallbacks(this).enableAutoManage(activity!!, this)
				.addApi(Auth.CREDENTIALS_API).build()
		val hintRequest = HintRequest.Builder()
				.setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
				.setPhoneNumberIdentifierSupported(true).build()
		val intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest)
		try {
			// The picker's result comes back to onActivityResult under hintRequestCode.
			startIntentSenderForResult(intent.intentSender, hintRequestCode, null, 0, 0, 0, null)
		} catch (e: IntentSender.SendIntentException) {
			// On failure the error is only logged, and no result will arrive for this request.
			e.printStackTrace()
		}
	}

	/**
	 * This method is used to disconnect Google Client
	 */
	fun disconnectClient() {
		// stopAutoManage runs only when requestHint has built a client.
		if (googleApiClient != null) {
			googleApiClient!!.stopAutoManage(activity!!)
		}
		googleApiClient?.disconnect()
	}

	/**
	 * This method is used as a SnackBar to show the explanation when network is not availabe
	 */
	private fun showNoInternet() {
		val applicationContext = context!!.applicationContext
		// Each call puts a new receiver in the shared field. It is registered on the application
		// context, so it is not tied to this fragment's lifecycle.
		NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
		applicationContext?.registerReceiver(NetworkStateManager.receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
		val explanation = context!!.resources.getString(R.string.payu_no_internet_connection)
		UiUtils.showSnackbar(explanation, R.drawable.payu_no_internet, activity!!)
	}
}
