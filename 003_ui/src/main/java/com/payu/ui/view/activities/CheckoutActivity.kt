/*
 * Runs the checkout screen: a collapsing header with amount and merchant logo, a bottom bar, and
 * bottom sheets bound to the chosen payment option. onCreate wires the views, builds
 * PaymentViewModel, connects it to the SDK API layer, fetches payment options and attaches one
 * observer object per LiveData, while clicks and sheet callbacks are forwarded to the view model.
 * Across recreation, onSaveInstanceState writes the sheet flag and the selected saved card or
 * UPI/wallet option into the Bundle, onCreate reads them back, and onSheetViewReady rebinds the
 * new sheet from them once. Companion functions let outside helpers reach private views and the
 * header, progress and sheet actions. onDestroy resets the API layer and unregisters the shared
 * network receiver.
 */
package com.payu.ui.view.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OrderDetailsAdapter
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.utils.CardUtils
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.model.widgets.ToolbarPosition
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Acts as the bottom-sheet listener, the click handler for header, bar, menu and overlay views,
 * and the focus listener for the CVV field, so most UI events pass through onSheetViewReady,
 * onClick and onFocusChange.
 */
class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.BottomSheetListener, View.OnClickListener, View.OnFocusChangeListener {

    private var bottomBar: RelativeLayout? = null
    private var paymentSection: LinearLayout? = null
    private var orderDetailsLayout: LinearLayout? = null
    private var offersLayout: LinearLayout? = null
    private var scrollView: NestedScrollView? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var amountText: TextView? = null
    private var merchantLogo: ImageView? = null
    private var appBar: AppBarLayout? = null
    /**
     * Full merchant logo size in pixels; updateHeaderAlpha shrinks the logo from this value as the
     * app bar collapses and restores it when fully expanded.
     */
    private var merchantLogoHeight: Float = 0.0F
    private var orderDetailsText: TextView? = null
    private var orderDetailsIcon: ImageView? = null
    private var secureText: TextView? = null
    private var payuLockIcon: ImageView? = null
    private var payuLogo: ImageView? = null
    private var orderDetailsCollapsedIcon: ImageView? = null
    private var offerDetailsIcon: ImageView? = null
    private var offerCountText: TextView? = null

    private var title: String? = null

    /**
     * Set in onCreate when saved state held a payment option or a card token; onSheetViewReady
     * rebuilds a UPI or wallet option only while this is true.
     */
    private var isRestored = false

    /**
     * Stays true on a fresh start; onCreate copies the saved flag into it, and a false value makes
     * onSheetViewReady dismiss the recreated sheet at once.
     */
    private var isBottomSheetVisible = true

    private var progressDialog: ProgressDialog? = null

    /**
     * In this class it is assigned only from saved state and set back to null once
     * onSheetViewReady has rebound it, so a non-null value means a restored option still waiting
     * for its sheet.
     */
    private var paymentOption: PaymentOption? = null

    /**
     * Card rebuilt from saved state; bindSavedCard clears it after binding, so only the first
     * sheet after a restore shows this card.
     */
    private var savedCardOption: SavedCardOption? = null

    /**
     * Held from onSheetViewReady and used to dismiss the sheet and to reach its child fragment
     * manager in bindOfferSheet; while it is null those calls do nothing.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null

    private var bottomSheetView: View? = null

    /**
     * Exposed through getPayButton; bindSavedCard starts it disabled at half opacity.
     */
    private var payButton: Button? = null

    private var cvvEditText: EditText? = null

    private var cardErrorText: TextView? = null

    private var consentText: TextView? = null

    private var offerTextView: TextView? = null

    private var offerTextLayout: LinearLayout? = null

    private var cvvTooltipIcon: ImageView? = null

    private var transparentView: View? = null

    private var savedCardSheet: RelativeLayout? = null

    private var containerLayout: RelativeLayout? = null

    private var viewModel: PaymentViewModel? = null

    private var requestCode: Int? = null

    private var cartDetails: ArrayList<OrderDetails>? = null

    private var offerDetails: ArrayList<PayUOfferDetails>? = null

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * UPI package name saved beside the parcelled option and put back onto a fresh UPIOption in
     * onSheetViewReady.
     */
    private var packageName: String? = null

    /**
     * Wallet phone number, saved and restored the same way for a fresh WalletOption.
     */
    private var phoneNumber: String? = null

    /**
     * Time from SystemClock.elapsedRealtime of the last accepted pay-by click; clicks within 1000
     * ms of it are ignored.
     */
    private var lastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusBarColor exists only from Lollipop, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = resources.getColor(R.color.one_payu_colorPrimaryDark)
        }
        // The theme is set before setContentView so the inflated layout uses its attributes.
        setTheme(R.style.OnePayuTheme)
        setContentView(R.layout.activity_checkout_collapsing)
        bottomBar = findViewById(R.id.rl_bottom_bar)
        paymentSection = findViewById(R.id.llPaymentSection)
        orderDetailsLayout = findViewById(R.id.llOrderDetails)
        payuLogo = bottomBar?.findViewById(R.id.ivPayuLogo)
        payuLockIcon = bottomBar?.findViewById(R.id.ivPayULock)
        secureText = bottomBar?.findViewById(R.id.tvSecureText)
        orderDetailsText = orderDetailsLayout?.findViewById(R.id.tv_order_details)
        orderDetailsIcon = orderDetailsLayout?.findViewById(R.id.ivOrderDetails)
        orderDetailsLayout?.findViewById<TextView>(R.id.tv_order_details)
        // These views all route their clicks to onClick, which toggles the toolbar for them.
        bottomBar?.setOnClickListener(this)
        paymentSection?.setOnClickListener(this)
        orderDetailsLayout?.setOnClickListener(this)
        offersLayout?.setOnClickListener(this)
        // A dark primary colour (luminance under 0.5) gets a white logo, lock and text on the
        // bottom bar, a light one gets black; for example a pure black primary has luminance 0 and
        // so gives white.
        if (ColorUtils.calculateLuminance(ContextCompat.getColor(this, R.color.one_payu_colorPrimary)) < 0.5) {
            payuLogo?.setColorFilter(resources.getColor(R.color.payu_color_ffffff), PorterDuff.Mode.SRC_IN)
            payuLockIcon?.setColorFilter(resources.getColor(R.color.payu_color_ffffff), PorterDuff.Mode.SRC_IN)
            secureText?.setTextColor(resources.getColor(R.color.payu_color_ffffff))
        } else {
            payuLogo?.setColorFilter(resources.getColor(R.color.payu_color_000000), PorterDuff.Mode.SRC_IN)
            payuLockIcon?.setColorFilter(resources.getColor(R.color.payu_color_000000), PorterDuff.Mode.SRC_IN)
            secureText?.setTextColor(resources.getColor(R.color.payu_color_000000))
        }

        // getDimension returns the size in pixels for the current screen density.
        merchantLogoHeight = resources.getDimension(R.dimen.payu_merchant_logo_height)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        amountText = collapsingToolbar?.findViewById(R.id.tv_amount)
        collapsingToolbar?.findViewById<TextView>(R.id.tv_pay_text)
        merchantLogo = collapsingToolbar?.findViewById(R.id.img_merchant_logo)
        appBar = findViewById(R.id.appbar)
        appBar?.addOnOffsetChangedListener(AppBarOffsetListener(this))
        if (!offerDetails.isNullOrEmpty()) {
            offerDetailsIcon?.visibility = View.VISIBLE
        } else {
            offerDetailsIcon?.visibility = View.GONE
        }
        collapsingToolbar?.setOnClickListener(this)


        val toolbar = findViewById<Toolbar>(R.id.anim_toolbar)
        toolbar.setOnClickListener(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Dims every TextView child of the toolbar, such as its title, to 80% opacity.
        for (i in 0 until toolbar.childCount) {
            if (toolbar.getChildAt(i) is TextView) {
                val textView = toolbar.getChildAt(i) as TextView
                textView.alpha = 0.8f
            }
        }
        // The back arrow is tinted with the base text colour before being set as the up indicator.
        val arrow = getResources().getDrawable(R.drawable.payu_left_arrow)
        val colorFilter = PorterDuffColorFilter(resources.getColor(R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
        arrow.colorFilter = colorFilter

        supportActionBar?.setHomeAsUpIndicator(arrow)

        // The factory gets an empty map; the view model is handed to the API layer as its
        // transaction listener before fetchPaymentOptions is called.
        val hashMap = HashMap<String, Boolean>()
        viewModel = ViewModelProvider(this, ViewModelFactory(application, hashMap)).get(PaymentViewModel::class.java)
        SdkUiInitializer.getApiLayer()?.connectListener(this, viewModel as BaseTransactionListener)
        viewModel?.fetchPaymentOptions()

        // The order details label and icon use the base text colour at 80% opacity, matching the
        // toolbar text.
        orderDetailsText?.setTextColor(ContextCompat.getColor(this, R.color.one_payu_baseTextColor))
        orderDetailsText?.alpha = 0.8f
        orderDetailsIcon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
        orderDetailsIcon?.alpha = 0.8f
        // Cart and offer lists come from the API layer config and are null when the layer or
        // config is missing; the offers row shows only for a non-empty list.
        cartDetails = SdkUiInitializer.getApiLayer()?.config?.cartDetails
        orderDetailsLayout?.visibility = View.VISIBLE
        offerDetails = SdkUiInitializer.getApiLayer()?.config?.offerDetails
        if (offerDetails.isNullOrEmpty()) {
            offersLayout?.visibility = View.GONE
        } else {
            offersLayout?.visibility = View.VISIBLE
        }

        // Without saved state this stays true. onSheetViewReady dismisses a sheet straight away
        // while it is false.
        if (savedInstanceState != null) isBottomSheetVisible = savedInstanceState.getBoolean("isBottomSheetVisible")

        /**
         * Restores the payment option used to re-instantiate the bottom sheet.
         */
        if (savedInstanceState?.getParcelable<Parcelable>("paymentOption") != null) {
            // A parcelled option means a sheet was open for it; the UPI package name and wallet
            // phone number are read separately because onSheetViewReady copies them onto new
            // option objects.
            isRestored = true
            paymentOption = savedInstanceState.getParcelable("paymentOption")
            if (savedInstanceState.get("packagename") != null) packageName = savedInstanceState.getString("packagename")
            if (savedInstanceState.get("phonenumber") != null) phoneNumber = savedInstanceState.getString("phonenumber")
        }
        /**
         * Restores the saved card used to re-instantiate the bottom sheet.
         */
        if (savedInstanceState?.getString("cardToken") != null) {
            // A card token means a saved card was selected; the card is rebuilt field by field
            // from the keys onSaveInstanceState wrote, and a missing key leaves that field at its
            // default.
            isRestored = true
            savedCardOption = SavedCardOption()
            val binInfo = CardBinInfo()
            // Not null here, since the enclosing condition already checked this key.
            savedCardOption?.cardToken = savedInstanceState.getString("cardToken")!!
            if (savedInstanceState.getString("nameOnCard") != null) {
                savedCardOption?.nameOnCard = savedInstanceState.getString("nameOnCard")!!
            }
            if (savedInstanceState.getString("cardAlias") != null) {
                savedCardOption?.cardAlias = savedInstanceState.getString("cardAlias")!!
            }
            if (savedInstanceState.getParcelable<Bitmap>("drawable") != null) {
                savedCardOption?.drawable = savedInstanceState.getParcelable<Bitmap>("drawable")!!
            }
            if (savedInstanceState.getString("cardNumber") != null) {
                savedCardOption?.cardNumber = savedInstanceState.getString("cardNumber")!!
            }
            if (savedInstanceState.getString("bankName") != null) {
                savedCardOption?.bankName = savedInstanceState.getString("bankName")!!
            }
            if (savedInstanceState.get("paymentType") != null) {
                // Enum values are stored as Serializable and cast back to their types.
                savedCardOption?.paymentType = savedInstanceState.getSerializable("paymentType") as PaymentType
            }
            if (savedInstanceState.get("cardScheme") != null) {
                binInfo.cardScheme = savedInstanceState.getSerializable("cardScheme") as CardScheme
            }
            if (savedInstanceState.get("cardType") != null) {
                binInfo.cardType = savedInstanceState.getSerializable("cardType") as CardType
            }
            savedCardOption?.cardBinInfo = binInfo
            // The rebuilt card becomes the view model's selected option again, so a later save
            // writes it back and bindSavedCard can read its bank name from there.
            savedCardOption?.let { viewModel?.setSelectedOption(it) }
        }

        // Each observer wraps this activity and reacts to one LiveData of the view model; being
        // tied to this activity's lifecycle, they get updates only while it is started and are
        // removed when it is destroyed.
        viewModel?.fragmentRequest?.observe(this, FragmentRequestObserver(this))

        viewModel?.amountText?.observe(this, AmountTextObserver(this))

        viewModel?.merchantNameText?.observe(this, MerchantNameObserver(this))

        viewModel?.merchantLogo?.observe(this, MerchantLogoObserver(this))

        viewModel?.layoutId?.observe(this, LayoutIdObserver(this))

        viewModel?.progressVisible?.observe(this, ProgressVisibilityObserver(this))

        viewModel?.errorResponse?.observe(this, ErrorResponseObserver(this))

        viewModel?.transactionEnded?.observe(this, TransactionEndedObserver(this))

        viewModel?.cardLoading?.observe(this, CardLoadingObserver(this))

        viewModel?.emiRequested?.observe(this, EmiRequestedObserver(this))

        viewModel?.toolbarVisible?.observe(this, ToolbarVisibilityObserver(this))

        viewModel?.sheetVisible?.observe(this, SheetVisibilityObserver(this))

        viewModel?.cancelPending?.observe(this, CancelPendingObserver(this))

        viewModel?.errorMessage?.observe(this, ErrorMessageObserver(this))

        viewModel?.processing?.observe(this, ProcessingObserver(this))

        viewModel?.savedCardOption?.observe(this, SavedCardOptionObserver(this))

        viewModel?.freeTrialVisible?.observe(this, FreeTrialVisibilityObserver(this))

        viewModel?.offerVisible?.observe(this, OfferVisibilityObserver(this))

        viewModel?.offerLoading?.observe(this, OfferLoadingObserver(this))

        viewModel?.paymentOption?.observe(this, PaymentOptionObserver(this))

        viewModel?.cvvLength?.observe(this, CvvLengthObserver(this))

        viewModel?.cvvValid?.observe(this, CvvValidObserver(this))

        viewModel?.cvvInfo?.observe(this, CvvInfoObserver(this))

        viewModel?.cvvHelpVisible?.observe(this, CvvHelpVisibilityObserver(this))

        // CvvLoadingObserver is passed as is, without a reference to this activity.
        viewModel?.cvvLoading?.observe(this, CvvLoadingObserver)

        viewModel?.offerDetailVisible?.observe(this, OfferDetailVisibilityObserver(this))

        viewModel?.offerDetailText?.observe(this, OfferDetailTextObserver(this))

        viewModel?.cardBorderRes?.observe(this, CardBorderObserver(this))

        viewModel?.siSupported?.observe(this, SiSupportedObserver(this))
    }

    /**
     * Writes isBottomSheetVisible true only when a fragment tagged bottomSheetFragment exists and
     * the view model is missing or not in its result state; for example a sheet open over a
     * finished transaction saves false, so onSheetViewReady closes it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        if (supportFragmentManager.findFragmentByTag("bottomSheetFragment") != null) {
            if (viewModel != null) {
                if (viewModel!!.isResultState) {
                    outState.putBoolean("isBottomSheetVisible", false)
                } else
                    outState.putBoolean("isBottomSheetVisible", true)
            } else {
                outState.putBoolean("isBottomSheetVisible", true)
            }
        } else {
            outState.putBoolean("isBottomSheetVisible", false)
        }
        if (viewModel?.selectedOption != null) {
            outState.putString("name", viewModel?.selectedOption?.bankName)
            outState.putBoolean("isPaymentDown", viewModel?.selectedOption?.isBankDown!!)
        }
        // Flattens the selected saved card into the same keys onCreate reads; the card's bitmap is
        // stored as a Parcelable.
        if (viewModel?.selectedOption != null && viewModel?.selectedOption is SavedCardOption) {
            outState.putString("cardToken", (viewModel?.selectedOption as SavedCardOption).cardToken)
            outState.putString("nameOnCard", (viewModel?.selectedOption as SavedCardOption).nameOnCard)
            outState.putString("cardAlias", (viewModel?.selectedOption as SavedCardOption).cardAlias)
            outState.putString("bankName", (viewModel?.selectedOption as SavedCardOption).bankName)
            outState.putString("cardNumber", (viewModel?.selectedOption as SavedCardOption).cardNumber)
            outState.putSerializable("cardScheme", (viewModel?.selectedOption as SavedCardOption).cardBinInfo?.cardScheme)
            outState.putSerializable("cardType", (viewModel?.selectedOption as SavedCardOption).cardBinInfo?.cardType)
            outState.putSerializable("paymentType", (viewModel?.selectedOption as SavedCardOption).paymentType)
            outState.putParcelable("drawable", (viewModel?.selectedOption as SavedCardOption).drawable)
        }
        // Only a restored option not yet rebound by onSheetViewReady is still held here, so it is
        // saved again together with its UPI package name or wallet phone number.
        if (paymentOption != null) {
            outState.putParcelable("paymentOption", paymentOption)
            if (paymentOption is UPIOption)
                outState.putString("packagename", (paymentOption as UPIOption).packageName)
            if (paymentOption is WalletOption)
                outState.putString("phonenumber", (paymentOption as WalletOption).phoneNumber)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.payu_checkout_menu, menu)

        return true
    }

    /**
     * Looks up the icons inside the custom menu item's action view each time the menu is prepared,
     * so the fields point at the current menu's views.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val paymentBaseLayout = menu?.findItem(R.id.payu_custom_menu)
        val menuActionOfferView = paymentBaseLayout?.actionView
        offerCountText = menuActionOfferView?.findViewById<TextView>(R.id.tvOffer)
        orderDetailsCollapsedIcon = menuActionOfferView?.findViewById<ImageView>(R.id.ivOrderDetailsCollapsed)
        offerDetailsIcon = menuActionOfferView?.findViewById<ImageView>(R.id.ivOfferDetails)
        // The offer icon gets a shake animation; DelayedAnimationListener receives the same
        // animation set.
        val animationSet = AnimationSet(true)
        animationSet.addAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
        animationSet.setAnimationListener(DelayedAnimationListener(this, animationSet))
        offerDetailsIcon?.startAnimation(animationSet)
        orderDetailsCollapsedIcon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
        orderDetailsCollapsedIcon?.visibility = View.VISIBLE
        // The offer icon is tinted and shown only when the config supplied at least one offer.
        if (offerDetails.isNullOrEmpty()) {
            offerDetailsIcon?.visibility = View.GONE
        } else {
            offerDetailsIcon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
            offerDetailsIcon?.visibility = View.VISIBLE
        }
        // The menu views route their clicks to onClick.
        offerCountText?.setOnClickListener(this)
        orderDetailsCollapsedIcon?.setOnClickListener(this)
        offerDetailsIcon?.setOnClickListener(this)
        return true
    }

    /**
     * The home arrow goes through navigateBack, and the item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            navigateBack()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back presses never use the default behaviour; navigateBack decides between handing the back
     * stack to the view model and finishing.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Recreate Bottom sheet if it is visible, checks if the bottom sheet is visible
     * if it has a saved Card Option/ Payment Option to be shown.
     */
    override fun onSheetViewReady(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        // When the saved flag says no sheet was visible, the recreated sheet is dismissed and
        // nothing is bound.
        if (!isBottomSheetVisible) {
            (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
            return
        }
        bottomSheetView = view
        // A restored saved card takes priority over a restored payment option; with neither, the
        // view model is asked for the next step through onNextClicked.
        if (savedCardOption != null) {
            // Only the first sheet reported is kept as bottomSheet.
            if (bottomSheet == null)
                bottomSheet = roundedCornerBottomSheet
            bindSavedCard(savedCardOption!!, view)
        } else if (paymentOption != null && isRestored) {
            if (bottomSheet == null)
                bottomSheet = roundedCornerBottomSheet
            // The option is rebuilt as a UPIOption or WalletOption from the shared fields plus the
            // separately saved package name or phone number; other payment types are not rebound.
            if (paymentOption?.paymentType == PaymentType.UPI) {
                val upiOption = UPIOption()
                copyPaymentDetails(upiOption, paymentOption!!)
                upiOption.packageName = packageName!!
                bindPaymentOption(upiOption, view)
            } else if (paymentOption?.paymentType == PaymentType.WALLET) {
                val walletOption = WalletOption()
                copyPaymentDetails(walletOption, paymentOption!!)
                walletOption.phoneNumber = phoneNumber!!
                bindPaymentOption(walletOption, view)
            }
            // Cleared so later sheets fall through to onNextClicked even though isRestored stays
            // true.
            paymentOption = null
        } else {
            viewModel?.onNextClicked()
        }

    }

    /**
     * On every dismissal the keyboard is hidden, the card error and consent texts are hidden, and
     * the view model's payment state is reset.
     */
    override fun onSheetDismissed() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        viewModel?.resetPaymentState()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Before toggling the toolbar, focus is moved from a focused search field to its
            // focusable container; that step is skipped once the activity is finishing or
            // destroyed.
            R.id.rl_bottom_bar, R.id.collapsing_toolbar, R.id.anim_toolbar, R.id.llPaymentSection -> {
                if (!isFinishing && !isDestroyed) {
                    val editText = findViewById<EditText>(R.id.search_src_text)
                    if (editText != null && editText.hasFocus()) {
                        val rlSearchView = findViewById<RelativeLayout>(R.id.rlSearchView)
                        if (rlSearchView != null && rlSearchView.isFocusable) {
                            rlSearchView.requestFocus()
                        }
                    }
                }
                ToolbarPosition.toggleToolbar()
            }
            // Order details open from the expanded row or the collapsed menu icon; offers likewise
            // open from the count text or the menu icon.
            R.id.llOrderDetails, R.id.ivOrderDetailsCollapsed -> {
                viewModel?.showOrderDetails()
            }
            R.id.tvOffer, R.id.ivOfferDetails -> {
                viewModel?.showOfferDetails()

            }
            // Tapping the overlay laid over the saved card sheet hides the CVV help.
            R.id.transparentView -> {
                viewModel?.hideCvvInfo()
            }
        }
    }

    /**
     * Hides the keyboard whenever the activity stops without finishing; with no focused view a new
     * View is created so hideSoftInputFromWindow still has a view to take a token from.
     */
    override fun onStop() {

        super.onStop()
        if (!isFinishing && !isDestroyed) {
            val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var currentFocusedView = this.currentFocus
            if (currentFocusedView == null) {
                currentFocusedView = View(this)
            }
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    /**
     * Resets the API layer, closes any showing progress dialog and unregisters the shared network
     * receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        SdkUiInitializer.getApiLayer()?.reset()
        dismissProgressDialog()
        val context = applicationContext

        // The receiver is set back to null so the next offline pay click registers a new one,
        // since the pay handlers register only when it is null.
        NetworkStateManager.receiver?.let {
            context?.unregisterReceiver(it)
            NetworkStateManager.receiver = null
        }

        // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
        if (globalLayoutListener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                savedCardSheet?.viewTreeObserver?.removeGlobalOnLayoutListener(globalLayoutListener)
            } else {
                savedCardSheet?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
            }
        }
    }

    /**
     * Dismisses and clears the dialog only if it is showing; a dialog that exists but is hidden is
     * kept.
     */
    private fun dismissProgressDialog() {

        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        }
    }


    /**
     * Only the CVV field gaining focus is forwarded; losing focus and other views are ignored.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (view?.id) {
            R.id.etCvv -> {
                if (hasFocus)
                    viewModel?.onCvvFocused()
            }
        }
    }

    /**
     * Removes any fragment tagged ReplacedFragment, then with a non-empty back stack hands the
     * entry count and the top entry's name to the view model; with an empty stack the activity
     * finishes.
     */
    fun navigateBack() {
        val fragment = supportFragmentManager.findFragmentByTag("ReplacedFragment")
        if (fragment != null) supportFragmentManager.beginTransaction().remove(fragment).commit()
        if (supportFragmentManager.backStackEntryCount.compareTo(0) > 0) {
            // The scroll view's touch listener is cleared before going back.
            findViewById<NestedScrollView>(R.id.scrollViewActivity)?.setOnTouchListener(null)
            val backEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            viewModel?.handleFragmentBack(supportFragmentManager.backStackEntryCount, backEntry.name)
        } else finish()

    }

    /**
     * Scales the header to the app bar collapse fraction, 0 expanded and 1 collapsed. From 0.15 up
     * the amount fades to (1 - offset) * 0.35 and the logo shrinks to height * (1 - offset); for a
     * 100 px logo at offset 0.5 that gives alpha 0.175 and a 50 px logo. An offset of exactly 0.15
     * takes this first branch.
     */
    private fun updateHeaderAlpha(positionOffset: Float) {
        if (positionOffset >= 0.15f && positionOffset <= 1.0f) {
            amountText?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
                it.alpha = (1 - positionOffset) * 0.35f
            }
            merchantLogo?.let {
                val h = merchantLogoHeight - merchantLogoHeight * positionOffset
                it.requestLayout()
                // At offset 1 the size would be 0, so the logo keeps its last size.
                if (positionOffset < 1) {
                    val layoutParams = it.layoutParams
                    layoutParams.height = h.roundToInt()
                    layoutParams.width = h.roundToInt()
                }
            }
        } else if (positionOffset >= 0.0f && positionOffset <= 0.15f) {
            amountText?.alpha = 1.0f
            merchantLogo?.let {
                it.alpha = 1.0f
                if (positionOffset == 0.0f) {
                    val layoutParams = it.layoutParams
                    if (layoutParams.height != merchantLogoHeight.toInt()) {
                        layoutParams.height = merchantLogoHeight.toInt()
                        layoutParams.width = merchantLogoHeight.toInt()
                        it.layoutParams = layoutParams
                    }

                }

            }
        }
    }

    /**
     * Copies the fields every payment option shares; callers set type-specific fields such as the
     * UPI package name or wallet phone number afterwards.
     */
    fun copyPaymentDetails(target: PaymentOption, source: PaymentOption) {
        target.bankName = source.bankName
        target.isBankDown = source.isBankDown
        target.drawable = source.drawable
        target.otherParams = source.otherParams
        target.paymentType = source.paymentType
    }

    /**
     * The No button calls onOfferApplied and the Yes text calls cancelTransaction on the view
     * model.
     */
    fun bindYesNoButtons(view: View?) {
        view?.findViewById<Button>(R.id.btnNo)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel?.onOfferApplied()

            }

        })
        view?.findViewById<TextView>(R.id.tvYes)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel?.cancelTransaction()
            }
        })
    }

    /**
     * Fills the order summary sheet: transaction id and amount from the API layer's payment
     * params, the total from the view model, the standing-instruction block when SI params exist,
     * and the cart list.
     */
    fun bindBottomSheetDetails(view: View?) {

        val tvTxn = view?.findViewById<TextView>(R.id.tvTxn)
        if (tvTxn != null) {
            tvTxn.text = String.format(this@CheckoutActivity.getString(R.string.payu_txn_id_s), SdkUiInitializer.getApiLayer()?.payUPaymentParams?.transactionId)
        }
        val txnAmount = view?.findViewById<TextView>(R.id.tvSubtotalAmountValue)
        val convenienceFee = view?.findViewById<TextView>(R.id.tvConvenienceFeeValue)
        if (txnAmount != null) {
            txnAmount.text = getString(R.string.amount_with_rupee_symbol, SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount)
        }
        if (convenienceFee != null) {
            convenienceFee.text = getString(R.string.amount_with_rupee_symbol, viewModel?.getTotalAmount())
        }
        val siParams = SdkUiInitializer.getApiLayer()?.payUPaymentParams?.payUSIParams
        if (siParams != null) {
            val siDetails = view?.findViewById<LinearLayout>(R.id.llSiOrderDetails)
            siDetails?.visibility = View.VISIBLE
            val amount = view?.findViewById<TextView>(R.id.tv_amount_value)
            val startDate = view?.findViewById<TextView>(R.id.tv_start_date_value)
            val endDate = view?.findViewById<TextView>(R.id.tv_end_date_value)
            amount?.text = getString(R.string.amount_with_rupee_symbol, siParams.billingAmount)
            // Each date is parsed as yyyy-MM-dd and shown as dd/MM/yyyy in the default locale; the
            // end date below follows the same rule.
            if (startDate != null) {
                val paymentStartDate = siParams.paymentStartDate
                // Shows the raw date when it is not in yyyy-MM-dd form
                startDate.text = try {
                    val convertedDate = SimpleDateFormat("yyyy-MM-dd").parse(paymentStartDate)
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(convertedDate)
                } catch (e: ParseException) {
                    paymentStartDate!!
                }
            }
            if (endDate != null) {
                val paymentEndDate = siParams.paymentEndDate
                endDate.text = try {
                    val convertedEndDate = SimpleDateFormat("yyyy-MM-dd").parse(paymentEndDate)
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(convertedEndDate)
                } catch (e: ParseException) {
                    paymentEndDate!!
                }
            }
        }
        // The cart list is shown only when the config has at least one item.
        val rlList = view?.findViewById<RelativeLayout>(R.id.rlList);
        if (cartDetails != null && cartDetails!!.isNotEmpty()) {
            rlList?.visibility = View.VISIBLE
            val rcView = view?.findViewById<RecyclerView>(R.id.rcvCardDetails);
            rcView?.layoutManager = LinearLayoutManager(this@CheckoutActivity)
            rcView?.adapter = (OrderDetailsAdapter(cartDetails!!))
        } else {
            rlList?.visibility = View.GONE
        }
        view?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener(CloseIconClickListener(this))


    }

    /**
     * Binds the offers sheet: the close icon dismisses it, the toolbar takes focus when clicked,
     * and a NetBankingFragment built from the offer list fills offersContainer through the sheet's
     * child fragment manager, which is skipped while bottomSheet is null.
     */
    fun bindOfferSheet(view: View?) {
        view?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissBottomSheet(this@CheckoutActivity)
            }
        })
        val rlOfferToolbar = view?.findViewById<RelativeLayout>(R.id.rlOfferToolbar)
        if (rlOfferToolbar != null) {
            rlOfferToolbar.setOnClickListener(OfferToolbarClickListener(rlOfferToolbar))
        }
        bottomSheet?.childFragmentManager?.beginTransaction()?.replace(R.id.offersContainer, NetBankingFragment.newInstance(offerDetails!!), "BankFragment")?.commit()
    }

    /**
     * Binds a single-option sheet: the option's image is fetched into ivBank through
     * BankImageListener, the button is labelled with the bank name, and a click pays when online
     * or, offline, closes the sheet, registers the network receiver once and shows a snackbar.
     */
    fun bindPaymentOption(b: PaymentOption, view: View?) {
        SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(ImageParam(b, false, R.drawable.payu_credit_debit_cards),
                BankImageListener(view))

        val btnPayBy = view?.findViewById<Button>(R.id.btnPayBy)
        btnPayBy?.text = this@CheckoutActivity.getString(R.string.payu_pay_by, b.bankName)
        btnPayBy?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                // For example, with the last accepted click at 10,000 ms a click at 10,600 ms
                // returns early, while one at 11,200 ms is accepted and becomes the new mark.
                lastClickTime = SystemClock.elapsedRealtime()

                val context = applicationContext
                // Network is checked at click time; the receiver is registered on the application
                // context, and onDestroy unregisters it.
                if (UiUtils.isNetworkAvailable(context)) {
                    viewModel?.makePayment(b)
                } else {
                    dismissBottomSheet(this@CheckoutActivity)
                    if (NetworkStateManager.receiver == null) {
                        NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
                        context.registerReceiver(NetworkStateManager.receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                    }
                    UiUtils.showSnackbar(getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, this@CheckoutActivity)
                }
            }
        })
    }

    /**
     * Binds the saved card sheet: requests BIN info when a bin number is known, shows bank, card
     * type and formatted number, loads the card icon into ivPaymentOptionIcon, focuses the CVV
     * field and asks the view model to update the offer text and card scheme.
     */
    fun bindSavedCard(b: SavedCardOption, view: View?) {

        b.cardBinInfo?.binNumber?.let { viewModel?.fetchCardBinInfo(it) }
        cardErrorText = view?.findViewById(R.id.tv_card_error)
        consentText = view?.findViewById(R.id.tv_consent_text)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tvBankName)?.text = viewModel?.selectedOption?.bankName
        view?.findViewById<TextView>(R.id.tvPaymentOption)?.text = b.cardBinInfo?.cardType?.typeName
        view?.findViewById<TextView>(R.id.tvPaymentOptionDetail)?.text =
                CardUtils.formatCardNumber(b.cardNumber, b.cardBinInfo?.cardScheme)
        SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(ImageParam(b, true, R.drawable.payu_credit_debit_cards),
                PaymentIconListener(view))
        payButton = view?.findViewById(R.id.btnPay)
        savedCardSheet = view?.findViewById(R.id.rlSavedCardBottomSheet)
        // The pay button starts disabled at half opacity; nothing in this method enables it.
        payButton?.alpha = 0.5f
        payButton?.isEnabled = false
        cvvEditText = view?.findViewById(R.id.etCvv)
        cvvEditText?.requestFocus()
        offerTextLayout = view?.findViewById(R.id.llOfferText)
        offerTextView = view?.findViewById(R.id.tvOfferText)
        viewModel?.updateOfferDetail(b)
        // Half a second after binding, the soft keyboard is toggled with SHOW_FORCED.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager?.toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }

        }, 500)
        viewModel?.updateCardScheme(b)

        // A click pays only with network and a non-empty CVV, which is copied onto the card first;
        // an empty CVV does nothing, and offline handling matches bindPaymentOption.
        payButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val context = applicationContext
                if (UiUtils.isNetworkAvailable(context)) {
                    if (!cvvEditText?.text.isNullOrEmpty()) {
                        b.cvv = cvvEditText?.text.toString()
                        viewModel?.makePayment(b)
                    }
                } else {
                    dismissBottomSheet(this@CheckoutActivity)
                    if (NetworkStateManager.receiver == null) {
                        NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
                        context.registerReceiver(NetworkStateManager.receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                    }
                    UiUtils.showSnackbar(applicationContext.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, this@CheckoutActivity)
                }
            }
        })

        cvvTooltipIcon = view?.findViewById(R.id.ivToolTipCvv)
        cvvTooltipIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel?.showCvvInfo(b.cardBinInfo?.cardScheme)
            }

        })

        // The overlay routes its clicks to onClick, which hides the CVV help.
        transparentView = view?.findViewById(R.id.transparentView)
        transparentView?.setOnClickListener(this)
        // Cleared so later onSheetViewReady calls do not rebind the restored card.
        savedCardOption = null
        // Set after the requestFocus call above, so that first focus gain is not forwarded to
        // onCvvFocused.
        cvvEditText?.onFocusChangeListener = this
    }

    /**
     * Gives helper classes outside this activity access to its private views and actions, each
     * function taking the activity explicitly.
     */
    companion object {

        fun updateHeader(activity: CheckoutActivity, positionOffset: Float) = activity.updateHeaderAlpha(positionOffset)

        fun getAmountText(activity: CheckoutActivity) = activity.amountText

        fun dismissProgress(activity: CheckoutActivity) = activity.dismissProgressDialog()

        fun getBottomBar(activity: CheckoutActivity) = activity.bottomBar

        fun getAppBar(activity: CheckoutActivity) = activity.appBar

        /**
         * Resets the payment state before dismissing; if no sheet is held, only the reset happens.
         */
        fun dismissBottomSheet(activity: CheckoutActivity) {
            activity.viewModel?.resetPaymentState()
            activity.bottomSheet?.dismiss()
        }

        fun getPayButton(activity: CheckoutActivity) = activity.payButton

        fun getConsentText(activity: CheckoutActivity) = activity.consentText

    }
}
