/*
 * Runs the checkout screen. It has a collapsing header with merchant, amount and offer and order
 * shortcuts, a fragment container for payment options, and one bottom sheet at a time for saved
 * cards, food cards, other options, offers, order details or exit. A click or SDK callback sets a
 * sheet flag and layoutId on PaymentViewModel. Its observer shows a BottomSheetLayoutFragment,
 * whose onSheetReady stores the sheet view and fires the LiveData whose observer binds that view.
 * Payments start through viewModel.startPayment, directly or after offer validation or an
 * international-card lookup. Sheet and option state is saved to the bundle and rebuilt in
 * onCreate.
 */
package com.payu.ui.view.activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.listeners.V2BaseTransactionListener
import com.payu.base.models.AdsPayuIdDetailsModel
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.DrawableType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.ValidateOfferInfo
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OrderDetailsAdapter
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.models.FragmentInfo
import com.payu.ui.model.models.MessageIconModel
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.ClickDebounce
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.model.utils.ViewSizeSyncListener
import com.payu.ui.model.widgets.BottomSheetLayoutFragment
import com.payu.ui.model.widgets.TooltipBuilder
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.viewmodel.AdsViewModel
import com.payu.ui.viewmodel.BankDetailsViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.SavedCardLookupListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Implements the sheet listener so BottomSheetLayoutFragment can report when its view is ready or
 * cancelled. It also supplies the click and focus listeners shared by many views below, and
 * OnValidateOfferListener so validateOfferDetails calls answer through onValidateOfferResponse.
 */
class CheckoutActivity : AppCompatActivity(), BottomSheetLayoutFragment.BottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener, OnValidateOfferListener {

    /**
     * Created in initViewModel and null until then, which is why onCreate restores saved-card
     * state only after that call and every use goes through a ?. call.
     */
    private var viewModel: PaymentViewModel? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var merchantLogo: ImageView? = null
    private var amountText: TextView? = null
    private var toolbarTitle: String? = null
    private var orderDetailsCollapsedIcon: ImageView? = null
    private var offerDetailsIcon: ImageView? = null
    private var offerAndOrderDetailsLayout: LinearLayout? = null
    private var offerTextView: TextView? = null
    /**
     * Full logo side in pixels, read from a dimension resource in initViews. updateHeaderOnScroll
     * shrinks the logo from this value as the app bar collapses and resets the logo to it when
     * fully expanded.
     */
    private var merchantLogoHeight: Float = 0.toFloat()
    private var bottomBar: RelativeLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var progressDialog: android.app.ProgressDialog? = null
    /**
     * Sheet most recently shown by showBottomSheetLayout, or adopted in onSheetReady after
     * recreation. closeCheckout dismisses it, and bindOfferViews places the offers list through
     * its child fragment manager.
     */
    private var bottomSheetFragment: BottomSheetLayoutFragment? = null
    /**
     * Root view of the sheet last reported by onSheetReady. The show* observers all bind into this
     * view, so it must be set before the LiveData that triggers them is changed.
     */
    private var currentSheetView: View? = null
    private var cvvEditText: EditText? = null
    private var payButton: Button? = null
    private var cvvHintIcon: ImageView? = null
    private var paymentSectionLayout: LinearLayout? = null
    private var transparentView: View? = null
    private var savedCardBottomSheetLayout: RelativeLayout? = null
    /**
     * Set only when a saved card is rebuilt from the bundle. onSheetReady binds it ahead of every
     * other case, and bindSavedCardView clears it so later sheets take the view-model path.
     */
    private var savedCardOption: SavedCardOption? = null
    private var upiPackageName: String? = null
    private var walletPhoneNumber: String? = null
    /**
     * True after onCreate restores an option or saved card. onSheetReady uses it together with
     * selectedPaymentOption to rebuild the restored option once, then resets it.
     */
    private var restoredPaymentFlag: Boolean = false
    /**
     * Option last bound in the generic payment sheet. It is saved across recreation and read by
     * onPaymentOptionEvent and onValidateOfferResponse to start the payment.
     */
    private var selectedPaymentOption: PaymentOption? = null
    /**
     * Debounce timestamp for startPaymentOption, measured with SystemClock.elapsedRealtime. It is
     * separate from the ClickDebounce timestamp that onClick uses.
     */
    private var lastClickTime: Long = 0
    private var orderDetailsLayout: LinearLayout? = null
    private var cartDetails: ArrayList<OrderDetails>? = null
    private var payuOffers: ArrayList<OfferInfo>? = null
    /**
     * Layout listener installed on the saved-card sheet while the CVV tooltip overlay is shown. It
     * is removed when the overlay hides and again in onDestroy.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var payuLogoIcon: ImageView? = null
    private var orderDetailsIcon: ImageView? = null
    private var privacyPolicyText: TextView? = null
    private var payTextView: TextView? = null
    private var orderDetailsText: TextView? = null
    /**
     * Set true whenever a sheet is requested and restored from the bundle in onCreate.
     * onSheetReady dismisses any sheet that reports ready while this is false.
     */
    private var bottomSheetVisible = false
    private var offerTextLayout: LinearLayout? = null
    private var offerDescriptionText: TextView? = null
    private var cardErrorText: TextView? = null
    private var consentText: TextView? = null
    private var adsLayout: RelativeLayout? = null
    private var adsBannerImage: ImageView? = null
    private var adsViewModel: AdsViewModel? = null
    private var appBarRelativeLayout: RelativeLayout? = null
    private var checkoutLayout: RelativeLayout? = null
    /**
     * Last non-null screen name from the view model. It is sent as the page in click analytics,
     * and those handlers expect it to be set before a tracked click.
     */
    private var currentPageName: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paints the status bar with the default dark primary before any content exists.
        // applyThemeColors later replaces it with the configured dark color when that color is
        // valid hex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = this.resources.getColor(R.color.one_payu_colorPrimaryDark)
        }

        // The theme is applied before setContentView so the inflated layout resolves its
        // attributes from it.
        setTheme(R.style.OnePayuTheme)
        setContentView(R.layout.activity_checkout_collapsing)

        bottomBar = findViewById(R.id.rl_bottom_bar)
        paymentSectionLayout = findViewById(R.id.llPaymentSection)
        val bottomBarShadowView: RelativeLayout? = findViewById(R.id.rl_bottom_view)
        orderDetailsLayout = findViewById(R.id.llOrderDetails)
        adsLayout = findViewById(R.id.rl_bottom_ads)
        checkoutLayout = findViewById(R.id.rlCheckout)
        payuLogoIcon = bottomBar?.findViewById(R.id.ivPayuLogo)
        privacyPolicyText = bottomBar?.findViewById(R.id.tvPrivacyPolicy)
        orderDetailsText = orderDetailsLayout?.findViewById(R.id.tv_order_details)
        orderDetailsIcon = orderDetailsLayout?.findViewById(R.id.ivOrderDetails)
        val payButtonLayout: RelativeLayout? = findViewById(R.id.btnPaylayout)

        adsBannerImage = adsLayout?.findViewById(R.id.tv_ads_banner)

        // These background containers share the activity's onClick. There a tap on them moves
        // focus out of the search field and dismisses any open tooltip.
        bottomBar?.setOnClickListener(this)
        paymentSectionLayout?.setOnClickListener(this)
        findViewById<NestedScrollView>(R.id.scrollViewActivity)?.clipToOutline = true
        orderDetailsLayout?.setOnClickListener(this)
        val colorPrimary = R.color.one_payu_colorPrimary

        // Picks the logo tint and privacy text color to contrast with the primary color. A
        // luminance below 0.5 counts as dark and gets white, anything else gets black. For
        // example, pure blue has a luminance of about 0.07, so white is used.
        if (ColorUtils.calculateLuminance(ContextCompat.getColor(this, colorPrimary)) < 0.5) {
            payuLogoIcon?.setColorFilter(
                this.resources.getColor(R.color.payu_color_ffffff),
                PorterDuff.Mode.SRC_IN
            )
            privacyPolicyText?.setTextColor(this.resources.getColor(R.color.payu_color_ffffff))
        } else {
            payuLogoIcon?.setColorFilter(
                this.resources.getColor(R.color.payu_color_000000),
                PorterDuff.Mode.SRC_IN
            )
            privacyPolicyText?.setTextColor(this.resources.getColor(R.color.payu_color_000000))
        }

        val coordinatorLayout: CoordinatorLayout? = findViewById(R.id.clCheckout)

        appBarRelativeLayout = findViewById(R.id.rl_app_bar)

        privacyPolicyText?.setOnClickListener(this)

        // initViews must run before the observers start because it fills the header fields they
        // write to. initViewModel must come before the restore steps because the restored card is
        // written into viewModel.currentOption.
        initViews()
        initViewModel()

        orderDetailsText?.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.one_payu_baseTextColor
            )
        )
        orderDetailsText?.alpha = 0.8f

        orderDetailsIcon?.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.one_payu_baseTextColor
            ), PorterDuff.Mode.SRC_IN
        )
        orderDetailsIcon?.alpha = 0.8f

        // Cart rows from the SDK config, listed in the order-details sheet by bindAmountDetails. A
        // null or empty list hides that list.
        this.cartDetails = SdkUiInitializer.apiLayer?.config?.cartDetails

        orderDetailsLayout?.visibility = View.VISIBLE

        // getBoolean never returns null, so this branch runs whenever a bundle exists. An absent
        // key reads as false.
        if (savedInstanceState?.getBoolean("isBottomSheetVisible") != null) {
            bottomSheetVisible = savedInstanceState.getBoolean("isBottomSheetVisible")
        }
        // A generic option is restored only if a sheet was recorded as visible. The UPI package
        // name and wallet phone number are read separately because onSheetReady rebuilds typed
        // options from them.
        if (bottomSheetVisible && savedInstanceState?.getParcelable<PaymentOption?>("paymentOption") != null) {
            restoredPaymentFlag = true
            selectedPaymentOption = savedInstanceState.getParcelable("paymentOption")
            if (savedInstanceState.get("packagename") != null) {
                upiPackageName = savedInstanceState.getString("packagename")
            }
            if (savedInstanceState.get("phonenumber") != null) {
                walletPhoneNumber = savedInstanceState.getString("phonenumber")
            }
        }

        // A saved card is rebuilt field by field from the keys onSaveInstanceState wrote, with
        // scheme and type placed in a fresh CardBinInfo. Storing it in viewModel.currentOption
        // lets the card sheet show the bank name when onSheetReady binds it.
        if (bottomSheetVisible && savedInstanceState?.getString("cardToken") != null) {
            restoredPaymentFlag = true
            savedCardOption = SavedCardOption()
            val cardBinInfo = CardBinInfo()
            savedCardOption?.cardToken = savedInstanceState.getString("cardToken")!!
            if (savedInstanceState.getString("nameOnCard") != null) {
                savedCardOption?.nameOnCard = savedInstanceState.getString("nameOnCard")!!
            }
            if (savedInstanceState.getString("cardAlias") != null) {
                savedCardOption?.cardAlias = savedInstanceState.getString("cardAlias")!!
            }
            if (savedInstanceState.get("drawable") != null) {
                savedCardOption?.drawable =
                    savedInstanceState.getParcelable("drawable")!!
            }
            if (savedInstanceState.getString("cardNumber") != null) {
                savedCardOption?.cardNumber = savedInstanceState.getString("cardNumber")!!
            }
            if (savedInstanceState.getString("bankName") != null) {
                savedCardOption?.bankName = savedInstanceState.getString("bankName")!!
            }
            if (savedInstanceState.get("paymentType") != null) {
                savedCardOption?.paymentType =
                    savedInstanceState.getSerializable("paymentType") as PaymentType
            }
            if (savedInstanceState.get("cardScheme") != null) {
                cardBinInfo.cardScheme =
                    savedInstanceState.getSerializable("cardScheme") as CardScheme
            }
            if (savedInstanceState.get("cardType") != null) {
                cardBinInfo.cardType = savedInstanceState.getSerializable("cardType") as CardType
            }
            savedCardOption?.cardBinInfo = cardBinInfo
            viewModel?.currentOption = savedCardOption
        }
        // Observers are registered last so they act on the restored state. They follow this
        // activity's lifecycle and are removed when it is destroyed.
        observeViewModel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The open sheet is found by the tag used in showBottomSheetLayout. An open offers sheet
        // is recorded as not visible, so after recreation onSheetReady dismisses it rather than
        // restoring it. Any other open sheet is recorded as visible, and so is any sheet when the
        // view model does not yet exist.
        if (supportFragmentManager.findFragmentByTag("bottomSheetFragment") != null) {
            if (viewModel != null) {
                if (viewModel?.isOffersSheet == true) {
                    outState.putBoolean(
                        "isBottomSheetVisible", false
                    )
                } else {
                    outState.putBoolean(
                        "isBottomSheetVisible", true
                    )
                }
            } else {
                outState.putBoolean("isBottomSheetVisible", true)
            }

        } else {
            outState.putBoolean("isBottomSheetVisible", false)
        }

        if (viewModel?.currentOption != null) {
            outState.putString("name", viewModel?.currentOption?.bankName)
            outState.putBoolean("isPaymentDown", viewModel?.currentOption?.isBankDown!!)
        }

        // Writes exactly the keys onCreate reads back for a saved card. Scheme and type are stored
        // on their own because the restored card gets a new CardBinInfo built from them.
        if (viewModel?.currentOption != null) {
            if (viewModel?.currentOption is SavedCardOption) {
                val savedCardOption = viewModel?.currentOption as SavedCardOption
                outState.putString("cardToken", savedCardOption.cardToken)
                outState.putString("nameOnCard", savedCardOption.nameOnCard)
                outState.putString("cardAlias", savedCardOption.cardAlias)
                outState.putString("bankName", savedCardOption.bankName)
                outState.putString("cardNumber", savedCardOption.cardNumber)
                outState.putSerializable(
                    "cardScheme",
                    savedCardOption.cardBinInfo?.cardScheme
                )
                outState.putSerializable(
                    "cardType",
                    savedCardOption.cardBinInfo?.cardType
                )
                outState.putSerializable("paymentType", savedCardOption.paymentType)
                outState.putParcelable("drawable", savedCardOption.drawable)
            }
        }

        // The UPI package name and wallet phone number are stored as plain strings so onSheetReady
        // can rebuild a UPIOption or WalletOption from the restored base fields.
        if (selectedPaymentOption != null) {
            outState.putParcelable("paymentOption", selectedPaymentOption)
            if (selectedPaymentOption is UPIOption) {
                outState.putString("packagename", (selectedPaymentOption as UPIOption).packageName)
            }
            if (selectedPaymentOption is WalletOption) {
                outState.putString(
                    "phonenumber",
                    (selectedPaymentOption as WalletOption).phoneNumber
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.payu_checkout_menu, menu)
        return true
    }

    /**
     * Runs each time the menu is prepared and rebinds the header action view. offerTextView, the
     * collapsed order icon and the offer icon then point at the current menu's views, and the
     * offer icon starts a shake animation handed to CheckoutAnimationListener.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val payuCustomMenu: MenuItem? = menu?.findItem(R.id.payu_custom_menu)
        val actionView: View? = payuCustomMenu?.actionView
        offerTextView = actionView?.findViewById(R.id.tvOffer)
        orderDetailsCollapsedIcon = actionView?.findViewById(R.id.ivOrderDetailsCollapsed)
        offerDetailsIcon = actionView?.findViewById(R.id.ivOfferDetails)

        val shakeAnimationSet = AnimationSet(true)
        val shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake)
        shakeAnimationSet.addAnimation(shakeAnim)

        shakeAnimationSet.setAnimationListener(CheckoutAnimationListener(this, shakeAnimationSet))
        offerDetailsIcon?.startAnimation(shakeAnimationSet)

        orderDetailsCollapsedIcon?.setColorFilter(
            ContextCompat.getColor(
                applicationContext,
                R.color.one_payu_baseTextColor
            ), PorterDuff.Mode.SRC_IN
        )

        orderDetailsCollapsedIcon?.visibility = View.VISIBLE

        offerAndOrderDetailsLayout = actionView?.findViewById(R.id.llOfferAndOrderDetails)
        offerTextView?.setOnClickListener(this)
        orderDetailsCollapsedIcon?.setOnClickListener(this)
        offerDetailsIcon?.setOnClickListener(this)
        offerAndOrderDetailsLayout?.setOnClickListener(this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow takes the same path as the system back key.
            android.R.id.home -> handleBackNavigation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() = handleBackNavigation()

    /**
     * Routes a freshly shown sheet to its binder. A sheet reported while bottomSheetVisible is
     * false is dismissed at once. Otherwise a restored saved card is bound first, then a restored
     * generic option. If neither was restored, the view-model flag set before layoutId picks the
     * LiveData to fire, and its observer binds into currentSheetView.
     */
    override fun onSheetReady(view: View, roundedCornerBottomSheet: BottomSheetLayoutFragment) {
        if (!bottomSheetVisible) {
            roundedCornerBottomSheet.dismiss()
            return
        }

        // Stored before any LiveData below is set, since every observer binds into this field.
        currentSheetView = view
        if (savedCardOption != null) {
            // After recreation the sheet was created by the fragment manager, not by
            // showBottomSheetLayout. It is adopted here so closeCheckout can dismiss it.
            if (bottomSheetFragment == null) {
                bottomSheetFragment = roundedCornerBottomSheet
            }
            bindSavedCardView(savedCardOption!!, view)
        }
        else if(selectedPaymentOption != null && restoredPaymentFlag) {
            if (bottomSheetFragment == null) {
                bottomSheetFragment = roundedCornerBottomSheet
            }
            // UPI and wallet options are rebuilt as their own types. Common fields come from the
            // restored option, and the package name or phone number comes from the separate bundle
            // keys. Any other type is shown as restored.
            if (selectedPaymentOption!!.paymentType == PaymentType.UPI) {
                val upiOption = UPIOption()
                copyPaymentOption(upiOption, selectedPaymentOption!!)
                upiOption.packageName = upiPackageName!!
                showUpiOptionView(upiOption, view)
                selectedPaymentOption = upiOption
            }
            else if(selectedPaymentOption?.paymentType == PaymentType.WALLET){
                val wallet = WalletOption()
                copyPaymentOption(wallet, selectedPaymentOption!!)
                wallet.phoneNumber = walletPhoneNumber!!
                showUpiOptionView(wallet, view)
                selectedPaymentOption = wallet
            }
            else {
                showUpiOptionView(selectedPaymentOption!!, view)
            }
            // Cleared so that a later sheet is not treated as a restore.
            restoredPaymentFlag = false
        }
        else {
            viewModel?.apply {
                when {
                    // Saved-card sheets branch on the option's type. A SodexoCardOption goes to
                    // selectedSodexoCard and any other option to selectedSavedCard, and both push
                    // the card's extra charge and GST to updateAmount.
                    isSavedCardSheet -> {
                        val option = currentOption
                        val isSodexo = option is SodexoCardOption

                        if (isSodexo) {
                            val sodexoOption = option as? SodexoCardOption
                            selectedSodexoCard.value = sodexoOption
                            val amount = sodexoOption?.cardBinInfo?.additionalCharge
                            val gst = sodexoOption?.cardBinInfo?.gst
                            updateAmount(amount, gst)
                        } else {
                            val savedOption = option as? SavedCardOption
                            selectedSavedCard.value = savedOption
                            val amount = savedOption?.cardBinInfo?.additionalCharge
                            val gst = savedOption?.cardBinInfo?.gst
                            updateAmount(amount, gst)
                        }
                    }

                    isExitDialogSheet -> {
                        showExitDialog.value = true
                    }

                    // Generic options publish through selectedOption. Its observer records
                    // selectedPaymentOption and binds the pay-by view.
                    isPaymentOptionSheet -> {
                        selectedOption.value = currentOption
                        val amount = currentOption?.additionalCharge
                        val gst = currentOption?.gst
                        updateAmount(amount, gst)
                    }

                    isOrderDetailsSheet -> {
                        showOrderDetails.value = true
                    }

                    isOffersSheet -> {
                        showOffers.value = true
                    }

                    // The offer-validation sheet also refreshes the amount with the current
                    // option's charge and GST; the showOfferValidation observer then wires its
                    // buttons.
                    isOfferValidationSheet -> {
                        showOfferValidation.value = true
                        val amount = currentOption?.additionalCharge
                        val gst = currentOption?.gst
                        updateAmount(amount, gst)
                    }
                }
            }
        }


    }

    /**
     * Cancelling any sheet hides the keyboard and clears the card error and consent text a
     * saved-card sheet may have left. It then tells the view model to cancel the pending payment.
     */
    override fun onSheetCancelled() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        viewModel?.cancelPayment()
    }

    override fun onClick(v: View?) {
        // Debounce shared through ClickDebounce: a click within 1000 ms of the last accepted one
        // is dropped without moving the timestamp. With an accepted click at 4000 ms, a click at
        // 4700 ms is ignored and one at 5001 ms is accepted.
        val isClickAllowed = if (System.currentTimeMillis() - ClickDebounce.lastClickTime < 1000) {
            false
        } else {
            ClickDebounce.lastClickTime = System.currentTimeMillis()
            true
        }
        if (!isClickAllowed) return
        val viewId = v?.id
        // Taps on the header, toolbar or bottom containers are treated as taps outside the active
        // controls.
        if (
            viewId == R.id.collapsing_toolbar ||
            viewId == R.id.anim_toolbar ||
            viewId == R.id.rl_bottom_bar ||
            viewId == R.id.llPaymentSection
        ) {
            // Move focus away from the search field
            if (!isFinishing && !isDestroyed) {
                // Focus moves to the search container only when the search field holds focus and
                // the container can take focus.
                val searchEditText = findViewById<EditText?>(R.id.search_src_text)
                if (searchEditText != null && searchEditText.hasFocus()) {
                    findViewById<RelativeLayout?>(R.id.rlSearchView)?.apply {
                        if (isFocusable) requestFocus()
                    }
                }
            }

            // Dismiss the tooltip if one is shown
            TooltipBuilder.currentTooltip?.tooltipWindow?.dismiss()
            return
        }
        // A tap on the overlay behind the CVV tooltip hides the overlay through tooltipVisible and
        // closes the tooltip through dismissTooltip.
        if (viewId == R.id.transparentView) {
            viewModel?.apply {
                tooltipVisible.value = false
                dismissTooltip.value = true
            }
            return
        }
        // The analytics time is whole seconds since checkout start, and the millisecond field is
        // derived from those seconds. An elapsed 12.7 s is sent as "12" and 12000.
        if (viewId == R.id.llOrderDetails || viewId == R.id.ivOrderDetailsCollapsed) {
            val eventLabel = "Amount Info"
            val pageLabel = currentPageName!!
            val seconds =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.checkoutStartTime).toString()
            val eventData = HashMap<String, Any>()
            eventData["Time"] = seconds
            eventData["Time milliseconds"] = seconds.toInt() * 1000
            eventData["CTA type"] = "Action"
            eventData["CTA page"] = pageLabel
            eventData["CTA name"] = eventLabel
            AnalyticsTracker.track(applicationContext, "View Details", eventData)

            // Exactly one sheet flag is set true before layoutId changes, so onSheetReady takes
            // the order-details branch when the new sheet reports ready.
            viewModel?.apply {
                hideKeyboard.value = true
                isSavedCardSheet = false
                isExitDialogSheet = false
                isPaymentOptionSheet = false
                isOfferValidationSheet = false
                isOrderDetailsSheet = true
                isOffersSheet = false
                layoutId.value = R.layout.order_details_bottom_sheet_layout
            }
        } else if (viewId == R.id.tvOffer || viewId == R.id.ivOfferDetails || viewId == R.id.llOfferAndOrderDetails) {
            val eventLabel = "Offers Info"
            val pageLabel = currentPageName!!
            val seconds =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.checkoutStartTime).toString()
            val eventData = HashMap<String, Any>()
            eventData["Time"] = seconds
            eventData["Time milliseconds"] = seconds.toInt() * 1000
            eventData["CTA type"] = "Action"
            eventData["CTA page"] = pageLabel
            eventData["CTA name"] = eventLabel
            AnalyticsTracker.track(applicationContext, "Offers", eventData)
            // Offer clicks are tracked first, then the view model decides how to open the offers
            // sheet.
            viewModel?.openOffers()
        } else if (viewId == R.id.tvPrivacyPolicy) {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://checkout.example/privacy-policy")
            )
            startActivity(browserIntent)
        }
    }

    /**
     * Dismisses and forgets the activity's progress dialog so toggleProgressDialog builds a new
     * one later. It also hides the keyboard while the activity is still alive; with nothing
     * focused, a new unattached View supplies the window token.
     */
    override fun onStop() {
        super.onStop()
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        if (!isFinishing && !isDestroyed) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus ?: View(this)
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Releases shared state this screen set up. It resets the API layer, dismisses the helper's
     * progress dialog, unregisters the connectivity receiver registered by the offline paths, and
     * removes the tooltip layout listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        SdkUiInitializer.apiLayer?.reset()
        val progress = SnackbarHelper.progressDialog

        if (progress != null && progress.isShowing) {
            SnackbarHelper.progressDialog?.dismiss()
            SnackbarHelper.progressDialog = null
        }
        // The offline branches register the receiver on the application context, so it is
        // unregistered from that same context.
        val context: Context? = applicationContext
        ConnectivityReceiverHolder.receiver?.let {
            context?.unregisterReceiver(it)
            ConnectivityReceiverHolder.receiver = null
        }
        globalLayoutListener?.let { listener ->
            savedCardBottomSheetLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
    }

    /**
     * When the CVV field gains focus, its background resource switches to the highlighted variant
     * through the view model. Losing focus changes nothing here.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v?.id == R.id.etCvv && hasFocus) {
            viewModel?.cvvBackgroundRes?.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        }
    }

    /**
     * Copies the five shared fields from a restored option into a freshly typed one. otherParams
     * is assigned by reference, so both options point at the same map.
     */
    private fun copyPaymentOption(paymentOption: PaymentOption, selectedPaymentOption: PaymentOption) {
        paymentOption.bankName = selectedPaymentOption.bankName
        paymentOption.isBankDown = selectedPaymentOption.isBankDown
        paymentOption.drawable = selectedPaymentOption.drawable
        paymentOption.otherParams = selectedPaymentOption.otherParams
        paymentOption.paymentType = selectedPaymentOption.paymentType

    }

    /**
     * Builds the payment view model, scoped to this activity, and attaches it to the API layer as
     * both transaction listeners. After 200 ms it stamps the time and asks the layer for config,
     * payment options and offers, with the view model as callback. The ads view model uses the
     * default factory.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(
            this,
            BankDetailsViewModelFactory(application, hashMapOf())
        )[PaymentViewModel::class.java]

        SdkUiInitializer.apiLayer?.let { existing ->
            existing.connectListener(
                this,
                viewModel as BaseTransactionListener,
                viewModel as V2BaseTransactionListener
            )
        }
        // The Handler uses the looper of the calling thread, here the main thread, so the fetches
        // run on it 200 ms after onCreate.
        val handler = Handler()
        handler.postDelayed({
            viewModel?.let {
                it.timestamp.value = System.currentTimeMillis()
                SdkUiInitializer.apiLayer?.fetchConfig()
                SdkUiInitializer.apiLayer?.fetchPaymentOptions(it)
            }
            viewModel?.let {
                SdkUiInitializer.apiLayer?.fetchOfferDetails(it)
            }
        }, 200)

        adsViewModel = ViewModelProvider(
            this
        )[AdsViewModel::class.java]
    }

    /**
     * Connects each view-model stream to one handler. Most handlers ignore false or null values,
     * so setting a value true or non-null is what triggers their work.
     */
    private fun observeViewModel() {
        viewModel?.fragmentRequest?.observe(this) {
            showFragment(it)
        }
        viewModel?.amountLabel?.observe(this) {
            setAmountText(it)
        }
        viewModel?.merchantName?.observe(this) {
            setToolbarTitle(it)
        }
        viewModel?.merchantLogo?.observe(this) {
            setMerchantLogo(it)
        }
        // Each new layout id opens a new sheet, which makes this the single entry point for
        // showing bottom sheets.
        viewModel?.layoutId?.observe(this) {
            showBottomSheetLayout(it)
        }
        viewModel?.progressVisible?.observe(this) {
            toggleProgressDialog(it)
        }
        viewModel?.errorResponse?.observe(this) {
            handleErrorResponse(it)
        }
        viewModel?.paymentFinished?.observe(this) {
            onFlowComplete(it)
        }
        viewModel?.hideBottomView?.observe(this) {
            setBottomBarVisibility(it)
        }
        viewModel?.hideBackButton?.observe(this) {
            setBackButtonVisibility(it)
        }
        viewModel?.appbarExpanded?.observe(this) {
            setAppBarExpanded(it)
        }
        viewModel?.hideKeyboard?.observe(this) {
            hideKeyboardOnRequest(it)
        }
        viewModel?.popBackStack?.observe(this) {
            popBackStackOnRequest(it)
        }
        viewModel?.messageDialog?.observe(this) {
            showMessageDialog(it)
        }
        viewModel?.dismissBottomSheet?.observe(this) {
            onCloseRequested(it)
        }
        viewModel?.selectedSavedCard?.observe(this) {
            showSavedCardOption(it)
        }
        viewModel?.selectedSodexoCard?.observe(this) {
            showSodexoCardOption(it)
        }
        viewModel?.showExitDialog?.observe(this) {
            showExitDialogView(it)
        }
        viewModel?.showOrderDetails?.observe(this) {
            showOrderDetailsView(it)
        }
        viewModel?.showOffers?.observe(this) {
            showOfferDetails(it)
        }
        viewModel?.selectedOption?.observe(this) {
            showPaymentOption(it)
        }
        viewModel?.cvvMaxLength?.observe(this) {
            setCvvMaxLength(it)
        }
        viewModel?.cvvComplete?.observe(this) {
            setPayButtonEnabled(it)
        }
        viewModel?.cvvHint?.observe(this) {
            showCvvToolTip(it)
        }
        viewModel?.tooltipVisible?.observe(this) {
            toggleTransparentView(it)
        }
        viewModel?.dismissTooltip?.observe(this) {
            dismissTooltipOnRequest(it)
        }
        viewModel?.showOfferText?.observe(this) {
            setOfferTextVisibility(it)
        }
        viewModel?.offerText?.observe(this) {
            setOfferText(it)
        }
        viewModel?.cvvBackgroundRes?.observe(this) {
        }
        viewModel?.isCardEligible?.observe(this) {
            updateCardEligibility(it)
        }
        viewModel?.fetchAdsEvent?.observe(this) {
            fetchAdsInformation()
        }
        adsViewModel?.adsImage?.observe(this) {
            showAdsBanner(it)
        }
        viewModel?.payUId?.observe(this) {
            updateAdsPayUId(it)
        }
        // The Event's content is not read. Any emission starts a payment with
        // selectedPaymentOption.
        viewModel?.proceedWithPayment?.observe(this) {
            onPaymentOptionEvent(it)
        }
        viewModel?.showOfferValidation?.observe(this) {
            showOfferView(it)
        }
        viewModel?.offersFetched?.observe(this) {
            updateOfferAvailability(it)
        }
        viewModel?.currentScreenName?.observe(this) {
            setCurrentPageName(it)
        }
        viewModel?.configFetched?.observe(this) {
            applyThemeColors(it)
        }
    }

    /**
     * Finds the header views and sets auto-sizing text ranges: 14 to 32 dip for the amount and 12
     * to 14 dip for the pay text, in steps of 1. API 26 and above use the framework call, older
     * versions use TextViewCompat. It then hooks app bar scrolling and installs the toolbar as
     * action bar with a tinted up arrow.
     */
    private fun initViews() {
        merchantLogoHeight = resources.getDimension(R.dimen.payu_merchant_logo_height)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        amountText = collapsingToolbar?.findViewById(R.id.tv_amount)
        payTextView = collapsingToolbar?.findViewById(R.id.tv_pay_text)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            amountText?.setAutoSizeTextTypeUniformWithConfiguration(
                14,
                32,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )

            payTextView?.setAutoSizeTextTypeUniformWithConfiguration(
                12,
                14,
                1,
                TypedValue.COMPLEX_UNIT_DIP
            )
        } else {
            amountText?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    14,
                    32,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP
                )
            }
            payTextView?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    12,
                    14,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP
                )
            }
        }

        merchantLogo = collapsingToolbar?.findViewById(R.id.img_merchant_logo)
        appBarLayout = findViewById(R.id.appbar)

        if (appBarLayout != null) {
            // Offset changes are posted to the app bar's queue, so header updates run later on the
            // UI thread rather than inside the offset callback.
            appBarLayout!!.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar, offset ->
                appBar?.post { updateToolbarOnScroll(offset, appBar) }
            })
        }
        if (payuOffers != null && payuOffers!!.isNotEmpty()) {
            offerDetailsIcon?.visibility = View.VISIBLE
        } else {
            offerDetailsIcon?.visibility = View.GONE
        }
        collapsingToolbar?.setOnClickListener(this)
        val toolbar: Toolbar = findViewById(R.id.anim_toolbar)

        toolbar.setOnClickListener(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Every TextView child of the toolbar is dimmed to 80% alpha.
        val countItems = toolbar.childCount

        if (countItems != 0) {
            for (pos in 0 until countItems) {
                if (toolbar.getChildAt(pos) is TextView) {
                    toolbar.getChildAt(pos).alpha = 0.8f
                }
            }
        }
        // The up arrow is tinted with the default base text color. applyThemeColors replaces it
        // once config arrives.
        val upArrow = resources.getDrawable(R.drawable.payu_left_arrow)
        upArrow.colorFilter = PorterDuffColorFilter(
            resources.getColor(R.color.one_payu_baseTextColor),
            PorterDuff.Mode.SRC_IN
        )
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /**
     * Sets the status bar color on API 21 and above; on older versions nothing happens.
     */
    private fun updateStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = color
        }
    }

    /**
     * Switches the header between collapsed and expanded forms. It counts as collapsed when the
     * offset exceeds 90% of the scroll range: with a range of 300 px, -271 collapses and -270 does
     * not. Collapsed shows title plus amount and the collapsed order icon with a 4dp start margin,
     * and hides the offer text. Expanded shows only the title, hides the icon behind a negative
     * end margin, and shows the offer views only when offers exist.
     */
    private fun updateToolbarOnScroll(offset: Int, appBar: AppBarLayout) {
        if (offset.absoluteValue > appBar.totalScrollRange * 0.90) {
            val amount: CharSequence? = amountText?.text
            // The configured base text color is applied only when it is set and is valid hex.
            // Otherwise the collapsed title keeps its current color.
            if (!SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()) {
                if (HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.baseTextColor)) {
                    collapsingToolbar?.setCollapsedTitleTextColor(
                        Color.parseColor(SdkUiInitializer.apiLayer?.config?.baseTextColor)
                    )
                }
            }
            collapsingToolbar?.title = "$toolbarTitle $amount"
            orderDetailsCollapsedIcon?.visibility = View.VISIBLE
            orderDetailsCollapsedIcon?.let { icon ->
                val params = icon.layoutParams as LinearLayout.LayoutParams
                params.marginEnd = icon.resources.getDimension(R.dimen.payu_dimen_0dp).toInt()
                params.marginStart = icon.resources.getDimension(R.dimen.payu_dimen_4dp).toInt()
                icon.layoutParams = params
            }
            offerTextView?.visibility = View.GONE
            // The collapsed icon is tinted with the configured text color when valid, else with
            // the default resource color.
            val collapsedIcon = orderDetailsCollapsedIcon!!
            val iconColor = SdkUiInitializer.apiLayer?.config?.baseTextColor
            if (!iconColor.isNullOrEmpty() && HexColorValidator.isValid(iconColor)) {
                collapsedIcon.setColorFilter(Color.parseColor(iconColor))
            } else {
                collapsedIcon.setColorFilter(
                    resources.getColor(R.color.one_payu_baseTextColor),
                    PorterDuff.Mode.SRC_IN
                )
            }
        } else {
            collapsingToolbar?.title = toolbarTitle
            if (!SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()) {
                if (HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.baseTextColor)) {
                    collapsingToolbar?.setExpandedTitleColor(
                        Color.parseColor(SdkUiInitializer.apiLayer?.config?.baseTextColor)
                    )
                }
            }
            orderDetailsCollapsedIcon?.visibility = View.INVISIBLE
            orderDetailsCollapsedIcon?.let { icon ->
                val params = icon.layoutParams as LinearLayout.LayoutParams
                params.marginEnd = icon.resources.getDimension(R.dimen.payu_ck_right_padding_negative).toInt()
                params.marginStart = icon.resources.getDimension(R.dimen.payu_dimen_0dp).toInt()
                icon.layoutParams = params
            }
            if (!payuOffers.isNullOrEmpty()) {
                offerTextView?.visibility = View.VISIBLE
                offerDetailsIcon?.visibility = View.VISIBLE
            } else {
                offerTextView?.visibility = View.GONE
                offerDetailsIcon?.visibility = View.GONE
            }
        }
        // Passes the collapse fraction, from 0 when fully expanded to 1 when fully collapsed. An
        // offset of -150 in a 300 px range gives 0.5.
        updateHeaderOnScroll((offset.toFloat() / appBar.totalScrollRange).absoluteValue)
    }

    /**
     * Fades the amount and shrinks the logo as the fraction grows. The first range wins at exactly
     * 0.15. At 0.5 the amount alpha is 0.35 × 0.5 = 0.175 and the logo side is half the full
     * height. At 1.0 the alpha reaches 0 and the logo size is left unchanged.
     */
    private fun updateHeaderOnScroll(slideOffset: Float) {
        when (slideOffset) {
            in 0.15f..1.0f -> {
                amountText?.apply {
                    if (visibility != View.VISIBLE) {
                        visibility = View.VISIBLE
                    }
                    alpha = 0.35f * (1 - slideOffset)
                }
                merchantLogo?.apply {
                    requestLayout()
                    if (slideOffset < 1f) {
                        // Width follows height so the logo stays square while shrinking.
                        val height = merchantLogoHeight - (merchantLogoHeight * slideOffset)
                        val params: ViewGroup.LayoutParams = layoutParams
                        params.height = height.roundToInt()
                        params.width = height.roundToInt()
                    }
                }
            }

            in 0.0f..0.15f -> {
                amountText?.alpha = 1f
                merchantLogo?.apply {
                    alpha = 1.0f
                    val layoutHeight = merchantLogoHeight
                    if (slideOffset == 0f) {
                        val params: ViewGroup.LayoutParams = layoutParams
                        if (params.height != layoutHeight.toInt()) {
                            params.height = layoutHeight.toInt()
                            params.width = layoutHeight.toInt()
                            layoutParams = params
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the pending payment in the view model, then dismisses the current sheet. Close
     * icons, the offline paths and the dismissBottomSheet stream all go through this.
     */
    private fun closeCheckout() {
        viewModel?.cancelPayment()
        bottomSheetFragment?.dismiss()
    }

    /**
     * First removes any fragment tagged ReplacedFragment. With back-stack entries, it passes the
     * count and the top entry's name (the tag set in showFragment) to the view model, which
     * decides what back does. Analytics fire only when more than one entry exists. With an empty
     * back stack the activity finishes.
     */
    private fun handleBackNavigation() {
        val replacedFragment =
            supportFragmentManager.findFragmentByTag("ReplacedFragment")
        if (replacedFragment != null) {
            supportFragmentManager.beginTransaction().remove(replacedFragment).commit()
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            val scrollView = findViewById<NestedScrollView>(R.id.scrollViewActivity)
            // Clears any touch listener set on the shared scroll view before the back action is
            // handed over.
            scrollView?.setOnTouchListener(null)
            val fragmentTag =
                supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name

            viewModel?.handleFragmentBack(supportFragmentManager.backStackEntryCount, fragmentTag)

            if (supportFragmentManager.backStackEntryCount > 1) {
                val eventName = "Checkout Back Button"
                val currentScreen = currentPageName!!
                val seconds = TimeUnit.MILLISECONDS
                    .toSeconds(System.currentTimeMillis() - CtaTracker.checkoutStartTime).toString()
                val eventData = HashMap<String, Any>()
                eventData["Time"] = seconds
                eventData["Time milliseconds"] = seconds.toInt() * 1000
                eventData["CTA name"] = eventName
                eventData["CTA page"] = currentScreen
                eventData["CTA type"] = "Action"
                eventData["Section name"] = "Left Sidebar"
                eventData["SDK closed"] = "No"
                AnalyticsTracker.track(applicationContext, "Back button", eventData)
            }
        } else {
            finish()
        }
    }

    /**
     * Binds the exit sheet only on true, into the sheet view that onSheetReady stored.
     */
    private fun showExitDialogView(show: Boolean) {
        if (show) {
            bindExitDialogView(currentSheetView)
        }
    }

    /**
     * Gives the No button the configured primary background and base text color. No closes the
     * sheet and logs a back-button event, and Yes asks the view model to exit checkout.
     */
    private fun bindExitDialogView(sheetView: View?) {
        val closeButton = sheetView?.findViewById<Button?>(R.id.btnNo)
        SnackbarHelper.applyBackgroundColor(
            this,
            closeButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyButtonTextColor(closeButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        closeButton?.setOnClickListener { onExitDialogNoClicked() }
        sheetView?.findViewById<TextView?>(R.id.tvYes)?.setOnClickListener { viewModel?.exitCheckout() }
    }

    /**
     * Closing goes through dismissBottomSheet, whose observer calls closeCheckout. The analytics
     * page here is the fixed L1 screen name rather than currentPageName.
     */
    private fun onExitDialogNoClicked() {
        viewModel?.let { vm ->
            vm.dismissBottomSheet.value = true
            val context: Context = vm.applicationContext
            val ctaName = "Checkout Back Button"
            val ctaPage = "L1 Checkout Screen"
            val seconds = TimeUnit.MILLISECONDS
                .toSeconds(System.currentTimeMillis() - CtaTracker.checkoutStartTime).toString()
            val eventData = HashMap<String, Any>()
            eventData["Time"] = seconds
            eventData["Time milliseconds"] = seconds.toInt() * 1000
            eventData["CTA name"] = ctaName
            eventData["CTA page"] = ctaPage
            eventData["CTA type"] = "Action"
            eventData["Section name"] = "Left Sidebar"
            eventData["SDK closed"] = "No"
            AnalyticsTracker.track(context, "Back button", eventData)
        }
    }

    /**
     * Fills the order-details sheet: transaction id, subtotal, optional convenience fee and GST,
     * offer discount and total, standing-instruction details, and cart rows. The fee and GST rows
     * hide when their value is null or exactly the string "0.0". Amounts use two decimals, so an
     * amount of "499" shows as 499.00.
     */
    private fun bindAmountDetails(sheetView: View?) {
        sheetView?.findViewById<TextView?>(R.id.tvTxn)?.let { txn ->
            txn.text = String.format(getString(R.string.payu_txn_id_s),
                SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId
            )
        }

        val subtotalView: TextView? = sheetView?.findViewById(R.id.tvSubtotalAmountValue)
        val convenienceFeeView: TextView? = sheetView?.findViewById(R.id.tvConvenienceFeeValue)
        val gstView: TextView? = sheetView?.findViewById(R.id.tvGSTValue)
        val gstLayout: LinearLayout? = sheetView?.findViewById(R.id.tvGstView)
        val convenienceLayout: LinearLayout? = sheetView?.findViewById(R.id.tvConvenienceFeeView)
        val offerDiscountValueView: TextView? =
            sheetView?.findViewById(R.id.tvOfferDiscountValue)
        val offerAndDiscountTextView: TextView? = sheetView?.findViewById(R.id.tvOfferAndDiscount)
        val totalAmountLayout: LinearLayout? = sheetView?.findViewById(R.id.lvTotalamtView)
        val totalAmountTextView: TextView? = sheetView?.findViewById(R.id.tvTotalAmtValue)
        val offerDiscountLayout: LinearLayout? = sheetView?.findViewById(R.id.lvOfferDiscountView)
        val removeOfferTextView: TextView? = sheetView?.findViewById(R.id.tvremoveOffer)
        subtotalView?.apply {
            val baseAmount = String.format(
                "%.2f",
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull(),
            )
            text = getString(R.string.amount_with_rupee_symbol, baseAmount)
        }
        val convenienceFee = this@CheckoutActivity.viewModel?.convenienceFee
        if (convenienceFee != "0.0" && convenienceFee != null) {
            convenienceFeeView?.let {
                it.text =
                    getString(
                        R.string.amount_with_rupee_symbol,
                        String.format("%.2f", convenienceFee.toDouble())
                    )
            }
        } else {
            convenienceLayout?.visibility = View.GONE
        }
        val gstAmount = this@CheckoutActivity.viewModel?.gstAmount
        // GST shows its amount and percentage together. gstAmount "18.0" with gstPercentage 18
        // becomes 18.00(18%) inside the rupee string.
        if (gstAmount != "0.0" && gstAmount != null) {
            gstView?.let {
                it.text =
                    getString(
                        R.string.amount_with_rupee_symbol,
                        String.format(
                            "%.2f",
                            viewModel?.gstAmount?.toDouble()
                        ) + "(${this@CheckoutActivity.viewModel?.gstPercentage}%)"
                    )
            }
        } else {
            gstLayout?.visibility = View.GONE
        }
        // With an offer applied, a cashback offer labels the row CASHBACK and keeps the original
        // amount as total. Any other offer type shows the offer's discounted amount instead.
        // Without an offer, the discount and total rows are hidden.
        if (InternalConfig.offerInfo != null) {
            val offerType = InternalConfig.offerInfo?.offerType
            val isCashback = offerType?.equals("CASHBACK".uppercase(), ignoreCase = true) == true
            if (isCashback) {
                offerAndDiscountTextView?.text = "CASHBACK"
                totalAmountTextView?.let { totalAmount ->
                    totalAmount.text = getString(
                        R.string.amount_with_rupee_symbol,
                        String.format(
                            "%.2f",
                            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                        )
                    )
                }
            } else {
                totalAmountTextView?.let { totalAmount ->
                    val discountedAmount =
                        InternalConfig.offerInfo?.discountDetailsofOffers?.discountedAmount
                    totalAmount.text = getString(
                        R.string.amount_with_rupee_symbol,
                        String.format("%.2f", discountedAmount)
                    )
                }
            }
            offerDiscountValueView?.let { offerDiscountAmount ->
                var discount = 0.0
                // Also copies the applied offer into PaymentUtils so its later checks see the same
                // offer. A missing discount shows as 0.00.
                PaymentUtils.offerInfo = InternalConfig.offerInfo
                if (InternalConfig.offerInfo != null) {
                    if (PaymentUtils.offerInfo?.discountDetailsofOffers?.discount != null) {
                        discount = PaymentUtils.offerInfo?.discountDetailsofOffers?.discount!!
                    }
                }
                offerDiscountAmount.text = getString(
                    R.string.amount_with_rupee_symbol, String.format("%.2f", discount)
                )
            }
        } else {
            offerDiscountLayout?.visibility = View.GONE
            totalAmountLayout?.visibility = View.GONE
        }
        // Standing-instruction details appear only when SI params exist. The billing amount goes
        // into the rupee string and both dates go through formatDate.
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        if (siParams != null) {
            sheetView?.findViewById<LinearLayout?>(R.id.llSiOrderDetails)?.visibility = View.VISIBLE

            val amountValue = sheetView?.findViewById<TextView?>(R.id.tv_amount_value)
            val startDateValue = sheetView?.findViewById<TextView?>(R.id.tv_start_date_value)
            val endDateValue = sheetView?.findViewById<TextView?>(R.id.tv_end_date_value)

            amountValue?.text = getString(
                R.string.amount_with_rupee_symbol,
                siParams.billingAmount
            )

            startDateValue?.let {
                it.text = formatDate(siParams.paymentStartDate)
            }

            endDateValue?.let {
                it.text = formatDate(siParams.paymentEndDate)
            }
        }
        // The cart list is shown only when cart rows exist, each bound by OrderDetailsAdapter in a
        // vertical list.
        val cartList =
            sheetView?.findViewById<RelativeLayout?>(R.id.rlList)
        if (cartDetails != null && cartDetails!!.isNotEmpty()) {
            cartList?.visibility = View.VISIBLE
            sheetView?.findViewById<RecyclerView?>(R.id.rcvCardDetails)?.apply {
                layoutManager = LinearLayoutManager(this@CheckoutActivity)
                adapter = OrderDetailsAdapter(cartDetails!!)
            }
        } else {
            cartList?.visibility = View.GONE
        }
        sheetView?.findViewById<ImageView?>(R.id.ivCloseIcon)?.let { closeIcon ->
            closeIcon.setOnClickListener {
                closeCheckout()
            }
        }
        // Removing the offer hides the discount and total rows, clears the global offer and resets
        // the selected position to -1. It then tells the view model no offer is selected.
        removeOfferTextView?.let { _ ->
            removeOfferTextView.setOnClickListener {
                offerDiscountLayout?.visibility = View.GONE
                totalAmountLayout?.visibility = View.GONE
                viewModel?.let { vm ->
                    InternalConfig.offerInfo = null
                    vm.selectedOfferPosition = -1
                    vm.updateOfferSelection(false)
                }
            }
        }
    }

    /**
     * The close icon and the payment icon both close the sheet, and a tap on the toolbar takes
     * focus. The global offer list is passed under offersList to a NetBankingFragment placed in
     * the sheet's offersContainer through the sheet's child fragment manager, so it is managed
     * with the sheet.
     */
    private fun bindOfferViews(sheetView: View?) {
        sheetView?.findViewById<ImageView?>(R.id.ivCloseIcon)
            ?.setOnClickListener { closeCheckout() }

        sheetView?.findViewById<ImageView?>(R.id.ivCloseIcon)
            ?.setOnClickListener { closeCheckout() }

        sheetView?.findViewById<ImageView?>(R.id.ivPaymentOptionIcon)
            ?.setOnClickListener { closeCheckout() }

        val offerToolbar = sheetView?.findViewById<RelativeLayout?>(R.id.rlOfferToolbar)
        offerToolbar?.setOnClickListener { offerToolbar.requestFocus() }

        bottomSheetFragment?.childFragmentManager?.beginTransaction()?.let { transaction ->
            val offersList = InternalConfig.payuOfferArrayList!!
            val offersFragment = NetBankingFragment()
            offersFragment.arguments = Bundle().apply {
                putParcelableArrayList("offersList", offersList)
            }
            transaction.replace(R.id.offersContainer, offersFragment, "BankFragment")?.commit()
        }
    }

    /**
     * Binds the sheet for a generic option such as UPI or wallet. The icon loads through a
     * callback, the pay-by button is themed and labelled with the bank name, and its click goes to
     * startPaymentOption.
     */
    private fun showUpiOptionView(selectedOption: PaymentOption, sheetView: View?) {
        val param = ImageParam(
            selectedOption,
            false,
            R.drawable.payu_credit_debit_cards
        )
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(param) { image ->
            sheetView?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.apply {
                // A null image leaves the layout's default icon in place.
                if (image != null) {
                    setImageBitmap(image)
                }
            }
        }
        val payByButton = sheetView?.findViewById<Button?>(R.id.btnPayBy)
        SnackbarHelper.applyBackgroundColor(
            this, payByButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyButtonTextColor(payByButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        payByButton?.text = getString(R.string.payu_pay_by, selectedOption.bankName)
        payByButton?.setOnClickListener {
            startPaymentOption(selectedOption, it)
        }
    }

    /**
     * Wires the offer-validation sheet. Pay-by starts the payment, use-another-offer reopens the
     * offers list, and the close icon just closes.
     */
    private fun showOffersOptionView(sheetView: View?) {
        sheetView?.findViewById<Button?>(R.id.btnPayBy)?.apply {
            setOnClickListener {
                onPayByClicked(it)
            }
        }
        sheetView?.findViewById<TextView?>(R.id.tvUseAnotherOffer)?.apply {
            setOnClickListener {
                onUseAnotherOfferClicked(it)
            }
        }
        sheetView?.findViewById<ImageView?>(R.id.ivCloseIcon)?.apply {
            setOnClickListener {
                onOfferCancelClicked(it)
            }
        }
    }

    /**
     * Binds the saved-card sheet. The pay button starts disabled and is enabled by the cvvComplete
     * stream once the CVV reaches its maximum length, or at once for SMAE cards. For
     * standing-instruction payments the BIN is looked up again, with the view model as callback.
     */
    private fun bindSavedCardView(selectedOption: SavedCardOption, sheetView: View?) {
        viewModel?.let { vm ->
            val binNumber = selectedOption.cardBinInfo?.binNumber
            if (binNumber != null && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null) {
                SdkUiInitializer.apiLayer?.getCardBinInfo(binNumber, vm)
            }
        }
        cardErrorText = sheetView?.findViewById(R.id.tv_card_error)
        consentText = sheetView?.findViewById(R.id.tv_consent_text)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE

        sheetView?.findViewById<TextView?>(R.id.tvBankName)?.apply {
            text = viewModel?.currentOption?.bankName
        }

        sheetView?.findViewById<TextView?>(R.id.tvPaymentOption)?.apply {
            text = selectedOption.cardBinInfo?.cardType?.typeName
        }

        sheetView?.findViewById<TextView?>(R.id.tvPaymentOptionDetail)?.apply {
            var maskedCardNumber: String? = selectedOption.cardNumber
            val cardScheme = selectedOption.cardBinInfo?.cardScheme

            // AMEX numbers are split 4-6-5, so 378282246310005 shows as 3782 822463 10005. Other
            // schemes get a space after every fourth character except at the end, so 16 characters
            // become four groups of four. With no scheme the number is shown unchanged.
            if (cardScheme != null) {
                maskedCardNumber = when (cardScheme) {
                    CardScheme.AMEX -> {
                        "${maskedCardNumber?.substring(0, 4)} ${maskedCardNumber?.substring(4, 10)} ${maskedCardNumber?.substring(10)}"
                    }

                    else -> {
                        maskedCardNumber?.replace("....(?!$)".toRegex(), "$0 ")
                    }
                }
            }

            text = maskedCardNumber
        }

        val paramSaved = ImageParam(
            selectedOption,
            true,
            R.drawable.payu_credit_debit_cards
        )
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(paramSaved) { image ->
            sheetView?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.apply {
                if (image != null) setImageBitmap(image)
            }
        }

        payButton = sheetView?.findViewById(R.id.btnPay)
        SnackbarHelper.applyBackgroundColor(this@CheckoutActivity, payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        savedCardBottomSheetLayout = sheetView?.findViewById(R.id.rlSavedCardBottomSheet)

        // Stays disabled until the CVV watcher reports a complete value.
        SnackbarHelper.disableButton(payButton)

        cvvEditText = sheetView?.findViewById<EditText?>(R.id.etCvv)?.apply {
            requestFocus()
        }

        offerTextLayout = sheetView?.findViewById(R.id.llOfferText)
        offerDescriptionText = sheetView?.findViewById(R.id.tvOfferText)

        viewModel?.let { vm ->
            val issuingBank = selectedOption.cardBinInfo?.issuingBank
            // Offer text is shown only when an offer exists and applies to this card's issuing
            // bank and scheme.
            if (PaymentUtils.hasOfferInfo() && issuingBank != null &&
                PaymentUtils.isOfferApplicable(issuingBank, selectedOption.cardBinInfo?.cardScheme.toString())
            ) {
                vm.showOfferText.value = true
            }
        }

        // The keyboard is raised 500 ms after the CVV field requests focus.
        Handler().postDelayed({ showKeyboard() }, 500)

        // The CVV is 4 digits for AMEX and 3 for other schemes. SMAE cards take no CVV and are
        // marked complete straight away.
        viewModel?.let { vm ->
            if (selectedOption.cardBinInfo?.cardScheme != CardScheme.SMAE) {
                vm.cvvMaxLength.value = when (selectedOption.cardBinInfo?.cardScheme) {
                    CardScheme.AMEX -> 4
                    else -> 3
                }
            } else {
                vm.cvvComplete.value = true
            }
        }

        payButton?.setOnClickListener {
            onPayClicked(selectedOption, it)
        }

        cvvHintIcon = sheetView?.findViewById(R.id.ivToolTipCvv)

        cvvHintIcon?.setOnClickListener {
            onCvvHintClicked(selectedOption, it)
        }

        // The overlay sits behind the CVV tooltip. Its taps reach onClick, which hides it and the
        // tooltip.
        transparentView = sheetView?.findViewById(R.id.transparentView)
        transparentView?.setOnClickListener (this)
        // Clearing the restored card means it is bound only once after recreation.
        savedCardOption = null
        // Focus changes on the CVV field go to onFocusChange, which highlights it.
        cvvEditText?.onFocusChangeListener = this
    }

    /**
     * Binds a food-card sheet much like the saved-card one, but with a fixed FOOD CARD label, the
     * card balance, and no CVV handling. The pay button is not disabled first, and its tap goes to
     * onSodexoPayClicked.
     */
    private fun bindSodexoCardView(selectedOption: SodexoCardOption, sheetView: View?) {
        sheetView?.findViewById<TextView?>(R.id.tvBankName)?.apply {
            text = viewModel?.currentOption?.bankName
        }

        sheetView?.findViewById<TextView?>(R.id.tvPaymentOption)?.apply {
            text = "FOOD CARD"
        }

        sheetView?.findViewById<TextView?>(R.id.tvPaymentOptionDetail)?.apply {
            var maskedCardNumber = selectedOption.cardNumber
            val cardScheme = selectedOption.cardBinInfo?.cardScheme

            if (cardScheme != null) {
                maskedCardNumber = when (cardScheme) {
                    CardScheme.AMEX -> {
                        "${maskedCardNumber?.substring(0, 4)} ${maskedCardNumber?.substring(4, 10)} ${maskedCardNumber?.substring(10)}"
                    }

                    else -> {
                        maskedCardNumber?.replace("....(?!$)".toRegex(), "$0 ")
                    }
                }
            }

            text = maskedCardNumber
        }

        sheetView?.findViewById<TextView?>(R.id.tvAmount)?.apply {
            text = selectedOption.balance
        }

        val paramSodexo = ImageParam(
            selectedOption,
            true,
            R.drawable.payu_credit_debit_cards
        )
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(paramSodexo) { image ->
            sheetView?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.apply {
                if (image != null) setImageBitmap(image)
            }
        }
        payButton = sheetView?.findViewById(R.id.btnPay)
        SnackbarHelper.applyBackgroundColor(this@CheckoutActivity, payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        savedCardBottomSheetLayout = sheetView?.findViewById(R.id.rlSavedCardBottomSheet)

        payButton?.setOnClickListener {
            onSodexoPayClicked(selectedOption, it)
        }

        transparentView = sheetView?.findViewById(R.id.transparentView)
        transparentView?.setOnClickListener (this)
        savedCardOption = null
    }

    /**
     * Pays with a saved card. While online it copies the CVV, hides the keyboard, requests offer
     * validation when the card type maps to a payment type, tracks the tap, and then starts the
     * payment directly or through the international lookup.
     */
    private fun onPayClicked(selectedOption: SavedCardOption, view: View) {
        if (SnackbarHelper.isNetworkAvailable(applicationContext)) {
            // With an empty CVV the tap does nothing: no validation, tracking or payment. SMAE
            // cards need no CVV and proceed without one.
            if (!cvvEditText?.text.isNullOrEmpty() || selectedOption.cardBinInfo?.cardScheme == CardScheme.SMAE) {
                selectedOption.cvv = cvvEditText?.text.toString()
                SnackbarHelper.hideKeyboard(this, view)
                // Maps the card type name for offer validation. CC, DC and NB become CREDITCARD,
                // DEBITCARD and NETBANKING, while UPI, WALLET, EMI and BNPL pass through. Any
                // other type skips validation.
                val cardTypeName = selectedOption.cardBinInfo?.cardType?.name
                val paymentType = when (cardTypeName) {
                    "CC" -> "CREDITCARD"
                    "DC" -> "DEBITCARD"
                    "NB" -> "NETBANKING"
                    "UPI", "Wallet".uppercase(), "EMI", "BNPL" -> cardTypeName
                    else -> null
                }
                if (paymentType != null) {
                    SdkUiInitializer.apiLayer?.validateOfferDetails(
                        paymentType, null, null, selectedOption.cardToken, this
                    )
                }
                CtaTracker.trackPayment(applicationContext, selectedOption, null, "Save Card")
                // Non-domestic cards close the sheet, show progress and go through the lookup API
                // with SavedCardLookupListener. Domestic cards start payment directly. When the
                // card has no BIN info, neither happens.
                viewModel?.let { vm ->
                    selectedOption.cardBinInfo?.let { cardBinInfo ->
                        if (!cardBinInfo.isDomestic) {
                            vm.isInternationalCard = true
                            vm.hideKeyboard.value = true
                            vm.dismissBottomSheet.value = true
                            vm.progressVisible.value = true
                            SdkUiInitializer.apiLayer?.callLookupApi(
                                selectedOption,
                                SavedCardLookupListener(vm, selectedOption)
                            )
                        } else {
                            vm.startPayment(selectedOption)
                        }
                    }
                }
            }
        } else {
            // When offline, it closes the sheet, replaces any registered connectivity receiver
            // with a new one on the application context, and shows the no-internet snackbar.
            // onDestroy unregisters the receiver.
            closeCheckout()
            val context: Context? = applicationContext
            ConnectivityReceiverHolder.receiver?.let { context?.unregisterReceiver(it) }
            val receiver = ConnectivityReceiverHolder.ConnectivityReceiver()
            ConnectivityReceiverHolder.receiver = receiver
            context?.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            SnackbarHelper.showSnackbar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    /**
     * LiveData delivers setValue to active observers synchronously, so onPaymentOptionEvent starts
     * the payment before closeCheckout cancels and dismisses.
     */
    private fun onPayByClicked(view: View) {
        viewModel?.proceedWithPayment?.value = Event(true)
        closeCheckout()
    }

    /**
     * Closes the validation sheet, then reopens the offers list through the view model.
     */
    private fun onUseAnotherOfferClicked(view: View) {
        closeCheckout()
        viewModel?.openOffers()
    }

    private fun onOfferCancelClicked(view: View) {
        closeCheckout()
    }

    /**
     * While online, tracks and starts the food-card payment without a CVV step. The offline path
     * matches the one in onPayClicked.
     */
    private fun onSodexoPayClicked(selectedOption: SodexoCardOption, view: View) {
        if (SnackbarHelper.isNetworkAvailable(applicationContext)) {
            CtaTracker.trackPayment(applicationContext, selectedOption)
            viewModel?.startPayment(selectedOption)
        } else {
            closeCheckout()
            val context: Context? = applicationContext
            ConnectivityReceiverHolder.receiver?.let { context?.unregisterReceiver(it) }
            val receiver = ConnectivityReceiverHolder.ConnectivityReceiver()
            ConnectivityReceiverHolder.receiver = receiver
            context?.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            SnackbarHelper.showSnackbar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    /**
     * Wires the validation buttons only on true, into the stored sheet view.
     */
    private fun showOfferView(show: Boolean) {
        if (!show) return
        showOffersOptionView(currentSheetView)
    }

    /**
     * Binds the amount breakdown only on true, into the stored sheet view.
     */
    private fun showOrderDetailsView(showOrderDetailsSheet: Boolean) {
        if (!showOrderDetailsSheet) return
        bindAmountDetails(currentSheetView)
    }

    private fun showOfferDetails(showOfferDetails: Boolean) {
        if (!showOfferDetails) return
        bindOfferViews(currentSheetView)
    }

    /**
     * Binds a saved card only when one is given; null emissions are ignored.
     */
    private fun showSavedCardOption(selectedOption: SavedCardOption?) {
        selectedOption?.let { option -> bindSavedCardView(option, currentSheetView) }
    }

    private fun showSodexoCardOption(selectedOption: SodexoCardOption?) {
        selectedOption?.let { option ->
            this.bindSodexoCardView(
                option,
                currentSheetView
            )
        }
    }

    /**
     * tooltipVisible shows the overlay first, then cvvHint opens the tooltip. AMEX cards get the
     * CSC text and image, all other schemes the CVV ones.
     */
    private fun onCvvHintClicked(selectedOption: SavedCardOption, view: View) {
        viewModel?.let { vm ->
            val cardScheme = selectedOption.cardBinInfo?.cardScheme
            vm.tooltipVisible.value = true
            vm.cvvHint.value = when (cardScheme) {
                CardScheme.AMEX -> ToolTipModel(
                    vm.applicationContext.getString(R.string.payu_what_is_csc),
                    vm.applicationContext.getString(R.string.payu_the_card_security_code),
                    R.drawable.payu_tt_amex_cvv
                )

                else -> ToolTipModel(
                    vm.applicationContext.getString(R.string.payu_what_is_cvv),
                    vm.applicationContext.getString(R.string.payu_the_card_verification_value),
                    R.drawable.payu_tt_cvv
                )
            }
        }
    }

    /**
     * Creates a new sheet, passes the layout id as its argument, and shows it under the tag that
     * onSaveInstanceState looks for. The content is chosen later, when the sheet calls
     * onSheetReady.
     */
    private fun showBottomSheetLayout(layoutId: Int) {
        bottomSheetVisible = true
        val bottomSheetFragment = BottomSheetLayoutFragment().apply {
            arguments = Bundle().apply {
                putInt("layoutId", layoutId)
            }
        }
        // Keep a reference to the shown sheet
        this.bottomSheetFragment = bottomSheetFragment
        bottomSheetFragment.show(supportFragmentManager, "bottomSheetFragment")
    }

    /**
     * Forces the soft keyboard open so the CVV can be typed straight away.
     */
    private fun showKeyboard() {
        val imm =
            this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Enables pay only when the CVV is complete and a card error view has been bound and is GONE.
     * An ineligible card therefore stays disabled. When disabled, the button is also dimmed to
     * 50%.
     */
    private fun setPayButtonEnabled(enable : Boolean) {
        val shouldEnable =
            enable && cardErrorText != null && cardErrorText?.visibility == View.GONE
        payButton?.alpha = if (shouldEnable) 1.0f else 0.5f
        payButton?.isEnabled = shouldEnable
    }

    /**
     * For back-stacked fragments the tag becomes the back-stack entry name, which
     * handleBackNavigation reads. For all others it is used as the fragment tag.
     */
    private fun showFragment(fragmentInfo: FragmentInfo) {
        val transaction = supportFragmentManager.beginTransaction()
        if (fragmentInfo.addToBackStack) {
            transaction.replace(R.id.fragment_container, fragmentInfo.fragment!!)
                .addToBackStack(fragmentInfo.tag).commit()
        } else {
            transaction.replace(R.id.fragment_container, fragmentInfo.fragment!!, fragmentInfo.tag).commit()
        }
    }

    /**
     * Replaces the CVV input filters with a length cap and attaches a watcher. Every edit
     * dismisses the tooltip, and cvvComplete is true only at exactly maxLength. With a cap of 3,
     * "12" is incomplete and "123" is complete.
     */
    private fun setCvvMaxLength(maxLength: Int) {
        cvvEditText?.apply {
            filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(maxLength)
            )
        }
        cvvEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                viewModel?.apply {
                    val cvv = s.toString()
                    dismissTooltip.value = true
                    if (cvv.length == maxLength) {
                        cvvComplete.value = true
                    }
                    else {
                        cvvComplete.value = false
                    }
                }
            }
        })
    }

    private fun setAmountText(amount: String?) {
        amountText?.text = amount
    }

    /**
     * Anchors the tooltip at the CVV hint icon inside the saved-card sheet layout. Null hints are
     * ignored.
     */
    private fun showCvvToolTip(toolTip: ToolTipModel?) {
        if (toolTip != null) {
            SnackbarHelper.showTooltipWithCustomView(
                this@CheckoutActivity,
                cvvHintIcon!!,
                savedCardBottomSheetLayout, toolTip
            )
        }
    }

    /**
     * Showing adds a ViewSizeSyncListener, given the sheet and the overlay, to the sheet layout.
     * It keeps whatever listenerRef holds afterwards so the hide branch and onDestroy can remove
     * it. Hiding removes that listener when set and hides the overlay.
     */
    private fun toggleTransparentView(show: Boolean) {
        if (show) {
            val sheetLayout: ViewGroup? = savedCardBottomSheetLayout
            val overlay = transparentView
            val observer = sheetLayout?.viewTreeObserver
            val listenerRef = Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener?>()
            observer?.addOnGlobalLayoutListener(ViewSizeSyncListener(listenerRef, sheetLayout, overlay))
            globalLayoutListener = listenerRef.element
            transparentView?.visibility = View.VISIBLE
        } else {
            val listener = globalLayoutListener
            val sheetLayout: ViewGroup? = savedCardBottomSheetLayout
            if (listener != null) {
                sheetLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
            }
            transparentView?.visibility = View.GONE
        }
    }

    /**
     * Dismisses the active tooltip window only when asked and one exists.
     */
    private fun dismissTooltipOnRequest(dismiss: Boolean) {
        if (dismiss && TooltipBuilder.currentTooltip != null) {
            TooltipBuilder.currentTooltip?.tooltipWindow?.dismiss()
        }
    }

    private fun setOfferTextVisibility(show: Boolean) {
        offerTextLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setOfferText(text: String?) {
        offerDescriptionText?.text = text
    }

    /**
     * false hides the offer text and shows both the card error and the consent text. null or true
     * hides the error and shows consent. Because setPayButtonEnabled requires the error to be
     * GONE, a later complete-CVV emission leaves pay disabled while the error shows.
     */
    private fun updateCardEligibility(isEligible: Boolean?) {
        if (isEligible != null && !isEligible) {
            offerTextLayout?.visibility = View.GONE
            cardErrorText?.visibility = View.VISIBLE
            consentText?.visibility = View.VISIBLE
        } else {
            cardErrorText?.visibility = View.GONE
            consentText?.visibility = View.VISIBLE
        }
    }

    /**
     * Fetches ads with the ads view model as callback, whose adsImage stream feeds showAdsBanner.
     */
    private fun fetchAdsInformation() {
        adsViewModel?.let {
            SdkUiInitializer.apiLayer?.fetchAdsInformation(it)
        }
    }

    /**
     * Applies the fetched config. When config has loaded, the back arrow is tinted and the header
     * views are revealed. The checkout layout and app bar then get the primary background, the
     * collapsing scrim is tinted, the status bar takes the dark color, and the merchant logo is
     * requested. When a base text color is set, it is applied to the header texts and icons.
     */
    private fun applyThemeColors(isConfigLoaded: Boolean?) {
        if (isConfigLoaded != null && isConfigLoaded) {
            val backIcon = resources.getDrawable(R.drawable.payu_left_arrow)
            val textColor = SdkUiInitializer.apiLayer?.config?.baseTextColor
            if (!textColor.isNullOrEmpty() && HexColorValidator.isValid(textColor)) {
                backIcon.colorFilter = PorterDuffColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_IN)
            } else {
                backIcon.colorFilter = PorterDuffColorFilter(
                    resources.getColor(R.color.one_payu_baseTextColor),
                    PorterDuff.Mode.SRC_IN
                )
            }
            supportActionBar?.setHomeAsUpIndicator(backIcon)
            // The header views become visible only once config has loaded.
            amountText!!.visibility = View.VISIBLE
            payTextView!!.visibility = View.VISIBLE
            merchantLogo!!.visibility = View.VISIBLE
            orderDetailsLayout!!.visibility = View.VISIBLE
        }
        // The checkout layout is shown on every call. The background helpers receive the config
        // primary color with the resource color as fallback.
        checkoutLayout?.visibility = View.VISIBLE
        SnackbarHelper.applyBackgroundColor(
            this, checkoutLayout,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyBackgroundColor(
            this, appBarRelativeLayout,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
        val toolbarLayout = collapsingToolbar
        if (!primaryColor.isNullOrEmpty() && HexColorValidator.isValid(primaryColor) &&
            toolbarLayout != null && toolbarLayout.contentScrim != null
        ) {
            // mutate gives the wrapped scrim its own state, so the tint does not spread to other
            // users of the same drawable.
            val scrim = DrawableCompat.wrap(toolbarLayout.contentScrim!!)
            scrim.mutate()
            DrawableCompat.setTint(scrim, Color.parseColor(primaryColor))
        }
        // The configured dark color is used only when set and valid hex; otherwise the default
        // dark primary is used.
        if (!SdkUiInitializer.apiLayer?.config?.primaryColorDark.isNullOrEmpty()) {
            if (HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.primaryColorDark)) {
                updateStatusBarColor(Color.parseColor(SdkUiInitializer.apiLayer?.config?.primaryColorDark))
            } else {
                updateStatusBarColor(resources.getColor(R.color.one_payu_colorPrimaryDark))
            }
        } else {
            updateStatusBarColor(resources.getColor(R.color.one_payu_colorPrimaryDark))
        }
        // The logo is fetched by URL only when one is configured, with the view model as callback.
        if (!SdkUiInitializer.apiLayer!!.config.merchantLogoUrl.isNullOrEmpty()) {
            val logoUrl = SdkUiInitializer.apiLayer!!.config.merchantLogoUrl
            val vm = viewModel
            if (logoUrl != null && vm != null) {
                SdkUiInitializer.apiLayer?.getBitmapImageFormURL(logoUrl, vm)
            }
        }
        if (!SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()) {
            SnackbarHelper.applyTextColor(
                this, amountText,
                SdkUiInitializer.apiLayer?.config?.baseTextColor, R.color.one_payu_baseTextColor
            )
            SnackbarHelper.applyTextColor(
                this, offerTextView,
                SdkUiInitializer.apiLayer?.config?.baseTextColor, R.color.one_payu_baseTextColor
            )
            SnackbarHelper.applyTextColor(
                this, orderDetailsText,
                SdkUiInitializer.apiLayer?.config?.baseTextColor, R.color.one_payu_baseTextColor
            )
            SnackbarHelper.applyImageTint(
                this, offerDetailsIcon!!,
                SdkUiInitializer.apiLayer?.config?.baseTextColor, R.color.one_payu_baseTextColor
            )
            SnackbarHelper.applyImageTint(
                this, orderDetailsIcon!!,
                SdkUiInitializer.apiLayer?.config?.baseTextColor, R.color.one_payu_baseTextColor
            )
        }
    }


    private fun setToolbarTitle(title: String?) {
        collapsingToolbar?.title = title
        toolbarTitle = title
    }

    /**
     * Shows the ad as a bitmap or a drawable, depending on its type, then records an impression
     * when the ad info carries a request id.
     */
    private fun showAdsBanner(image: ImageDetails?) {
        if (image == null) return
        adsBannerImage?.let {
            if (image.type == DrawableType.Bitmap) {
                it.setImageBitmap(image.image as Bitmap)
            } else if (image.type == DrawableType.PictureDrawable) {
                // Picture-backed drawables are given a software layer, because picture playback is
                // not supported on hardware-accelerated canvases on every API level.
                it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                it.setImageDrawable(image.image as Drawable)
            }
        }
        val requestId = adsViewModel?.adsInformation?.value?.requestId
        if (requestId != null && adsViewModel != null) {
            SdkUiInitializer.apiLayer?.saveAdsImpression(requestId)
        }
    }

    /**
     * Sends the ad request id, the emitted id and the ad source together. It is skipped when no ad
     * info with both values has arrived.
     */
    private fun updateAdsPayUId(payUId: String) {
        val adsInformation = adsViewModel?.adsInformation?.value
        val requestId = adsInformation?.requestId
        val source = adsInformation?.source
        if (requestId != null && source != null && adsViewModel != null) {
            SdkUiInitializer.apiLayer?.updateAdsPayUId(
                AdsPayuIdDetailsModel(
                    requestId,
                    payUId,
                    source
                )
            )
        }
    }

    /**
     * Starts the payment with selectedPaymentOption whenever the event fires; nothing happens when
     * no option is selected.
     */
    private fun onPaymentOptionEvent(event: Event<Boolean>) {
        val option = selectedPaymentOption
        val model = viewModel
        if (option != null && model != null) {
            model.startPayment(option)
        }
    }

    /**
     * Same bitmap-or-picture handling as the ad banner, applied to the merchant logo view.
     */
    private fun setMerchantLogo(image: ImageDetails) {
        findViewById<ImageView>(R.id.img_merchant_logo)?.let {
            if (image.type == DrawableType.Bitmap) {
                it.setImageBitmap(image.image as Bitmap)
            } else if (image.type == DrawableType.PictureDrawable) {
                it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                it.setImageDrawable(image.image as Drawable)
            }
        }
    }

    /**
     * Builds the non-cancelable please-wait dialog once and then reuses it. show is called before
     * looking up the progress bar, because the dialog's views exist only after show creates it. A
     * valid accent color tints the spinner.
     */
    private fun toggleProgressDialog(show: Boolean) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = android.app.ProgressDialog(this)
                progressDialog!!.setMessage(getString(R.string.payu_please_wait))
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
                progressDialog!!.let { dialog ->
                    val primaryColorAccent = SdkUiInitializer.apiLayer?.config?.primaryColorAccent
                    if (!primaryColorAccent.isNullOrEmpty() && HexColorValidator.isValid(primaryColorAccent)) {
                        (dialog.findViewById<View>(android.R.id.progress) as ProgressBar)
                            .indeterminateDrawable.setColorFilter(
                                Color.parseColor(
                                    primaryColorAccent
                                ), PorterDuff.Mode.SRC_IN
                            )
                    }
                }
            } else {
                progressDialog!!.show()
            }
        } else {
            dismissProgressDialog()
        }
    }

    /**
     * Dismisses and drops the dialog only while it is showing; a created but hidden dialog is
     * kept.
     */
    fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * Forwards the error to the checkout listener, then closes the screen.
     */
    private fun handleErrorResponse(response: ErrorResponse) {
        SdkUiInitializer.checkoutProListener?.onError(response)
        finish()
    }

    /**
     * On completion, clears the progress dialog before finishing so it does not outlive the
     * activity.
     */
    private fun onFlowComplete(flowComplete: Boolean){
        if(flowComplete) {
            dismissProgressDialog()
            finish()
        }
    }

    /**
     * Ignores the flag and re-reads the global offer list. The offer text and icon appear only
     * when the list has entries, and the stored list also drives updateToolbarOnScroll.
     */
    private fun updateOfferAvailability(offersFetched: Boolean?) {
        payuOffers = InternalConfig.payuOfferArrayList
        if (!payuOffers.isNullOrEmpty()) {
            offerTextView?.visibility = View.VISIBLE
            offerDetailsIcon?.visibility = View.VISIBLE
        } else {
            offerTextView?.visibility = View.GONE
            offerDetailsIcon?.visibility = View.GONE
        }
    }

    /**
     * Null names are ignored, so analytics keep the previous page.
     */
    private fun setCurrentPageName(pageName: String?) {
        if (pageName != null) {
            currentPageName = pageName
        }
    }

    /**
     * Updates bottom bar visibility
     */
    private fun setBottomBarVisibility(hide: Boolean) {
        bottomBar?.visibility = if (hide) View.GONE else View.VISIBLE
    }

    /**
     * The back arrow is hidden by turning off home-as-up.
     */
    private fun setBackButtonVisibility(hide: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(!hide)
    }

    /**
     * Toggles appbar expanded state
     */
    private fun setAppBarExpanded(expanded: Boolean) {
        appBarLayout?.setExpanded(expanded)
    }

    /**
     * Skipped while finishing or destroyed. Otherwise it uses the focused view's window token, or
     * that of a new unattached view when nothing has focus.
     */
    private fun hideKeyboardOnRequest(hide: Boolean){
        if (hide) {
            if (isFinishing || isDestroyed) return
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view: View = currentFocus ?: View(this)
            imm.hideSoftInputFromWindow(
                view.windowToken,
                0
            )
        }
    }

    /**
     * Pops the top fragment asynchronously, only on true.
     */
    private fun popBackStackOnRequest(backstack: Boolean) {
        if (backstack) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Closes the sheet only on true, cancelling the pending payment first.
     */
    private fun onCloseRequested(attr: Boolean) {
        if(attr){
            closeCheckout()
        }
    }

    /**
     * Remembers the option for save, restore and later payment, then binds the pay-by sheet.
     */
    private fun showPaymentOption(option: PaymentOption?) {
        option?.let {
            selectedPaymentOption = it
            showUpiOptionView(it, currentSheetView)
        }
    }

    private fun showMessageDialog(messageModel: MessageIconModel?) {
        if (messageModel != null) {
            SnackbarHelper.showSnackbar(messageModel.message, messageModel.icon, this)
        }
    }

    /**
     * Starts a generic option's payment with its own 1000 ms debounce on elapsed realtime. With an
     * offer active, it validates the offer when the gateway code maps to a payment group;
     * otherwise it dismisses the sheet and tells the view model to show the offer sheet. Without
     * an offer it tracks and pays directly. The offline path matches onPayClicked's.
     */
    private fun startPaymentOption(paymentOption: PaymentOption, view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
        lastClickTime = SystemClock.elapsedRealtime()
        if (SnackbarHelper.isNetworkAvailable(applicationContext)) {
            // Reads the gateway code and the bank code from the option's extra params. The gateway
            // code picks the payment group for validation, and the bank code is passed along with
            // it.
            val code = PaymentUtils.getMapValue(
                "pg",
                paymentOption.otherParams as HashMap<String, Any?>
            ) as String?
            val bankCode = PaymentUtils.getMapValue(
                "bankCode",
                paymentOption.otherParams as HashMap<String, Any?>
            ) as String?
            val paymentGroup = PaymentUtils.toPaymentGroup(code)
            if (PaymentUtils.hasOfferInfo()) {

                if (paymentGroup != null) {
                    SdkUiInitializer.apiLayer?.validateOfferDetails(
                        paymentGroup, null,
                        bankCode, null, this
                    )
                } else {
                    bottomSheetFragment?.dismiss()
                    viewModel?.showOfferBottomSheet(false)
                }
            } else {
                CtaTracker.trackPayment(applicationContext, paymentOption)
                viewModel?.startPayment(paymentOption)
            }
        } else {
            closeCheckout()
            val context: Context? = applicationContext
            ConnectivityReceiverHolder.receiver?.let { context?.unregisterReceiver(it) }
            val receiver = ConnectivityReceiverHolder.ConnectivityReceiver()
            ConnectivityReceiverHolder.receiver = receiver
            context?.registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            SnackbarHelper.showSnackbar(
                this.resources.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    /**
     * A null response or a valid offer starts payment with selectedPaymentOption; an invalid offer
     * does nothing here.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if (validateOfferInfo == null || validateOfferInfo.isValid == true) {
            selectedPaymentOption?.let { CtaTracker.trackPayment(applicationContext, it) }
            selectedPaymentOption?.let { viewModel?.startPayment(it) }
        }
    }

    /**
     * Reformats yyyy-MM-dd text as dd/MM/yyyy in the default locale. When parsing fails, the input
     * is returned unchanged.
     */
    private fun formatDate(dateString: String?): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

            val date = inputFormat.parse(dateString)
            outputFormat.format(date!!)
        } catch (e: ParseException) {
            dateString!!
        }
    }
}
