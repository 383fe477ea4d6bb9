package com.payu.ui.view.activities

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.TextColorSelector
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import java.util.ArrayList
import java.util.HashMap

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener  {

    var viewModel: CheckoutViewModel? = null
    var headerIcon: ImageView? = null
    var titleText: TextView? = null
    var headerText2: TextView? = null
    var closeIcon2: ImageView? = null
    var cardToken: String? = null
    var checkoutLayout: ConstraintLayout? = null
    var logoCard: CardView? = null

    var containerLayout: LinearLayout? = null
    var orderDetailsList: ArrayList<OrderDetails>? = null
    var cardBrandIcon: ImageView? = null
    var headerText: TextView? = null
    var offerLayout: ConstraintLayout? = null
    var amountText2: TextView? = null
    var closeIcon3: ImageView? = null
    var appBarLayout: AppBarLayout? = null
    var  rootLayout: ConstraintLayout? = null
    var  appBarContainer: ConstraintLayout? = null


    var phoneNumber2: String? = null
    var phoneNumber: String = ""
    var isProcessing: Boolean = false
    var savedCardOption: SavedCardOption? = null
    var selectedPaymentOption: PaymentOption? = null

    var closeIcon4: ImageView? = null
    var dynamicLayout: LinearLayout? = null


    var bottomSheetVisible: Boolean = false

    /**
     * This function performs various checks and initializes necessary components
     * to display a checkout screen for processing payments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Check if the launching intent carries a response
        if(intent!= null && intent.extras!= null){

            // Retrieve the intent extras
            val returnResult: Bundle? = intent.extras
            // Extract the response data from the bundle
            val response = returnResult?.getString("response")
            // Create a map to store the response data
            val map: HashMap<String, Any> =
                hashMapOf(
                    "payuResponse" to response.toString(),
                    "merchantResponse" to "null"
                )
            // Check if the payment was cancelled
            if (response.equals("cancelled")) {
                // Notify the checkout pro listener that the payment was cancelled
                SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)

            } else {
                // Notify the checkout pro listener that the payment was successful
                SdkUiInitializer.checkoutProListener?.onPaymentSuccess(map)
            }
            // Finish this activity
            finish()
        }

        // Check if the api layer is null
        if(SdkUiInitializer.apiLayer == null)
            // If yes, finish this activity
            this.finish()
        // Call the super class's onCreate method
        super.onCreate(null)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Check if the phone number is not null
        SdkUiInitializer.apiLayer?.payUPaymentParams?.phone?.let{
            // Set the phone number
            phoneNumber = it
        }
        // Check the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the window flags
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = this.resources.getColor(R.color.one_payu_colorPrimaryDark)
        }
        // Set the theme of the activity
        setTheme(R.style.OnePayuTheme)

        // Inflate the checkout layout
        setContentView(R.layout.activity_checkout_collapsing)
        // Initialize the root layout, container layout, and checkout layout
        rootLayout = findViewById(R.id.rl_bottom_bar)
        containerLayout = findViewById(R.id.llPaymentSection)
        checkoutLayout = findViewById(R.id.rlCheckout)

        // Find the card brand icon and header text views
        cardBrandIcon=rootLayout?.findViewById(R.id.ivPayuLogo)
        headerText=rootLayout?.findViewById(R.id.tvPrivacyPolicy)
        closeIcon4=findViewById(R.id.ivOrderDetails)

        dynamicLayout=findViewById(R.id.rlfragment)

        // Find the merchant logo card and set on click listeners for the root layout and container layout
        logoCard=findViewById(R.id.cvMerchantLogo)
        rootLayout?.setOnClickListener(this)
        containerLayout?.setOnClickListener(this)

        // Initialize the offer layout, header text, and close icon views
        offerLayout = findViewById(R.id.offerLayout)
        headerText2=findViewById(R.id.tvOffer)
        closeIcon2=findViewById(R.id.ivOfferDetails)
        closeIcon4?.setOnClickListener(this)

        offerLayout?.setOnClickListener(this)
        headerText2?.setOnClickListener(this)
        closeIcon2?.setOnClickListener(this)

        appBarContainer=findViewById(R.id.rl_app_bar)
        headerText?.setOnClickListener(this)
        // Clear the merchant logo when it is not to be shown
        if(SdkUiInitializer.apiLayer?.config?.showMerchantLogo != true){
            SdkUiInitializer.apiLayer?.config?.merchantLogo = null
            SdkUiInitializer.apiLayer?.config?.merchantLogoUrl = null
        }
        // Derive the base text color from the primary color when only the primary color is set
        if(!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
            if(SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty())
                SdkUiInitializer.apiLayer?.config?.let {
                    it.baseTextColor=(TextColorSelector.getTextColorFromBackgroundColorString(SdkUiInitializer.apiLayer?.config?.primaryColor!!,this@CheckoutActivity))
                }
        }

        // Finds the TextViews for the amount and pay text.
        titleText = findViewById(R.id.tv_amount)
        amountText2 = findViewById(R.id.tv_pay_text)
        closeIcon3 = findViewById(R.id.payu_header_left_arrow)
        closeIcon3?.setOnClickListener(this)
        // Sets up auto-sizing for the TextView based on the Android API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleText?.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, TypedValue.COMPLEX_UNIT_DIP)
            amountText2?.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        } else {
            titleText?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    14,
                    32,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP)
            }
            amountText2?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    12,
                    14,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP)
            }
        }
        // Finds the ImageView for the merchant logo and the AppBarLayout.
        headerIcon = findViewById(R.id.img_merchant_logo)
        appBarLayout = findViewById(R.id.appbar)

        // Sets the visibility of the offer layout and merchant logo card view.
        offerLayout?.visibility=View.GONE

        if (SdkUiInitializer.apiLayer?.config?.showMerchantLogo == true) {
            val pMerchantLogoPayu: CardView? = findViewById(R.id.cvMerchantLogo)
            pMerchantLogoPayu?.visibility = View.VISIBLE
        }
        // Sets the alpha for the title, close icon, and header icon.
        titleText?.alpha=1.0f
        closeIcon4?.alpha=1.0f
        headerIcon?.alpha=1.0f
        // Sets the home button and left arrow icon for the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val leftArrowIcon: Drawable = resources.getDrawable(R.drawable.payu_left_arrow)
        leftArrowIcon.setColorFilter(PorterDuffColorFilter(resources.getColor(R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN))
        supportActionBar?.setHomeAsUpIndicator(leftArrowIcon)
        initialize(savedInstanceState)
        closeIcon4?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
        orderDetailsList = SdkUiInitializer.apiLayer?.config?.cartDetails
        closeIcon4?.visibility=View.VISIBLE

        if (SdkUiInitializer.apiLayer?.payUPaymentParams?.phone != null) {
            phoneNumber = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone!!
        }
        if(savedInstanceState?.getBoolean("isBottomSheetVisible") != null) {
            bottomSheetVisible = savedInstanceState.getBoolean("isBottomSheetVisible")
        }
        if ((((savedInstanceState?.getParcelable<Parcelable>("paymentOption"))) != null)) {
            isProcessing = true
            selectedPaymentOption = savedInstanceState?.getParcelable<PaymentOption>(
                "paymentOption"
            )

            if(savedInstanceState?.get("packagename") != null)
                cardToken = savedInstanceState.getString("packagename")

            if(savedInstanceState?.get("phonenumber") != null)
                phoneNumber2 = savedInstanceState.getString("phonenumber")
        }
        if((savedInstanceState?.getString("cardToken")) != null) {


            isProcessing = true
            savedCardOption = SavedCardOption()
            var pCardBinInfo = CardBinInfo()
            savedCardOption?.cardToken = savedInstanceState.getString("cardToken")!!
            if(savedInstanceState.getString("nameOnCard")!= null)
                savedCardOption?.nameOnCard = savedInstanceState.getString("nameOnCard")!!
            if(savedInstanceState.getString("cardAlias") != null)
                savedCardOption?.cardAlias = savedInstanceState.getString("cardAlias")!!
            if(savedInstanceState.getString("drawable") != null)
                savedCardOption?.drawable = savedInstanceState.getParcelable<Parcelable>("drawable")!! as Bitmap
            if(savedInstanceState.getString("cardNumber") != null)
                savedCardOption?.cardNumber = savedInstanceState.getString("cardNumber")!!
            if(savedInstanceState.getString("bankName") != null)
                savedCardOption?.bankName = savedInstanceState.getString("bankName")!!
            if((savedInstanceState.get("paymentType"))!= null)
                savedCardOption?.paymentType = savedInstanceState.getSerializable("paymentType") as PaymentType
            if((savedInstanceState.get("cardScheme"))!= null)
                pCardBinInfo.cardScheme = savedInstanceState.getSerializable("cardScheme") as CardScheme
            if(savedInstanceState.get("cardType")!= null)
                pCardBinInfo.cardType = savedInstanceState.getSerializable("cardType") as CardType

            savedCardOption?.cardBinInfo = pCardBinInfo
            viewModel?.savedCardOption = savedCardOption
        }
        observeViewModel()
    }

}
