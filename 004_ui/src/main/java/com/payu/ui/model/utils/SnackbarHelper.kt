/*
 * Singleton helpers for the checkout screens: one indefinite snackbar pinned to the top of the
 * screen, tooltips built on ViewToolTip, a toolbar model filled from the SDK config, and colour
 * and tint helpers. The snackbar and its message and icon views are kept in shared fields so a
 * repeat showSnackbar on the same activity only updates text and icon; the close icon and
 * dismissSnackbar clear all three together. Every colour helper takes a config hex string only
 * when HexColorValidator accepts it and otherwise uses a colour resource, except
 * applyButtonTextColor, which then leaves the colour unchanged.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PayuToolbar
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.widgets.AddViewRunnable
import com.payu.ui.model.widgets.ViewToolTip

/**
 * Being an object, the stored snackbar and view references are process-wide and stay held until
 * the close icon or dismissSnackbar sets them to null.
 */
internal object SnackbarHelper {

    /**
     * The one bar tracked across calls; showSnackbar reuses it only while it is shown and its root
     * view is the calling activity's decor view.
     */
    var snackbar: Snackbar? = null
    var savedCardHeight = 0
    var savedCardHeightWithAddCard = 0
    /**
     * Views inside the inflated custom layout, kept so a later call can change the text and icon
     * in place; they are always nulled together with snackbar.
     */
    var snackbarMessage: TextView? = null
    var snackbarIcon: ImageView? = null
    var progressDialog :ProgressDialog? = null

    fun showSnackbar(
        snackbarMessageText: String?,
        icon: Int?,
        activity: Activity?
    ) {

        // Nothing is shown for a finishing or destroyed activity, and the stored fields are left
        // as they are.
        if (activity == null || activity.isFinishing || activity.isDestroyed)
            return

        // Null or empty text is ignored; it neither shows a blank bar nor dismisses an existing
        // one.
        if (snackbarMessageText.isNullOrEmpty())
            return

        // When a snackbar is already on screen on this activity, only its text and icon are
        // updated, so at most one snackbar is shown at a time and a null icon keeps the previous one.
        if (snackbar?.isShown == true && snackbar?.view?.rootView == activity.window.decorView) {
            snackbarMessage?.text = snackbarMessageText
            if (icon != null)
                snackbarIcon?.setImageResource(icon)
            return
        }

        // Snackbar.make looks for a parent starting from the clCheckout CoordinatorLayout. The
        // built-in message is empty because the text lives in the custom layout, and
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed.
        snackbar = Snackbar.make(
            activity.findViewById<CoordinatorLayout>(R.id.clCheckout),
            "",
            Snackbar.LENGTH_INDEFINITE
        )

        snackbar?.animationMode = Snackbar.ANIMATION_MODE_FADE

        // The default bar background is made transparent so only the inflated layout's own
        // background shows.
        val snackbarLayout = snackbar?.view as Snackbar.SnackbarLayout
        snackbarLayout.setBackgroundColor(Color.TRANSPARENT)
        val inflater = activity.layoutInflater
        // Inflated without a parent; it gets its layout params when added to snackbarLayout below.
        val snackBarView = inflater.inflate(R.layout.payu_custom_snackbar,null)

        snackbarMessage = snackBarView.findViewById(R.id.tvSnackBarMessage)
        snackbarMessage?.text = snackbarMessageText

        snackbarIcon = snackBarView.findViewById(R.id.ivSnackBarIcon)

        if (icon != null)
            snackbarIcon?.setImageResource(icon)
        val snackbarClose = snackBarView.findViewById<ImageView>(R.id.ivSnackBarClose)
        /*
        on close click of Snackbar will close it
         */
        snackbarClose.setOnClickListener {
            // The close icon clears all three fields, so the next showSnackbar builds a fresh bar
            // instead of updating views of a dismissed one.
            if (snackbar?.isShown == true) {
                snackbar?.dismiss()
                snackbar = null
                snackbarMessage = null
                snackbarIcon = null
            }
        }

        val snackBarLayout = snackBarView.findViewById<RelativeLayout>(R.id.rlSnackBar)
        val toolbarBackground = getColorResource(activity.applicationContext, R.color.one_payu_colorPrimary)
        // The bar contrasts with the primary colour resource. A luminance below 0.5 (a dark
        // primary, e.g. pure black at 0) gives a white bar, black text and a semi-transparent
        // black icon tint. Otherwise the bar is black with white text and icons. The close icon is
        // tinted only in the dark-bar branch.
        if (ColorUtils.calculateLuminance(toolbarBackground) < 0.5) {
            val background = snackBarLayout.background
            background.setTint(getColorResource(activity.applicationContext, R.color.payu_color_ffffff))
            snackbarMessage?.setTextColor(getColorResource(activity.applicationContext, R.color.payu_color_000000))
            ImageViewCompat.setImageTintList(
                snackbarIcon!!,
                ColorStateList.valueOf(getColorResource(activity.applicationContext, R.color.payu_color_50000000))
            )
        } else {
            val background = snackBarLayout.background
            background.setTint(getColorResource(activity.applicationContext, R.color.payu_color_000000))
            snackbarMessage?.setTextColor(getColorResource(activity.applicationContext, R.color.payu_color_ffffff))
            ImageViewCompat.setImageTintList(
                snackbarIcon!!,
                ColorStateList.valueOf(getColorResource(activity.applicationContext, R.color.payu_color_ffffff))
            )
            ImageViewCompat.setImageTintList(
                snackbarClose,
                ColorStateList.valueOf(getColorResource(activity.applicationContext, R.color.payu_color_ffffff))
            )
        }

        // Index 0 places the custom view ahead of the bar's built-in content, which holds only the
        // empty text.
        snackbarLayout.setPadding(0,0,0,0)
        snackbarLayout.addView(snackBarView, 0)
        // The cast holds because the parent found from clCheckout is a CoordinatorLayout. Top
        // gravity plus the payu_dimen_19dp margin moves the bar from the bottom edge to just below
        // the top.
        val params = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.gravity = Gravity.TOP
        val normalTopMargin =
            activity?.resources?.getDimension(R.dimen.payu_dimen_19dp)?.toInt() ?: 0
        params.topMargin = normalTopMargin
        snackbarLayout?.layoutParams = params
        snackbar?.show()
    }

    /**
     * ContextCompat resolves the colour against the context's theme where the platform supports
     * it.
     */
    fun getColorResource(context: Context, resource: Int): Int {
        return ContextCompat.getColor(context, resource)
    }

    /*
    on dismiss snackbar
    */
    fun dismissSnackbar() {

        // A bar that is not shown (swiped away, or on a destroyed activity) is let go as well.
        snackbar?.dismiss()
        // Clearing the three fields together keeps showSnackbar from writing into views of a bar
        // that is gone.
        snackbar = null
        snackbarMessage = null
        snackbarIcon = null

    }

    /**
     * Returns true only when the active network has Wi-Fi, cellular or Ethernet transport. This
     * checks the transport, not whether the internet is actually reachable; any other transport,
     * such as Bluetooth, gives false.
     */
    fun isNetworkAvailable(context: Context): Boolean {

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network, or no capabilities reported for it, counts as offline.
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Before API 23 the same three kinds are matched through the older NetworkInfo type
            // constants.
            val networkInfo =
                cm.activeNetworkInfo ?: return false
            return when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }

    }

    fun hideKeyboard(activity: Activity, v: View?) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Flags 0 hide the keyboard whether or not it was shown explicitly. The window is the one
        // v is attached to.
        val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
    }

    fun hasSimCard(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Only SIM_STATE_ABSENT returns false. A missing TelephonyManager (the safe cast gives
        // null) or any other state, such as unknown or locked, counts as having a SIM.
        if (telephonyManager?.simState == TelephonyManager.SIM_STATE_ABSENT) {
            return false
        }
        return true
    }

    /**
     * Builds a fresh toolbar model on each call from the config in SdkUiInitializer.apiLayer. Text
     * and background colour each take the config hex string when it validates, else the matching
     * colour resource.
     */
    fun buildToolbar(context: Context, additionalPrice: Double?, paymentType: PaymentType?): PayuToolbar {
        val toolbar = PayuToolbar().apply {
            val baseTextColor = SdkUiInitializer.apiLayer?.getConfig()?.baseTextColor
            val textColor = if (baseTextColor.isNullOrEmpty()) {
                ContextCompat.getColor(context, R.color.one_payu_baseTextColor)
            } else {
                if (HexColorValidator.isValid(baseTextColor))
                    Color.parseColor(baseTextColor)
                else
                    ContextCompat.getColor(context, R.color.one_payu_baseTextColor)
            }
            setTextColor(textColor)

            val primaryColor = SdkUiInitializer.apiLayer?.getConfig()?.primaryColor
            val bgColor = if (primaryColor.isNullOrEmpty()) {
                ContextCompat.getColor(context, R.color.one_payu_colorPrimary)
            } else {
                if (HexColorValidator.isValid(primaryColor)) {
                    Color.parseColor(primaryColor)
                } else {
                    ContextCompat.getColor(context, R.color.one_payu_colorPrimary)
                }
            }
            setBgColor(bgColor)

            // The merchant name is cut to its first 20 characters; it is null when apiLayer,
            // config or the name is missing, and is passed to the format string as is.
            val merchName = SdkUiInitializer.apiLayer?.getConfig()?.merchantName?.take(20)
            val title = context.getString(
                R.string.pay_merchant,
                merchName
            )
            // For net banking with SI params the amount shown is 0.0, whatever additionalPrice is.
            val midText = if (paymentType == PaymentType.NB && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null)
            {
                context.getString(
                    R.string.amount_with_rupee_symbol,
                    "0.0"
                )
            }
            else {
                if (additionalPrice != null)
                {   val price = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.plus(additionalPrice)
                    context.getString(
                        R.string.amount_with_rupee_symbol,
                        String.format("%.2f", price)
                    )}
                else  context.getString(
                    R.string.amount_with_rupee_symbol,
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
                )}
            // The title is the merchant text, a space, then the amount text.
            setTitle("$title $midText")
        }

        return toolbar
    }


    /**
     * Dims to half opacity and disables; nothing here re-enables the view, and a null view is
     * ignored.
     */
    fun disableView(view: View?) {
        view?.alpha =
            (0.5).toFloat()
        view?.isEnabled =
            false
    }

    /**
     * Both branches walk the ContextWrapper chain to an Activity. Since the receiver is already an
     * Activity, the loop stops at once. The branches differ only in whether a root view is passed
     * to ViewToolTip.on.
     */
    private fun Activity.showTooltipWithCustomView(view: View, rootView: View?, customView: View) {
        val tooltip = if (rootView == null) {
            var currentContext: Context? = this
            while (currentContext is ContextWrapper) {
                if (currentContext is Activity) break
                currentContext = currentContext.baseContext
            }
            val activityRef = currentContext as Activity
            ViewToolTip.on(activityRef, view)
        } else {
            var currentContext: Context? = this
            while (currentContext is ContextWrapper) {
                if (currentContext is Activity) break
                currentContext = currentContext.baseContext
            }
            val activityRef = currentContext as Activity
            ViewToolTip.on(activityRef, rootView, view)
        }
        // This must be set before the block below, which reads rootView and anchorView back from
        // currentBuilder.
        // (ViewToolTip.on has made it the current tooltip, ViewToolTip.instance.)

        tooltip.tooltip.apply {
            // Styles the tooltip: custom content, background colour, padding, corner radius, arrow
            // size, no gap to the anchor and a top position.
            customView(customView)

            val bgColor = ContextCompat.getColor(
                applicationContext,
                R.color.payu_tooltip_color
            )
            color = bgColor

            val initialPadding = this@showTooltipWithCustomView.resources.getDimension(R.dimen.payu_ck_left_padding).toInt()
            val paddingTop = 0
            val paddingRight = this@showTooltipWithCustomView.resources.getDimension(R.dimen.payu_ck_right_padding).toInt()
            val paddingBottom = 0

            contentPaddingLeft = initialPadding
            contentPaddingTop = paddingTop
            contentPaddingRight = paddingRight
            contentPaddingBottom = paddingBottom

            // The content view's existing padding is raised by the same left and right amounts, on
            // top of the contentPadding fields set just above.
            val currentContentView = this.contentView
            currentContentView?.let {
                it.setPadding(
                    it.paddingLeft + initialPadding,
                    it.paddingTop + paddingTop,
                    it.paddingRight + paddingRight,
                    it.paddingBottom + paddingBottom
                )
                it.postInvalidate()
            }

            val corner = this@showTooltipWithCustomView.resources.getDimension(R.dimen.payu_dimen_20dp).toInt()
            this.corner = corner

            val arrowHeight = this@showTooltipWithCustomView.resources.getDimension(R.dimen.payu_dimen_10dp).toInt()
            this.arrowHeight = arrowHeight

            val arrowWidth = this@showTooltipWithCustomView.resources.getDimension(R.dimen.payu_dimen_7dp).toInt()
            this.arrowWidth = arrowWidth

            distanceWithView = 0
            // Auto-hide is off, so the tooltip stays until something else removes it.
            setAutoHide(false)
            duration = 1000

            position = ViewToolTip.Position.TOP
        }
        // The tooltip view is added 100 ms later through a runnable posted on the anchor. It goes
        // into the root held by ViewToolTip.instance, or the window's decor view if that root is
        // null. If instance or its anchorView is null, nothing is posted and the tooltip is never
        // added.
        if (tooltip.tooltip.context is Activity) {
            // Add tooltip view to the root view of the window
            val viewGroup = if (ViewToolTip.instance?.rootView != null)
            {
                ViewToolTip.instance?.rootView as ViewGroup
            } else {
                (tooltip.tooltip.context as Activity).window.decorView as ViewGroup
            }
            ViewToolTip.instance?.anchorView?.postDelayed(
                AddViewRunnable(
                    viewGroup,
                    tooltip
                ), 100
            )
        }
    }
    /**
     * Inflates the tooltip layout and sizes its container to 75% of the screen width and the image
     * to a third of that. For example, a 1080 px wide screen gives an 810 px tooltip and a 270 px
     * image.
     */
    private fun createTooltipView(title: String?, content: String?, activity: Activity, showImage: Boolean, imageId: Int?) : View{
        val customViewToAdd =
            activity.layoutInflater.inflate(R.layout.custom_image_tooltip, null)
        val llToolTip: LinearLayout = customViewToAdd.findViewById(R.id.llToolTip)

        val tvToolTipTitle: TextView = customViewToAdd.findViewById(R.id.tvToolTiptitle)
        val tvToolTipContent: TextView = customViewToAdd.findViewById(R.id.tvToolTipContent)
        val rlToolTip: RelativeLayout = customViewToAdd.findViewById(R.id.rlToolTip)

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        val screenWidth: Int = metrics.widthPixels
        val desiredWidth: Int = (screenWidth * 0.75).toInt()
        val layoutParams = FrameLayout.LayoutParams(desiredWidth, FrameLayout.LayoutParams.WRAP_CONTENT)
        rlToolTip.layoutParams = layoutParams



        tvToolTipTitle.text = title
        tvToolTipContent.text = content
        tvToolTipTitle.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext,
                R.color.payu_tooltip_text
            )
        )
        tvToolTipContent.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext,
                R.color.payu_tooltip_text
            )
        )
        llToolTip.setBackgroundColor(
            ContextCompat.getColor(
                activity.applicationContext,
                R.color.payu_tooltip_color
            )
        )

        val tipImage: ImageView = customViewToAdd.findViewById(R.id.ivToolTipImage)
        tipImage.requestLayout()
        tipImage.layoutParams.width = desiredWidth/3
        // The image is shown only when requested and an id is given; otherwise it is GONE and
        // takes no space.
        if (showImage && imageId != null) {
            tipImage.setImageResource(imageId)
            tipImage.visibility = View.VISIBLE
        }
        else
            tipImage.visibility = View.GONE

        return customViewToAdd
    }

    /**
     * Does nothing for a finishing or destroyed activity. anchorView is what the tooltip points
     * at, and view, when not null, is the root it is added into. The image is always requested, so
     * it appears whenever the model has an imageId.
     */
    fun showTooltip(activity: Activity, anchorView: View, view: View?, toolTipModel: ToolTipModel) {
        if (!activity.isFinishing && !activity.isDestroyed) {
           val customView = createTooltipView(toolTipModel.title, toolTipModel.description, activity, true, toolTipModel.imageId)
            activity.showTooltipWithCustomView(anchorView, view, customView)
        }
    }

    fun appendImageToText(context: Context, filteredString: String, imageId: Int, view: TextView) {
        val builder = SpannableStringBuilder()
        // The text is followed by three spaces, then a two-space string whose first character is
        // replaced by the image, leaving a gap on each side of the icon.
        builder.append("$filteredString   ")

        // Add the image.
        val imageSpan = SpannableString("  ")
        imageSpan.setSpan(
            ImageSpan(context, imageId),
            0,
            1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        builder.append(imageSpan)
        // Clearing the transformation method keeps any transformation, such as all-caps, from
        // being applied over the spanned text.
        view.transformationMethod = null
        view.setText(builder, TextView.BufferType.SPANNABLE)
    }

    fun applyTextColor(context: Context, textView: TextView?, mainTextColor: String?, defaultColor: Int) {
        // A valid hex string wins; otherwise the default resource is used. A null textView is
        // ignored in both cases.
        if (!mainTextColor.isNullOrEmpty() && HexColorValidator.isValid(mainTextColor)) {
            textView?.setTextColor(Color.parseColor(mainTextColor))
        }
        else {
            textView?.setTextColor(getColorResource(context, defaultColor))
        }
    }

    fun applyBackgroundTint(context: Context, view: View?, mainTint: String?, defaultColor: Int) {
        // A valid tint with a non-null view and background is applied to the wrapped, mutated
        // drawable. mutate stops the tint from reaching other drawables that share the same
        // constant state.
        if (!mainTint.isNullOrEmpty() && HexColorValidator.isValid(mainTint) && view != null && view.background != null)
        {
            var wrapDrawable = DrawableCompat.wrap(view.background)
            wrapDrawable.mutate()
            DrawableCompat.setTint(wrapDrawable, Color.parseColor(mainTint))
        }
        else {
            // This branch also catches a valid tint on a null view or background, and returns
            // early there, so nothing is tinted.
            var wrapDrawable = DrawableCompat.wrap(view?.background ?: return)
            wrapDrawable.mutate()
            DrawableCompat.setTint(wrapDrawable, context.resources.getColor(defaultColor))

        }
    }

    fun applyImageTint(context: Context, view: ImageView, mainTint: String?, defaultColor: Int) {
        if (!mainTint.isNullOrEmpty() && HexColorValidator.isValid(mainTint))
        {
            // setColorFilter(int) uses SRC_ATOP, while the fallback below uses SRC_IN, so the two
            // paths blend differently.
            view.setColorFilter(Color.parseColor(mainTint))
        }
        else {
            view.setColorFilter(context.resources.getColor(defaultColor), PorterDuff.Mode.SRC_IN)

        }
    }

    fun applyButtonTextColor(button: Button?, textColor: String?) {
        val text = button?.text
        // Changes the colour only for a non-null button with non-empty text and a valid hex
        // string; otherwise the current colour is kept and no default is applied.
        if (!textColor.isNullOrEmpty() && button != null && text != null && text.isNotEmpty() && HexColorValidator.isValid(textColor))
        {
            //changes the  text color
            button.setTextColor(Color.parseColor(textColor))
        }
    }

}
