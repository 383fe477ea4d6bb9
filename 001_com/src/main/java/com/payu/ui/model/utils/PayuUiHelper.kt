package com.payu.ui.model.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import com.google.android.material.snackbar.BaseTransientBottomBar.ANIMATION_MODE_FADE
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PayuToolbar
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.widgets.ViewToolTip

/**
 * This object holds all the common utility functions that are used throughout the SDK
 *
 */
object PayuUiHelper {
    /**
     * One snackbar at a time is tracked for the whole process; messageView and iconView always
     * belong to the current snackbar.
     */
    private var snackbar: Snackbar? = null
    private var messageView: TextView? = null
    private var iconView: ImageView? = null
    var progressDialog: ProgressDialog? = null
    var savedCardHeightWithAddCard = 0
    var savedCardHeight = 0

    /**
     * Shows a tooltip built from the given model.
     *
     * @param activity the [Activity] to be used for showing the tooltip.
     * @param anchorView the [View] to be used for anchoring the tooltip.
     * @param view root view on which the popup tooltip has to be displayed, else null
     * @param toolTipModel title, description and image of the tooltip.
     */
    fun showToolTipFromModel(
        activity: Activity,
        anchorView: View,
        view: View?,
        toolTipModel: ToolTipModel,
    ) {
        // No tooltip is built for a finishing or destroyed activity.
        if (!activity.isFinishing && !activity.isDestroyed)
            showToolTip(
                activity,
                anchorView,
                view,
                createToolTipView(
                    title = toolTipModel.title,
                    description = toolTipModel.description,
                    context = activity,
                    showImage = true,
                    imagePath = toolTipModel.imageId,

                    )
            )
    }

    /**
     *  Api to decide to show tooltip as popup or window
     * @param view view on which tooltip should be anchored
     * @param activity context of the tooltip
     * @param customView custom layout for the tooltip
     * @param rootView root view on which the popup tooltip has to be displayed, else null
     */
    fun showToolTip(
        activity: Activity,
        view: View,
        rootView: View?,
        customView: View,
    ) {
        // The program's one tooltip widget is ViewToolTip: with a root view the tooltip is kept
        // inside it, otherwise inside the window.
        val bottomSheetManager = if (rootView == null) ViewToolTip.on(activity, view)
        else ViewToolTip.on(activity, rootView, view)
        bottomSheetManager.apply {
            // content view styling
            customView(customView)
            val toolTipBackground = ContextCompat.getColor(
                activity.applicationContext, R.color.payu_tooltip_color
            )
            color(toolTipBackground)
            val toolTipTextLeftPadding =
                activity.resources.getDimension(R.dimen.payu_ck_left_padding).toInt()
            val toolTipTextTopPadding = 0
            val toolTipTextRightPadding =
                activity.resources.getDimension(R.dimen.payu_ck_right_padding).toInt()
            val toolTipTextBottomPadding = 0

            // pad the content of the tooltip
            customView.let {
                // The padding is added to the content's existing padding. Only left and right
                // grow, because top and bottom add zero.
                it.setPadding(
                    it.paddingLeft + toolTipTextLeftPadding, it.paddingTop + toolTipTextTopPadding,
                    it.paddingRight + toolTipTextRightPadding, it.paddingBottom + toolTipTextBottomPadding
                )
            }

            // tooltip arrow styling
            corner(activity.resources.getDimension(R.dimen.payu_dimen_20dp).toInt())
            arrowHeight(activity.resources.getDimension(R.dimen.payu_dimen_10dp).toInt())
            arrowWidth(activity.resources.getDimension(R.dimen.payu_dimen_7dp).toInt())
            // other attributes
            distanceWithView(0)
            autoHide(false, 1000L)
            position(ViewToolTip.Position.TOP)
        }

        // The tooltip is shown once the anchor has been laid out.
        bottomSheetManager.show()
    }

    /**
     * Creates a view for a tooltip with a title, description, and optional image.
     *
     * @param title The title of the tooltip.
     * @param description The description of the tooltip.
     * @param context The [Context] of the application.
     * @param showImage Whether to show an image in the tooltip view.
     * @param imagePath The imageId to be displayed in the tooltip (if shownImage).
     * @return The inflated view representing the tooltip with the provided title, description,
     * and optional image.
     */
    fun createToolTipView(
        title: String,
        description: String,
        context: Activity,
        showImage: Boolean,
        imagePath: Int?
    ): View {
        val layoutInflater = context.layoutInflater
        // The layout is inflated with a null parent, so explicit layout params are set on
        // rlToolTip.
        val customLayout = layoutInflater.inflate(R.layout.custom_image_tooltip, null)
        val llToolTip = customLayout.findViewById<View>(R.id.llToolTip)
        val tvToolTiptitle = customLayout.findViewById<TextView>(R.id.tvToolTiptitle)
        val tvToolTipContent = customLayout.findViewById<TextView>(R.id.tvToolTipContent)
        val rlToolTip = customLayout.findViewById<View>(R.id.rlToolTip)
        // Get screen width
        val displayMetrics = DisplayMetrics()
        val windowManager = context.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Set the RelativeLayout to be 75% of the screen width and WRAP_CONTENT height
        val layoutWidth = (0.75 * displayMetrics.widthPixels).toInt()
        val layoutParams =
            FrameLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        rlToolTip.setLayoutParams(layoutParams)


        tvToolTiptitle.text = title
        tvToolTipContent.text = description
        tvToolTiptitle.setTextColor(
            ContextCompat.getColor(
                context.applicationContext,
                R.color.payu_tooltip_text
            )
        )
        tvToolTipContent.setTextColor(
            ContextCompat.getColor(
                context.applicationContext,
                R.color.payu_tooltip_text
            )
        )
        llToolTip.setBackgroundColor(
            ContextCompat.getColor(
                context.applicationContext,
                R.color.payu_tooltip_color
            )
        )

        val ivToolTipImage = customLayout.findViewById<ImageView>(R.id.ivToolTipImage)
        ivToolTipImage.requestLayout()
        // The width is written into the existing layout params. It takes effect when the detached
        // view is laid out.
        ivToolTipImage.layoutParams.width = layoutWidth / 3
        // The image is shown only when showImage is true and an id is given; otherwise it takes no
        // space.
        if (showImage && imagePath != null) {
            ivToolTipImage.setImageResource(imagePath)
            ivToolTipImage.visibility = View.VISIBLE
        } else ivToolTipImage.visibility = View.GONE

        return customLayout
    }


    /**
     * Displays a snackbar message on the specified [Activity] screen using standard Google Android Snackbars.
     *
     * @param message  The message to be shown in the snackbar.
     * @param icon     The resource ID of the icon to be shown on the left side of the snackbar.
     *                 If null, the icon is left unchanged.
     * @param activity The [Activity] where the snackbar should be displayed.
     */
    fun showSnackbar(
        message: String?,
        icon: Int?,
        activity: Activity?
    ) {
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            // A null or empty message returns early, before any visible snackbar is updated.
            if (message.isNullOrEmpty()) return
            // If a snackbar is already visible on this activity, only its text and icon are updated
            // and no new one is created. A null icon keeps the previous image, and the colours and
            // position set when it was created stay as they are.
            snackbar?.let {
                if (it.isShown && it.view.rootView == activity.window.decorView) {
                    messageView?.text = message
                    icon?.let { iconView?.setImageResource(it) }
                    return
                }
            }
            val coordinatorLayout =
                activity.findViewById<View>(R.id.clCheckout) as CoordinatorLayout
            // The built-in text stays empty because the inflated custom view carries the message.
            // LENGTH_INDEFINITE keeps the bar up until the close button or dismissSnackbar
            // dismisses it.
            snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE)
            snackbar?.animationMode = ANIMATION_MODE_FADE

            val snackbarLayout = snackbar?.view as Snackbar.SnackbarLayout
            snackbarLayout.setBackgroundColor(Color.TRANSPARENT)
            val snackView = activity.layoutInflater.inflate(R.layout.payu_custom_snackbar, null)

            messageView = snackView.findViewById<TextView>(R.id.tvSnackBarMessage)
            messageView?.text = message

            iconView = snackView.findViewById<ImageView>(R.id.ivSnackBarIcon)
            icon?.let { iconView?.setImageResource(it) }

            val buttonClose = snackView.findViewById<ImageView>(R.id.ivSnackBarClose)
            buttonClose.setOnClickListener(SnackbarDismissListener)

            val rlSnackBar = snackView.findViewById<View>(R.id.rlSnackBar)
            // A dark primary colour (luminance below 0.5) gets a white bar with black text, and a
            // light one gets a black bar with white text. The close button is tinted only in the
            // light-primary branch.
            if (ColorUtils.calculateLuminance(
                    resolveColor(
                        activity.applicationContext,
                        R.color.one_payu_colorPrimary
                    )
                ) < 0.5
            ) {
                rlSnackBar.background.setTint(
                    resolveColor(
                        activity.applicationContext,
                        R.color.payu_color_ffffff
                    )
                )
                messageView?.setTextColor(
                    resolveColor(
                        activity.applicationContext,
                        R.color.payu_color_000000
                    )
                )
                ImageViewCompat.setImageTintList(
                    iconView!!, ColorStateList.valueOf(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_50000000
                        )
                    )
                )
            } else {
                rlSnackBar.background.setTint(
                    resolveColor(
                        activity.applicationContext,
                        R.color.payu_color_000000
                    )
                )
                messageView?.setTextColor(
                    resolveColor(
                        activity.applicationContext,
                        R.color.payu_color_ffffff
                    )
                )
                ImageViewCompat.setImageTintList(
                    iconView!!, ColorStateList.valueOf(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_ffffff
                        )
                    )
                )
                ImageViewCompat.setImageTintList(
                    buttonClose, ColorStateList.valueOf(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_ffffff
                        )
                    )
                )
            }

            //remove snackbar view padding
            snackbarLayout.setPadding(0, 0, 0, 0)

            //add view to snackbar layout
            snackbarLayout.addView(snackView, 0)

            //align snackbar to top
            val params = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
            // Top gravity and margin work because the snackbar's parent is the CoordinatorLayout,
            // so its layout params are CoordinatorLayout.LayoutParams.
            params.gravity = Gravity.TOP
            params.topMargin = activity.resources.getDimension(R.dimen.payu_dimen_19dp).toInt()
            snackbarLayout.layoutParams = params

            snackbar?.show()
        }
    }

    fun resolveColor(
        context: Context,
        color: Int,
    ): Int {
        return ContextCompat.getColor(context, color)
    }

    /**
     * Dismisses the Snackbar message shown on the screen.
     *
     * This function hides and destroys the Snackbar message if it is currently shown on the screen.
     * When called, it will remove the Snackbar message from the screen and release all associated resources.
     */
    fun dismissSnackbar() {
        // A bar that is queued but not yet shown is dismissed too; the references are always cleared.
        snackbar?.dismiss()
        snackbar = null
        messageView = null
        iconView = null
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and above, the active network's capabilities are read. Only Wi-Fi, cellular
        // and Ethernet transports count, and reachability of the internet is not checked.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Below API 23, the deprecated NetworkInfo type is checked against the same three
            // kinds.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                    activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET
        }
    }

    /**
     * Hides the software keyboard if it's visible on the screen.
     *
     *
     * This method takes an `Activity` and a `View` as parameters. If the `Activity` is not in a
     * finishing or destroyed state, it retrieves the `InputMethodManager` and hides the keyboard
     * associated with the provided `View`.
     *
     * @param activity The `Activity` from which the keyboard should be hidden.
     * @param view     The `View` that currently holds focus and is associated with the keyboard.
     */
    fun hideKeyboard(
        activity: Activity,
        view: View?
    ) {
        // The keyboard is not touched for a finishing or destroyed activity.
        if (!activity.isFinishing && !activity.isDestroyed) {
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    /**
     * Builds a PayuToolbar instance with the provided context and additional amount.
     * The PayuToolbar will have the merchant name and total amount (including the optional additional amount)
     * set to it.
     * @param context The context used to access resources and SDK configuration.
     * @param additionalCharge Optional amount to be added to the payment amount.
     * @return A PayuToolbar instance with the merchant name and total amount set.
     */
    fun buildToolbar(context: Context, additionalCharge: Double?): PayuToolbar {
        val payuToolbar = PayuToolbar()
        payuToolbar.setTextColor(ContextCompat.getColor(context, R.color.one_payu_baseTextColor))
        payuToolbar.setBgColor(ContextCompat.getColor(context, R.color.one_payu_colorPrimary))

        // The merchant name is cut to at most 20 characters before it goes into the title.
        val merchantName = SdkUiInitializer.apiLayer?.config?.merchantName?.take(20)
        var title = context.getString(R.string.pay_merchant, merchantName)
        val amount = if (additionalCharge != null) {
            val paymentAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
            (paymentAmount?.plus(additionalCharge)).let {
                context.getString(
                    R.string.amount_with_rupee_symbol, String.format("%.2f", it)
                )
            }
        } else context.getString(
            R.string.amount_with_rupee_symbol,
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
        )
        title = "$title $amount"
        payuToolbar.setTitle(title)
        return payuToolbar
    }

    /**
     * If [view] is not null, set alpha to 50% and disable it.
     * @param view the view to be disabled.
     */
    fun disableView(view: View?) {
        // Half alpha marks the view as disabled; a null view is ignored.
        view?.alpha = 0.5f
        view?.isEnabled = false
    }

    object SnackbarDismissListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The close button sits on a shown bar, so this leaves the same state behind as
            // dismissSnackbar.
            snackbar?.let {
                if (it.isShown) {
                    snackbar?.dismiss()
                    snackbar = null
                    messageView = null
                    iconView = null
                }
            }
        }
    }

    fun setTextWithIcon(context: Context, filteredString: String, imagePath: Int, view: TextView) {
        val finalString = SpannableStringBuilder()
        // The three trailing spaces separate the text from the icon that follows.
        finalString.append("$filteredString   ")

        val icon = SpannableString("  ")
        val imageSpan = ImageSpan(context, imagePath)
        icon.setSpan(
            imageSpan,
            0,
            icon.length - 1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        finalString.append(icon)
        // The transformation method is cleared so the view shows the spanned text as given, not a
        // transformed copy.
        view.transformationMethod = null
        view.setText(finalString, TextView.BufferType.SPANNABLE)

    }
}
