/*
 * Runs the checkout screen. It shows a collapsing header with the amount and merchant logo,
 * creates a CheckoutViewModel and reacts to its LiveData streams through observer objects. Bottom
 * sheets for a saved card, a restored UPI or wallet choice, order details or offers are filled in
 * when the sheet fragment reports its view, and flags on the view model pick which one. Pay taps
 * check connectivity first; offline taps dismiss the sheets, register a shared connectivity
 * receiver and show a snackbar. The selected option and sheet visibility go into the
 * instance-state bundle and are read back in onCreate, so a recreated activity can rebind the same
 * sheet.
 */
package com.payu.ui.view.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ImageParam
import com.payu.base.models.OrderDetails
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.model.widgets.BottomSheetLayoutFragment
import com.payu.ui.model.widgets.BottomSheetManager
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.LookupCallback
import com.payu.ui.viewmodel.PaymentViewModelFactory
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import kotlin.math.roundToInt
import org.json.JSONObject

class CheckoutActivity : AppCompatActivity(), BottomSheetLayoutFragment.BottomSheetListener, View.OnClickListener,
	View.OnFocusChangeListener {
	var appBar: AppBarLayout? = null
	var amountText: TextView? = null
	var merchantLogo: ImageView? = null
	var offerIcon: ImageView? = null
	var orderDetailsIcon: ImageView? = null
	var orderDetailsCollapsedIcon: ImageView? = null
	var collapsingToolbar: CollapsingToolbarLayout? = null
	var progressDialog: ProgressDialog? = null
	var offerText: TextView? = null
	var bottomBar: RelativeLayout? = null
	var paymentSection: LinearLayout? = null
	/**
	 * Full merchant logo size in pixels, read from a dimension resource in initializeViews;
	 * updateToolbarLogo shrinks the logo from this value as the app bar collapses.
	 */
	var logoHeight = 0f
	var payuLogo: ImageView? = null
	var payuLockIcon: ImageView? = null
	var secureText: TextView? = null
	var payText: TextView? = null
	var orderDetailsText: TextView? = null
	var orderDetailsLayout: LinearLayout? = null
	var offerTextLayout: LinearLayout? = null
	var offerTextView: TextView? = null
	var cardErrorText: TextView? = null
	var consentText: TextView? = null
	/**
	 * Created in initializeViews through ViewModelProvider, so it stays null until that call has
	 * run; every use goes through a safe call.
	 */
	var viewModel: CheckoutViewModel? = null
	var bottomSheetView: View? = null
	/**
	 * Holds the first sheet fragment that onSheetViewCreated bound for a restored selection;
	 * dismissBottomSheets dismisses it.
	 */
	var bottomSheet: BottomSheetLayoutFragment? = null
	/**
	 * Non-null only while a restored UPI or wallet selection waits to be bound; onSheetViewCreated
	 * clears it after binding, and onSaveInstanceState writes it out when set.
	 */
	var paymentOption: PaymentOption? = null
	var cvvInput: EditText? = null
	var payButton: Button? = null
	var cvvTooltipIcon: ImageView? = null
	/**
	 * Rebuilt from the bundle in onCreate when a card token was saved; bindSavedCardView sets it
	 * back to null, so the restored card is bound only once.
	 */
	var savedCardOption: SavedCardOption? = null
	var cartDetails: ArrayList<OrderDetails>? = null
	var offerDetailsList: ArrayList<PayUOfferDetails>? = null
	var displayText: String? = null

	/**
	 * Removed from savedCardLayout's view tree in onDestroy when both are non-null.
	 */
	var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
	var savedCardLayout: RelativeLayout? = null
	var transparentOverlay: View? = null
	/**
	 * Restored UPI package name and wallet phone number; they are copied onto the rebuilt
	 * UPIOption or WalletOption in onSheetViewCreated.
	 */
	var upiPackageName: String? = null
	var phoneNumber: String? = null
	/**
	 * Read from the saved bundle; when false, onSheetViewCreated dismisses any sheet that the
	 * system recreates.
	 */
	var isBottomSheetVisible = false
	/**
	 * Set when onCreate restores either a payment option or a saved card, so onSheetViewCreated
	 * rebinds the restored UPI or wallet sheet only after a recreation.
	 */
	var hasSavedSelection = false
	/**
	 * Elapsed-realtime timestamp of the last accepted pay-by tap, used to drop taps that come less
	 * than 1000 ms later.
	 */
	var lastClickTime: Long = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			// The status bar colour is set only where the platform exposes it; the translucent
			// flag is cleared first so the colour is drawn.
			window.statusBarColor = getResources().getColor(R.color.one_payu_colorPrimaryDark)
		}
		// The theme is applied before setContentView so that the inflated layout resolves its
		// attributes from it.
		setTheme(R.style.OnePayuTheme)
		setContentView(R.layout.activity_checkout_collapsing)
		// Must run before the restore and observer code below, because it is what creates
		// viewModel; without it, the later viewModel?. calls would all be skipped.
		initializeViews()

		orderDetailsText?.setTextColor(ContextCompat.getColor(this, R.color.one_payu_baseTextColor))
		orderDetailsText?.alpha = 0.8f
		orderDetailsIcon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
		orderDetailsIcon?.alpha = 0.8f

		val context = applicationContext
		try {
			val analyticsJson = CheckoutEventTracker.createEventJson()
			analyticsJson.put("platform", "Android")
			analyticsJson.put("txn_amount", SdkUiInitializer.apiLayer?.payUPaymentParams?.amount)
			analyticsJson.put("email", SdkUiInitializer.apiLayer?.payUPaymentParams?.email)
			analyticsJson.put("mobile", SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
			// Records whether the merchant config supplied a payment-mode order or offers; null or
			// empty lists count as not passed.
			analyticsJson.put(
				"is_checkout_order_passed",
				!SdkUiInitializer.apiLayer?.config?.paymentModesOrder.isNullOrEmpty()
			)
			analyticsJson.put("is_offers_passed", !SdkUiInitializer.apiLayer?.config?.offerDetails.isNullOrEmpty())
			analyticsJson.put("package_name", context.packageName)
			val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
			analyticsJson.put("application_version", packageInfo.versionName)
			analyticsJson.put("sdk_version", "1.7.3")
			analyticsJson.put("event_value", "Checkout Pro SDK initialized")
			// Any failure while building or logging this event, such as a package lookup error, is
			// printed and ignored so it never blocks checkout.
			CheckoutEventTracker.logEvent(context, analyticsJson)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		// The device analytics event is built only while the activity is not finishing; its errors
		// are also caught and printed.
		if (!isFinishing) {
			try {
				val analyticsJson = JSONObject()
				analyticsJson.put("event_key", "checkout_pro_sdk_transaction")
				// A date-format failure leaves the timestamp as an empty string instead of
				// dropping the whole event.
				val timestamp = try {
					SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
				} catch (e: Exception) {
					e.printStackTrace()
					""
				}
				analyticsJson.put("ts", timestamp)
				analyticsJson.put("txnid", SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId)
				analyticsJson.put("merchant_key", SdkUiInitializer.apiLayer?.payUPaymentParams?.key)
				analyticsJson.put("device_os_version", Build.VERSION.SDK_INT)
				val metrics = DisplayMetrics()
				windowManager.defaultDisplay.getMetrics(metrics)
				analyticsJson.put("device_resolution", metrics.densityDpi.toString() + "")
				analyticsJson.put("device_manufacturer", Build.MANUFACTURER)
				analyticsJson.put("device_model", Build.MODEL)
				// "Wifi", the mobile network generation, or "?" when it cannot be determined
				var networkClass = "?"
				val networkContext = applicationContext
				if (networkContext != null) {
					try {
						val connectivityManager =
							networkContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
						val info = connectivityManager.activeNetworkInfo
						if (info != null) {
							// Wi-Fi wins outright; for a mobile network, the telephony type code
							// is bucketed into the labels below, and any unlisted code or any
							// exception gives "?".
							if (info.type == ConnectivityManager.TYPE_WIFI) {
								networkClass = "Wifi"
							} else if (info.type == ConnectivityManager.TYPE_MOBILE) {
								val telephonyManager =
									networkContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
								networkClass = when (telephonyManager.networkType) {
									1 -> "GPRS"
									2 -> "EDGE"
									3, 5, 6, 8, 9, 10 -> "HSPA"
									4 -> "CDMA"
									7, 11 -> "2G"
									12, 14, 15 -> "3G"
									13 -> "4G"
									else -> "?"
								}
							}
						}
					} catch (e: Exception) {
						networkClass = "?"
					}
				}
				analyticsJson.put("device_network", networkClass)
				var webViewPackage: PackageInfo? = null
				// From Android O the WebView package comes from the public API; on Lollipop to N
				// it is read by reflection from WebViewFactory. A reflection failure leaves it
				// null, and the version field is then left out.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					webViewPackage = WebView.getCurrentWebViewPackage()
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						val webViewFactory = Class.forName("android.webkit.WebViewFactory")
						val method = webViewFactory.getMethod("getLoadedPackageInfo")
						webViewPackage = method.invoke(null) as PackageInfo?
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
				if (webViewPackage != null) {
					analyticsJson.put("device_webview_version", webViewPackage.versionName)
				}
				analyticsJson.put("sdk_version", "1.7.3")
				analyticsJson.put("package_name", applicationContext.packageName)
				// The object returned by the factory is cast to PayUDeviceAnalytics; a failed cast
				// lands in the surrounding catch.
				val analytics = AnalyticsFactory(applicationContext).getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS)
				(analytics as PayUDeviceAnalytics).log(analyticsJson.toString())
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

		cartDetails = SdkUiInitializer.apiLayer?.config?.cartDetails
		orderDetailsLayout?.visibility = View.VISIBLE
		offerDetailsList = SdkUiInitializer.apiLayer?.config?.offerDetails
		offerDetailsList?.isEmpty()
		// Restores the sheet-visibility flag written by onSaveInstanceState; on a fresh start the
		// bundle is null and the flag stays false.
		if (savedInstanceState?.getBoolean("isBottomSheetVisible") != null) {
			isBottomSheetVisible = savedInstanceState.getBoolean("isBottomSheetVisible")
		}
		// A saved UPI or wallet selection is restored along with its extra field, if one was
		// written: package name for UPI, phone number for wallet.
		if (savedInstanceState?.getParcelable<Parcelable>("paymentOption") != null) {
			hasSavedSelection = true
			paymentOption = savedInstanceState.getParcelable("paymentOption")
			if (savedInstanceState.get("packagename") != null) {
				upiPackageName = savedInstanceState.getString("packagename")
			}
			if (savedInstanceState.get("phonenumber") != null) {
				phoneNumber = savedInstanceState.getString("phonenumber")
			}
		}
		// The presence of a card token marks a saved-card selection. A SavedCardOption and its
		// CardBinInfo are rebuilt field by field, copying only the keys present in the bundle.
		if (savedInstanceState?.getString("cardToken") != null) {
			hasSavedSelection = true
			savedCardOption = SavedCardOption()
			val cardBinInfo = CardBinInfo()
			val option = savedCardOption
			option?.cardToken = savedInstanceState.getString("cardToken") as String
			val savedCard = savedCardOption
			if (savedInstanceState.getString("nameOnCard") != null && savedCard != null) {
				savedCard.nameOnCard = savedInstanceState.getString("nameOnCard") as String
			}
			val savedCard1 = savedCardOption
			if (savedInstanceState.getString("cardAlias") != null && savedCard1 != null) {
				savedCard1.cardAlias = savedInstanceState.getString("cardAlias") as String
			}
			val savedCard2 = savedCardOption
			if (savedInstanceState.getParcelable<Bitmap>("drawable") != null && savedCard2 != null) {
				savedCard2.drawable = savedInstanceState.getParcelable("drawable")
			}
			val savedCard3 = savedCardOption
			if (savedInstanceState.getString("cardNumber") != null && savedCard3 != null) {
				savedCard3.cardNumber = savedInstanceState.getString("cardNumber") as String
			}
			val savedCard4 = savedCardOption
			if (savedInstanceState.getString("bankName") != null && savedCard4 != null) {
				savedCard4.bankName = savedInstanceState.getString("bankName") as String
			}
			if (savedInstanceState.get("paymentType") != null) {
				savedCardOption?.paymentType = savedInstanceState.getSerializable("paymentType") as PaymentType
			}
			if (savedInstanceState.get("cardScheme") != null) {
				cardBinInfo.cardScheme = savedInstanceState.getSerializable("cardScheme") as CardScheme
			}
			if (savedInstanceState.get("cardType") != null) {
				cardBinInfo.cardType = savedInstanceState.getSerializable("cardType") as CardType
			}
			savedCardOption?.cardBinInfo = cardBinInfo
			// Puts the rebuilt card back as the view model's selection, so later saves and sheet
			// binding see the same option.
			viewModel?.selectedOption = savedCardOption
		}
		// Each LiveData is observed with this activity as the lifecycle owner, so updates arrive
		// only while the activity is started and stop when it is destroyed.
		viewModel?.let { vm ->
			vm.navigationLiveData.observe(this, NavigationObserver(this))
			vm.amountTextLiveData.observe(this, AmountTextObserver(this))
			vm.merchantNameLiveData.observe(this, MerchantNameObserver(this))
			vm.merchantLogoLiveData.observe(this, MerchantLogoObserver(this))
			vm.sheetLayoutLiveData.observe(this, SheetLayoutObserver(this))
			vm.progressVisibleLiveData.observe(this, ProgressVisibleObserver(this))
			vm.errorLiveData.observe(this, ErrorObserver(this))
			vm.loaderHideLiveData.observe(this, LoaderHideObserver(this))
			vm.exitRequestLiveData.observe(this, ExitRequestObserver(this))
			vm.paymentInProgressLiveData.observe(this, PaymentInProgressObserver(this))
			vm.loadingVisibleLiveData.observe(this, LoadingVisibleObserver(this))
			vm.backEnabledLiveData.observe(this, BackEnabledObserver(this))
			vm.receiverRegisteredLiveData.observe(this, ReceiverRegisteredObserver(this))
			vm.emiErrorLiveData.observe(this, EmiErrorObserver(this))
			vm.summaryVisibleLiveData.observe(this, SummaryVisibleObserver(this))
			vm.savedCardLiveData.observe(this, SavedCardObserver(this))
			vm.offerVisibleLiveData.observe(this, OfferVisibleObserver(this))
			vm.cvvRequiredLiveData.observe(this, CvvRequiredObserver(this))
			vm.otpVisibleLiveData.observe(this, OtpVisibleObserver(this))
			vm.selectedOptionLiveData.observe(this, SelectedOptionObserver(this))
			vm.toolbarTitleLiveData.observe(this, ToolbarTitleObserver(this))
			vm.cancelEnabledLiveData.observe(this, CancelEnabledObserver(this))
			vm.emiLiveData.observe(this, EmiObserver(this))
			vm.emiDataVisibleLiveData.observe(this, EmiDataVisibleObserver(this))
			vm.fragmentBackVisibleLiveData.observe(this, FragmentBackVisibleObserver.INSTANCE)
			vm.networkErrorLiveData.observe(this, NetworkErrorObserver(this))
			vm.toastMessageLiveData.observe(this, ToastMessageObserver(this))
			vm.resultCodeLiveData.observe(this, ResultCodeObserver(this))
			vm.cardBinSupportedLiveData.observe(this, CardBinSupportedObserver(this))
		}
	}

	/**
	 * Finds the header, bottom bar and toolbar views and tints them. It then sets up the toolbar
	 * as the action bar and, last of all, creates the view model and starts the payment-options
	 * fetch.
	 */
	private fun initializeViews() {
		bottomBar = findViewById(R.id.rl_bottom_bar)
		paymentSection = findViewById(R.id.llPaymentSection)
		orderDetailsLayout = findViewById(R.id.llOrderDetails)
		payuLogo = bottomBar?.findViewById(R.id.ivPayuLogo)
		payuLockIcon = bottomBar?.findViewById(R.id.ivPayULock)
		secureText = bottomBar?.findViewById(R.id.tvSecureText)
		orderDetailsText = orderDetailsLayout?.findViewById(R.id.tv_order_details)
		orderDetailsIcon = orderDetailsLayout?.findViewById(R.id.ivOrderDetails)
		bottomBar?.setOnClickListener(this)
		paymentSection?.setOnClickListener(this)
		orderDetailsLayout?.setOnClickListener(this)
		val color = ContextCompat.getColor(this, R.color.one_payu_colorPrimary)
		// A dark primary colour gets white branding and a light one gets black. For example, a
		// luminance of 0.2 is below 0.5, so the logo, lock icon and secure text are drawn white.
		if (ColorUtils.calculateLuminance(color) < 0.5) {
			payuLogo?.setColorFilter(getResources().getColor(R.color.payu_color_ffffff), PorterDuff.Mode.SRC_IN)
			payuLockIcon?.setColorFilter(getResources().getColor(R.color.payu_color_ffffff), PorterDuff.Mode.SRC_IN)
			secureText?.setTextColor(getResources().getColor(R.color.payu_color_ffffff))
		} else {
			payuLogo?.setColorFilter(getResources().getColor(R.color.payu_color_000000), PorterDuff.Mode.SRC_IN)
			payuLockIcon?.setColorFilter(getResources().getColor(R.color.payu_color_000000), PorterDuff.Mode.SRC_IN)
			secureText?.setTextColor(getResources().getColor(R.color.payu_color_000000))
		}
		logoHeight = getResources().getDimension(R.dimen.payu_merchant_logo_height)
		collapsingToolbar = findViewById(R.id.collapsing_toolbar)
		amountText = collapsingToolbar?.findViewById(R.id.tv_amount)
		payText = collapsingToolbar?.findViewById(R.id.tv_pay_text)
		// The amount text scales between 14 and 32 dip and the pay label between 12 and 14, in
		// 1-dip steps; TextViewCompat provides the same behaviour on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			amountText?.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, TypedValue.COMPLEX_UNIT_DIP)
			payText?.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
		} else {
			amountText?.let {
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
					it, 14, 32, 1, TypedValue.COMPLEX_UNIT_DIP
				)
			}
			payText?.let {
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
					it, 12, 14, 1, TypedValue.COMPLEX_UNIT_DIP
				)
			}
		}
		merchantLogo = collapsingToolbar?.findViewById(R.id.img_merchant_logo)
		appBar = findViewById<AppBarLayout>(R.id.appbar)
		// The offset listener drives the logo and amount animation as the app bar collapses.
		appBar?.addOnOffsetChangedListener(AppBarOffsetListener(this))
		if (offerDetailsList.isNullOrEmpty()) {
			offerIcon?.visibility = View.GONE
		} else {
			offerIcon?.visibility = View.VISIBLE
		}
		collapsingToolbar?.setOnClickListener(this)
		val toolbar = findViewById<Toolbar>(R.id.anim_toolbar)
		toolbar.setOnClickListener(this)
		setSupportActionBar(toolbar)
		val supportActionBar = supportActionBar
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Dims every TextView child of the toolbar, such as the title, to 80% opacity to match the
		// order-details text.
		var textViewCounter = 0
		val childCount = toolbar.childCount
		if (childCount != 0) {
			while (textViewCounter < childCount) {
				if (toolbar.getChildAt(textViewCounter) is TextView) {
					toolbar.getChildAt(textViewCounter).alpha = 0.8f
				}
				textViewCounter++
			}
		}
		val backArrow = getResources().getDrawable(R.drawable.payu_left_arrow)
		val filter = PorterDuffColorFilter(
			getResources().getColor(R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN
		)
		backArrow.colorFilter = filter
		supportActionBar?.setHomeAsUpIndicator(backArrow)
		// The factory gets the application and an empty parameter map; ViewModelProvider returns
		// the same CheckoutViewModel across configuration changes.
		viewModel = ViewModelProvider(
			this, PaymentViewModelFactory(application, HashMap<String, Any>())
		)[CheckoutViewModel::class.java]
		// The view model is registered as the transaction listener before loadCheckoutData and
		// fetchPaymentOptions run, so responses to that fetch have somewhere to go.
		SdkUiInitializer.apiLayer?.connectListener(this, viewModel as BaseTransactionListener)
		viewModel?.let {
			it.loadCheckoutData()
			it.startTimeMillis = System.currentTimeMillis()
			SdkUiInitializer.apiLayer?.fetchPaymentOptions(it)
		}
	}

	/**
	 * Inflates the custom menu whose action view holds the offer and collapsed order-details
	 * icons.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.payu_checkout_menu, menu)
		return true
	}

	/**
	 * Runs each time the menu is prepared. It looks up the action-view icons again, restarts the
	 * shake animation on the offer icon, shows the offer icon only when offers were configured,
	 * and routes their clicks to onClick.
	 */
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		val menuView = menu?.findItem(R.id.payu_custom_menu)?.actionView
		offerText = menuView?.findViewById(R.id.tvOffer)
		orderDetailsCollapsedIcon = menuView?.findViewById(R.id.ivOrderDetailsCollapsed)
		offerIcon = menuView?.findViewById(R.id.ivOfferDetails)
		val animationSet = AnimationSet(true)
		val translateAnimation = AnimationUtils.loadAnimation(this, R.anim.shake)
		animationSet.addAnimation(translateAnimation)
		animationSet.setAnimationListener(ShakeAnimationListener(this, animationSet))
		offerIcon?.startAnimation(animationSet)
		orderDetailsCollapsedIcon?.setColorFilter(
			ContextCompat.getColor(
				applicationContext, R.color.one_payu_baseTextColor
			), PorterDuff.Mode.SRC_IN
		)
		orderDetailsCollapsedIcon?.visibility = View.VISIBLE
		if (offerDetailsList.isNullOrEmpty()) {
			offerIcon?.visibility = View.GONE
		} else {
			offerIcon?.setColorFilter(
				ContextCompat.getColor(
					applicationContext, R.color.one_payu_baseTextColor
				), PorterDuff.Mode.SRC_IN
			)
			offerIcon?.visibility = View.VISIBLE
		}
		offerText?.setOnClickListener(this)
		orderDetailsCollapsedIcon?.setOnClickListener(this)
		offerIcon?.setOnClickListener(this)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// This item ID goes through the same navigateBack path as the hardware back button, and
		// the item is then passed on to the superclass.
		if (item.getItemId() == 16908332) {
			navigateBack()
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Logs a back-button analytics event, with failures only printed, then runs the shared back
	 * navigation.
	 */
	override fun onBackPressed() {
		val context = applicationContext
		try {
			val analyticsJson = CheckoutEventTracker.createEventJson()
			analyticsJson.put("cta_name", "Back button")
			analyticsJson.put("event_value", "Back button click")
			CheckoutEventTracker.logEvent(context, analyticsJson)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		navigateBack()
	}

	/**
	 * First removes any fragment tagged "ReplacedFragment". If the back stack still has entries,
	 * the count and the top entry's name go to the view model, which decides what to pop or show.
	 * With an empty stack, the activity finishes.
	 */
	fun navigateBack() {
		val currentFragment =
			supportFragmentManager.findFragmentByTag("ReplacedFragment")
		if (currentFragment != null) {
			supportFragmentManager.beginTransaction().remove(currentFragment).commit()
		}
		if (supportFragmentManager.backStackEntryCount > 0) {
			val scrollView = findViewById<NestedScrollView>(R.id.scrollViewActivity)
			// Clears any touch interception on the activity scroll view before the view model
			// handles the back-stack change.
			scrollView?.setOnTouchListener(null)
			val entry = supportFragmentManager.getBackStackEntryAt(
				supportFragmentManager.backStackEntryCount - 1
			)
			val fragmentTag = entry.name
			viewModel?.handleBackStackChange(
				supportFragmentManager.backStackEntryCount, fragmentTag
			)
		} else {
			finish()
		}
	}

	/**
	 * Called when a bottom sheet has its view. Checks run in a fixed order: a restored saved card
	 * first, then a restored UPI or wallet option, then the view-model flags. Only the first
	 * matching branch acts, and a sheet recreated without the visible flag is dismissed.
	 */
	override fun onSheetViewCreated(view: View, rounded: BottomSheetLayoutFragment) {
		if (!isBottomSheetVisible) {
			rounded.dismiss()
		} else {
			bottomSheetView = view
			if (savedCardOption != null) {
				// Keeps the first sheet instance, so dismissBottomSheets closes the same fragment
				// that was bound.
				if (bottomSheet == null) {
					bottomSheet = rounded
				}
				bindSavedCardView(savedCardOption as SavedCardOption, bottomSheetView)
				return
			}
			if (paymentOption != null && hasSavedSelection) {
				if (bottomSheet == null) {
					bottomSheet = rounded
				}
				// A restored option is first rebuilt as the concrete UPIOption or WalletOption,
				// because only those types carry the package name or phone number. Other payment
				// types are not bound here.
				if (paymentOption?.paymentType == PaymentType.UPI) {
					val option = UPIOption()
					copyPaymentOption(
						option, paymentOption as PaymentOption
					)
					option.packageName = (upiPackageName as String)
					bindPaymentOptionView(option, bottomSheetView)
				} else if (paymentOption?.paymentType == PaymentType.WALLET) {
					val option = WalletOption()
					copyPaymentOption(
						option, paymentOption as PaymentOption
					)
					option.phoneNumber = (phoneNumber as String)
					bindPaymentOptionView(option, bottomSheetView)
				}
				// Cleared so the restored option is bound only once, and so a later
				// onSaveInstanceState does not write it again.
				paymentOption = null
				return
			}
			// The first true flag decides the content. The saved-card sheet republishes the
			// selected card and applies its bin charges. The cancel sheet shows offers, and the
			// bank sheet republishes the selection with its charges. The order-details and offers
			// sheets raise their own LiveData flags.
			if (viewModel?.isSavedCardSheetActive == true) {
				val option = viewModel?.selectedOption as? SavedCardOption
				viewModel?.savedCardLiveData?.value = option
				viewModel?.applyCharges(
					option?.cardBinInfo?.additionalCharge, option?.cardBinInfo?.gst
				)
			} else if (viewModel?.isCancelSheetActive == true) {
				viewModel?.offerVisibleLiveData?.value = true
			} else if (viewModel?.isBankSheetActive == true) {
				viewModel?.selectedOptionLiveData?.value = viewModel?.selectedOption
				viewModel?.applyCharges(
					viewModel?.selectedOption?.additionalCharge,
					viewModel?.selectedOption?.gst
				)
			} else if (viewModel?.isBankSheetShown == true) {
				viewModel?.cvvRequiredLiveData?.value = java.lang.Boolean.TRUE
			} else if (viewModel?.isSavedCardSheetShown == true) {
				viewModel?.otpVisibleLiveData?.value = true
			}
		}
	}

	/**
	 * Hides the keyboard, hides the card error and consent texts, and lets the view model reset
	 * its sheet state when the user dismisses a sheet.
	 */
	override fun onSheetCancelled() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
		cardErrorText?.visibility = View.GONE
		consentText?.visibility = View.GONE
		viewModel?.resetCheckoutState()
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			// A tap on the header, toolbar, bottom bar or payment section moves focus off the
			// search field, if it has focus, onto its container, and then forwards the tap to the
			// active BottomSheetManager callback as an outside click.
			R.id.collapsing_toolbar, R.id.anim_toolbar, R.id.rl_bottom_bar, R.id.llPaymentSection -> {
				if (!isFinishing && !isDestroyed) {
					val etSearchView = findViewById<EditText>(R.id.search_src_text)
					if (etSearchView != null && etSearchView.hasFocus()) {
						val llSearchView = findViewById<RelativeLayout>(R.id.rlSearchView)
						if (llSearchView != null && llSearchView.isFocusable) {
							llSearchView.requestFocus()
						}
					}
				}
				if (BottomSheetManager.instance != null) {
					BottomSheetManager.instance?.callback?.onOutsideClick()
				}
			}

			// The overlay tap hides the CVV tooltip data and shows the fragment back control
			// again.
			R.id.transparentView -> {
				viewModel?.let {
					it.emiDataVisibleLiveData.value = false
					it.fragmentBackVisibleLiveData.value = true
				}
			}

			// The order-details entry clears the other sheet flags and sets only isBankSheetShown.
			// Once the layout is published, onSheetViewCreated reaches its isBankSheetShown
			// branch.
			R.id.llOrderDetails, R.id.ivOrderDetailsCollapsed -> {
				CheckoutEventTracker.trackCtaClick(applicationContext, "View Details")
				viewModel?.let {
					it.backEnabledLiveData.value = true
					it.isSavedCardSheetActive = false
					it.isCancelSheetActive = false
					it.isBankSheetActive = false
					it.isBankSheetShown = true
					it.isSavedCardSheetShown = false
					it.sheetLayoutLiveData.value = R.layout.order_details_bottom_sheet_layout
				}
			}

			// The offers entry sets only isSavedCardSheetShown. As a result, onSaveInstanceState
			// records this sheet as not visible, so it is not restored after recreation.
			R.id.tvOffer, R.id.ivOfferDetails -> {
				CheckoutEventTracker.trackCtaClick(applicationContext, "Offers")
				viewModel?.let {
					it.backEnabledLiveData.value = true
					it.isSavedCardSheetActive = false
					it.isCancelSheetActive = false
					it.isBankSheetActive = false
					it.isBankSheetShown = false
					it.isSavedCardSheetShown = true
					it.sheetLayoutLiveData.value = R.layout.layout_offer_details
				}
			}
		}
	}

	/**
	 * Fills the direct-pay sheet for a UPI or wallet option. It requests the option icon, labels
	 * the button with the bank name, and on tap either sends the option to the view model or runs
	 * the offline flow.
	 */
	fun bindPaymentOptionView(b: PaymentOption, view: View?) {
		SdkUiInitializer.apiLayer?.getImageForPaymentOption(
			ImageParam(b, false, R.drawable.payu_credit_debit_cards), BankImageListener(view)
		)
		val pay = view?.findViewById<Button>(R.id.btnPayBy)
		if (pay != null) {
			pay.text = getString(R.string.payu_pay_by, b.bankName)
		}
		pay?.setOnClickListener(object : View.OnClickListener {
			public override fun onClick(view: View) {
				// Ignore repeated taps within one second
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return
				}
				lastClickTime = SystemClock.elapsedRealtime()
				if (PayuUiHelper.isNetworkAvailable(applicationContext)) {
					CheckoutEventTracker.trackPaymentOption(applicationContext, b)
					viewModel?.makeDirectPayment(b)
				} else {
					dismissBottomSheets(this@CheckoutActivity)
					val context = applicationContext
					// The connectivity receiver is a single shared instance, registered only if
					// none exists yet; onDestroy unregisters it and clears the reference.
					if (NetworkReceiverManager.receiver == null) {
						NetworkReceiverManager.receiver = NetworkReceiverManager.NetworkChangeReceiver()
						context?.registerReceiver(
							NetworkReceiverManager.receiver,
							IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
						)
					}
					PayuUiHelper.showSnackbar(
						resources.getString(R.string.payu_no_internet_connection),
						R.drawable.payu_no_internet,
						this@CheckoutActivity
					)
				}
			}
		})
	}

	/**
	 * Bin info is fetched only when SI params are present and the card has a bin number.
	 */
	fun bindSavedCardView(b: SavedCardOption, view: View?) {
		// Bin info is requested with the view model as callback; its result reaches the activity
		// through the view model's LiveData.
		viewModel?.let {
			val binNumber = b.cardBinInfo?.binNumber
			if (binNumber != null && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null) {
				SdkUiInitializer.apiLayer?.getCardBinInfo(binNumber, it)
			}
		}
		cardErrorText = view?.findViewById(R.id.tv_card_error)
		consentText = view?.findViewById(R.id.tv_consent_text)
		cardErrorText?.visibility = View.GONE
		consentText?.visibility = View.GONE
		val bankName = view?.findViewById<TextView>(R.id.tvBankName)
		bankName?.text = viewModel?.selectedOption?.bankName
		val paymentType = view?.findViewById<TextView>(R.id.tvPaymentOption)
		paymentType?.text = b.cardBinInfo?.cardType?.getTypeName()
		val number = view?.findViewById<TextView>(R.id.tvPaymentOptionDetail)
		var cardNo = b.cardNumber
		// Groups the card digits for display. A null scheme leaves the number unchanged, AMEX is
		// split 4-6-rest, and every other scheme gets a space after each group of four that is not
		// at the end. For example, "1234567890123456" becomes "1234 5678 9012 3456", and
		// "378282246310005" becomes "3782 822463 10005".
		when (b.cardBinInfo?.cardScheme) {
			null -> {
			}

			CardScheme.AMEX -> {
				cardNo = (cardNo?.substring(0, 4) + ' ' + cardNo?.substring(4, 10)) +
					' ' + cardNo?.substring(10)
			}

			else -> {
				cardNo = cardNo?.replace("....(?!$)".toRegex(), "$0 ")
			}
		}
		number?.text = cardNo
		SdkUiInitializer.apiLayer?.getImageForPaymentOption(
			ImageParam(b, true, R.drawable.payu_credit_debit_cards), PaymentIconImageListener(view)
		)
		payButton = view?.findViewById(R.id.btnPay)
		savedCardLayout = view?.findViewById(R.id.rlSavedCardBottomSheet)
		// The pay button starts faded and disabled; it is enabled elsewhere once a valid CVV is
		// entered, not in this method.
		payButton?.alpha = 0.5f
		payButton?.isEnabled = false
		cvvInput = view?.findViewById(R.id.etCvv)
		cvvInput?.requestFocus()
		offerTextLayout = view?.findViewById(R.id.llOfferText)
		offerTextView = view?.findViewById(R.id.tvOfferText)
		val offerText = b.offerDetail
		// An empty offer detail hides the offer text through networkErrorLiveData. A non-empty one
		// shows it and passes the text through toastMessageLiveData.
		if (offerText.isEmpty()) {
			viewModel?.networkErrorLiveData?.value = false
		} else {
			viewModel?.networkErrorLiveData?.value = true
			viewModel?.toastMessageLiveData?.value = offerText
		}
		// The keyboard is opened after a 500 ms delay, which gives the sheet time to lay out the
		// focused CVV field.
		Handler().postDelayed({
			val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
			imm?.toggleSoftInput(2, 1)
		}, 500)
		viewModel?.let {
			// SMAE cards raise cancelEnabledLiveData instead of publishing a CVV length. Otherwise
			// the expected CVV length goes through toolbarTitleLiveData: 4 for AMEX, unknown or
			// missing schemes, 3 for the rest.
			if (b.cardBinInfo?.cardScheme === CardScheme.SMAE) {
				it.cancelEnabledLiveData.value = true
			} else {
				val cvvLength = when (b.cardBinInfo?.cardScheme) {
					null, CardScheme.UNKNOWN, CardScheme.AMEX -> 4
					else -> 3
				}
				it.toolbarTitleLiveData.value = cvvLength
			}
		}
		payButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (PayuUiHelper.isNetworkAvailable(applicationContext)) {
					// An empty CVV makes the tap do nothing. With a CVV, the button is disabled
					// before payment starts. Non-domestic cards mark the payment as finished, show
					// the summary and progress, and call the lookup API with a LookupCallback.
					// Domestic cards pay directly. With no bin info, no payment call is made.
					if (cvvInput?.text != null && cvvInput?.text?.length != 0) {
						b.cvv = (cvvInput?.text).toString()
						PayuUiHelper.disableView(this@CheckoutActivity, view)
						CheckoutEventTracker.trackPaymentOption(applicationContext, b)
						viewModel?.let {
							val binInfo = b.cardBinInfo
							if (binInfo != null) {
								if (!binInfo.isDomestic) {
									it.paymentFinished = true
									it.backEnabledLiveData.value = true
									it.summaryVisibleLiveData.value = true
									it.progressVisibleLiveData.value = true
									SdkUiInitializer.apiLayer?.callLookupApi(
										b, LookupCallback(it, b)
									)
								} else {
									it.makeDirectPayment(b)
								}
							}
						}
					}
				} else {
					dismissBottomSheets(this@CheckoutActivity)
					val context = applicationContext
					if (NetworkReceiverManager.receiver == null) {
						NetworkReceiverManager.receiver = NetworkReceiverManager.NetworkChangeReceiver()
						context?.registerReceiver(
							NetworkReceiverManager.receiver,
							IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
						)
					}
					PayuUiHelper.showSnackbar(
						applicationContext.getString(R.string.payu_no_internet_connection),
						R.drawable.payu_no_internet,
						this@CheckoutActivity
					)
				}
			}
		})
		cvvTooltipIcon = view?.findViewById(R.id.ivToolTipCvv)
		// The tooltip uses CSC wording and the AMEX image for AMEX cards, and CVV wording for all
		// others; emiDataVisibleLiveData shows it, and a tap on the overlay hides it again.
		cvvTooltipIcon?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				viewModel?.let {
					val cardScheme = b.cardBinInfo?.cardScheme
					it.emiDataVisibleLiveData.value = true
					it.emiLiveData.value = if (cardScheme == CardScheme.AMEX) {
						ToolTipModel(
							it.applicationContext.getString(R.string.payu_what_is_csc),
							it.applicationContext.getString(R.string.payu_the_card_security_code),
							R.drawable.payu_tt_amex_cvv
						)
					} else {
						ToolTipModel(
							it.applicationContext.getString(R.string.payu_what_is_cvv),
							it.applicationContext.getString(R.string.payu_the_card_verification_value),
							R.drawable.payu_tt_cvv
						)
					}
				}
			}
		})
		transparentOverlay = view?.findViewById(R.id.transparentView)
		transparentOverlay?.setOnClickListener(this)
		// Clears the restored card so a later sheet creation goes through the view-model flags
		// instead of rebinding this card.
		savedCardOption = null
		// Focus changes on the CVV field go to onFocusChange, which switches the field's
		// background to the highlighted drawable.
		cvvInput?.onFocusChangeListener = this
	}

	/**
	 * Sets the bank icon on the direct-pay sheet, falling back to the generic more-options
	 * drawable when the image fetch fails.
	 */
	private class BankImageListener(private val view: View?) : CallBack<Bitmap> {
		override fun OnSuccess(data: Bitmap) {
			val bankImg = view?.findViewById<ImageView>(R.id.ivBankIcon)
			bankImg?.setImageBitmap(data)
		}

		override fun OnFailure(error: String) {
			val bankImg = view?.findViewById<ImageView>(R.id.ivBankIcon)
			bankImg?.setImageResource(R.drawable.payu_more_options)
		}
	}

	/**
	 * Same as BankImageListener but targets the saved-card sheet's payment option icon.
	 */
	private class PaymentIconImageListener(private val view: View?) : CallBack<Bitmap> {
		override fun OnSuccess(data: Bitmap) {
			val icon = view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
			icon?.setImageBitmap(data)
		}

		override fun OnFailure(error: String) {
			val icon = view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
			icon?.setImageResource(R.drawable.payu_more_options)
		}
	}

	/**
	 * Resets the API layer, dismisses the shared progress dialog if it is showing, unregisters the
	 * shared connectivity receiver, and removes the saved-card layout listener.
	 */
	override fun onDestroy() {
		super.onDestroy()
		SdkUiInitializer.apiLayer?.reset()
		// The shared dialog reference is cleared only when the dialog was showing; a dialog that
		// is not showing stays referenced.
		if (PayuUiHelper.progressDialog != null) {
			if (PayuUiHelper.progressDialog?.isShowing == true) {
				PayuUiHelper.progressDialog?.dismiss()
				PayuUiHelper.progressDialog = null
			}
		}
		val context = applicationContext
		if (NetworkReceiverManager.receiver != null) {
			context?.unregisterReceiver(NetworkReceiverManager.receiver)
			NetworkReceiverManager.receiver = null
		}
		if (layoutListener != null && savedCardLayout != null) {
			savedCardLayout!!.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
		}
	}

	/**
	 * Drops this activity's own progress dialog and hides the keyboard when the activity stops but
	 * is not finishing. With nothing focused, a throwaway View supplies the window token.
	 */
	override fun onStop() {
		super.onStop()
		if (progressDialog != null) {
			progressDialog?.dismiss()
			progressDialog = null
		}
		if (!isFinishing && !isDestroyed) {
			val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
			var myView = getCurrentFocus()
			if (myView == null) {
				myView = View(this)
			}
			imm.hideSoftInputFromWindow(myView.windowToken, 0)
		}
	}

	/**
	 * Only the CVV field gaining focus has an effect: the highlighted background drawable ID is
	 * published through resultCodeLiveData.
	 */
	override fun onFocusChange(v: View?, hasFocus: Boolean) {
		if (v?.id == R.id.etCvv && hasFocus) {
			viewModel?.resultCodeLiveData?.value =
				R.drawable.payu_rounded_corner_image_for_edittext_highlighted
		}
	}

	/**
	 * Maps app-bar collapse progress, from 0 when expanded to 1 when collapsed, onto the header.
	 * Between 0.15 and 1 the amount fades and the logo shrinks linearly; for example, at 0.5 the
	 * amount alpha is 0.5 × 0.35 = 0.175 and the logo side is half of logoHeight. From 0 to 0.15
	 * both are fully opaque, and at exactly 0 the logo is reset to full size.
	 */
	fun updateToolbarLogo(progress: Float) {
		if (progress >= 0.15f && progress <= 1.0f) {
			if (amountText != null) {
				if (amountText?.visibility != View.VISIBLE) {
					amountText?.visibility = View.VISIBLE
				}
				amountText?.alpha = (1 + (-1) * progress) * 0.35f
			}
			if (merchantLogo != null) {
				merchantLogo?.requestLayout()
				if (progress < 1) {
					// The layout params are changed in place, and the requestLayout call above
					// makes the new size apply.
					val calculatedHeight = logoHeight - logoHeight * progress
					val params = merchantLogo?.layoutParams
					params?.height = calculatedHeight.roundToInt()
					params?.width = calculatedHeight.roundToInt()
				}
			}
		} else if (progress >= 0.0f && progress <= 0.15f) {
			amountText?.alpha = 1.0f
			if (merchantLogo != null) {
				merchantLogo?.alpha = 1.0f
				if (progress == 0f &&
					merchantLogo?.layoutParams?.height != logoHeight.toInt()
				) {
					val params = merchantLogo?.layoutParams
					params?.height = logoHeight.toInt()
					params?.width = logoHeight.toInt()
					merchantLogo?.layoutParams = params
				}
			}
		}
	}

	/**
	 * Copies the shared fields of a restored generic option onto a concrete subtype, so the
	 * restored selection can be bound as that subtype; subtype-only fields are set by the caller.
	 */
	fun copyPaymentOption(specificOption: PaymentOption, paymentOption: PaymentOption) {
		specificOption.bankName = paymentOption.bankName
		specificOption.setBankDown(paymentOption.isBankDown)
		specificOption.drawable = paymentOption.drawable
		specificOption.otherParams = paymentOption.otherParams
		specificOption.paymentType = paymentOption.paymentType
	}

	/**
	 * Writes the sheet and selection state that onCreate reads back. The sheet counts as visible
	 * only when the bottom-sheet fragment exists and the offers sheet is not the one shown; if
	 * there is no view model, it counts as visible.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (supportFragmentManager.findFragmentByTag("bottomSheetFragment") != null) {
			if (viewModel != null) {
				if (viewModel?.isSavedCardSheetShown == false) {
					outState.putBoolean("isBottomSheetVisible", true)
				} else {
					outState.putBoolean("isBottomSheetVisible", false)
				}
			} else {
				outState.putBoolean("isBottomSheetVisible", true)
			}
		} else {
			outState.putBoolean("isBottomSheetVisible", false)
		}
		// Any selection also stores its bank name and down flag. A saved card additionally stores
		// the token, card details, scheme, type and drawable needed to rebuild it in onCreate.
		if (viewModel?.selectedOption != null) {
			outState.putString("name", viewModel?.selectedOption?.bankName)
			outState.putBoolean("isPaymentDown", viewModel?.selectedOption?.isBankDown as Boolean)
		}
		if (viewModel?.selectedOption != null &&
			viewModel?.selectedOption is SavedCardOption
		) {
			val savedCard = viewModel?.selectedOption as SavedCardOption
			outState.putString("cardToken", savedCard.cardToken)
			outState.putString("nameOnCard", savedCard.nameOnCard)
			outState.putString("cardAlias", savedCard.cardAlias)
			outState.putString("bankName", savedCard.bankName)
			outState.putString("cardNumber", savedCard.cardNumber)
			outState.putSerializable("cardScheme", savedCard.cardBinInfo?.cardScheme)
			outState.putSerializable("cardType", savedCard.cardBinInfo?.cardType)
			outState.putSerializable("paymentType", savedCard.paymentType)
			outState.putParcelable("drawable", savedCard.drawable as Parcelable?)
		}
		// A pending UPI or wallet selection is saved with its subtype field, so onSheetViewCreated
		// can rebuild the concrete option.
		if (paymentOption != null) {
			outState.putParcelable("paymentOption", paymentOption)
			if (paymentOption is UPIOption) {
				outState.putString("packagename", (paymentOption as UPIOption).packageName)
			}
			if (paymentOption is WalletOption) {
				outState.putString("phonenumber", (paymentOption as WalletOption).phoneNumber)
			}
		}
	}

	companion object {
		@JvmField
		var counter = 0

		/**
		 * Dismisses and clears the given activity's dialog only when it is showing; otherwise the
		 * reference is left as is.
		 */
		fun dismissProgressDialog(appInstance: CheckoutActivity) {
			if (appInstance.progressDialog != null) {
				if (appInstance.progressDialog?.isShowing == true) {
					appInstance.progressDialog?.dismiss()
					appInstance.progressDialog = null
				}
			}
		}

		/**
		 * Resets the view model's sheet state before dismissing the tracked sheet. The offline pay
		 * paths call this before showing the no-internet snackbar.
		 */
		fun dismissBottomSheets(activity: CheckoutActivity) {
			activity.viewModel?.resetCheckoutState()
			activity.bottomSheet?.dismiss()
		}
	}
}
