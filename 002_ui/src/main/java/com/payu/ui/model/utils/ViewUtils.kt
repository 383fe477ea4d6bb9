/*
 * Holds UI helpers that share state across screens: one top-anchored custom snackbar, image and
 * text tooltips, a reusable progress dialog, keyboard control, connectivity checks, and tinting of
 * views from hex color strings. The object keeps state for the whole process: the current snackbar
 * with its text and icon views, the progress dialog, and two card heights that callers store and
 * later read back. The snackbar and dialog references point into an activity's views, and
 * dismissSnackBar and clearContextRefs let them go. Most color helpers follow one rule: use the
 * given hex string when it is non-empty and HexColorValidator accepts it, otherwise use a color
 * resource.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuToolbar
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.widgets.ViewToolTip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * As a Kotlin object there is one instance per process, so every caller shares the fields below.
 * No field is synchronized: the progress-dialog helpers post to the main looper before touching
 * progressDialog, and the other helpers run on whatever thread calls them.
 */
internal object ViewUtils {

    /**
     * The current bar is kept so that a second showSnackBar call on the same activity can update
     * it instead of stacking another one. dismissSnackBar and clearContextRefs set it back to
     * null.
     */
    private var snackbar: Snackbar? = null
    /**
     * These views belong to the inflated custom snackbar layout. updateSnackBarContent writes
     * through them while that bar is still shown.
     */
    private var snackBarText: TextView? = null
    private var snackBarIcon: ImageView? = null
    /**
     * Null means no dialog has been created yet, the last show failed with BadTokenException, or
     * hideProgressDialog dismissed it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Callers store these heights and get them back unchanged, because nothing in this object
     * measures or reads them. Each one is 0 until it is first set.
     */
    private var savedCardHeight: Int = 0
    private var savedCardHeightWithAddCard: Int = 0

    fun setSavedCardHeight(height: Int) {
        savedCardHeight = height
    }

    fun getSavedCardHeight(): Int {
        return savedCardHeight
    }

    fun setSavedCardHeightWithAddCard(height: Int) {
        savedCardHeightWithAddCard = height
    }

    fun getSavedCardHeightWithAddCard(): Int {
       return savedCardHeightWithAddCard
    }

    /**
     * Only the content changes here. A null icon leaves the previous image in place instead of
     * clearing it, and if both views are null after dismissSnackBar, nothing changes.
     */
    private fun updateSnackBarContent(message: String, icon: Int?) {
        snackBarText?.text = message
        icon?.let {
            snackBarIcon?.setImageResource(it)
        }
    }

    /**
     * Builds one tooltip at position TOP, with zero distance from the anchor and the custom view
     * as its content. rootView picks between the two-argument and three-argument ViewToolTip.on.
     * The margin, corner and arrow sizes come from dimension resources, and toInt truncates them
     * to whole pixels.
     */
    private fun showToolTip(activity: Activity, anchorView: View, rootView: View?, view: View) {
        (if (rootView == null) {
            ViewToolTip.on(activity, anchorView)
        } else ViewToolTip.on(activity, rootView, anchorView)).customView(view).color(
            ContextCompat.getColor(
                activity.applicationContext, R.color.payu_tooltip_color
            )
        ).margin(
            activity.resources.getDimension(R.dimen.payu_dimen_18dp).toInt(), 0, activity.resources.getDimension(
                R.dimen.payu_dimen_18dp
            ).toInt(), 0
        ).corner(activity.resources.getDimension(R.dimen.payu_dimen_20dp).toInt()).arrowHeight(
            activity.resources.getDimension(R.dimen.payu_dimen_10dp).toInt()
        ).arrowWidth(activity.resources.getDimension(R.dimen.payu_dimen_7dp).toInt())
            .distanceWithView(0).autoHide(false, 1000).position(ViewToolTip.Position.TOP).show()
    }

    /**
     * Inflates the tooltip layout without a parent and fixes its width to three quarters of the
     * screen. The image column gets a third of that width: a 1080 px screen gives 810 px for the
     * tooltip and 270 px for the image. The image is visible only when showImage is true and
     * imageId is non-null; otherwise it is GONE so the text can use the room.
     */
    private fun prepareCustomView(
        title: String, description: String, activity: Activity, showImage: Boolean, imageId: Int?
    ): View {
        val view = activity.layoutInflater.inflate(R.layout.custom_image_tooltip, null)
        val llToolTip = view.findViewById<ConstraintLayout>(R.id.llToolTip)
        val tvToolTiptitle = view.findViewById<TextView>(R.id.tvToolTiptitle)
        val tvToolTipContent = view.findViewById<TextView>(R.id.tvToolTipContent)
        val rlToolTip = view.findViewById<ConstraintLayout>(R.id.rlToolTip)
        val toolTipWidth = getToolTipWidth(activity)
        // This fixed width replaces whatever width the layout file gives rlToolTip.
        rlToolTip.layoutParams = FrameLayout.LayoutParams(
            toolTipWidth, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        tvToolTiptitle.text = title
        tvToolTipContent.text = description
        tvToolTiptitle.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext, R.color.payu_color_ffffff
            )
        )
        tvToolTipContent.setTextColor(
            ContextCompat.getColor(
                activity.applicationContext, R.color.payu_color_ffffff
            )
        )
        llToolTip.setBackgroundColor(
            ContextCompat.getColor(
                activity.applicationContext, R.color.payu_tooltip_color
            )
        )
        val ivToolTipImage = view.findViewById<ImageView>(R.id.ivToolTipImage)
        ivToolTipImage.requestLayout()
        // ivToolTipImage sits inside the inflated hierarchy, so it has layout params from its own
        // parent even though the root was inflated without one. This line changes those params in
        // place.
        ivToolTipImage.layoutParams.width = toolTipWidth / 3
        if (showImage && imageId != null) {
            ivToolTipImage.setImageResource(imageId)
            ivToolTipImage.visibility = View.VISIBLE
        } else {
            ivToolTipImage.visibility = View.GONE
        }
        return view
    }

    /**
     * Returns the display width in pixels times 0.75, truncated. For example, 1440 px gives 1080.
     */
    private fun getToolTipWidth(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        return (screenWidth * 0.75).toInt()
    }


    /**
     * Shows a custom snackbar near the top of the screen for three seconds. It does nothing for a
     * null, finishing or destroyed activity, or for a null or empty message. The bar's colors
     * contrast with the brightness of the theme's primary color, and a non-null bgColor color
     * resource then overrides the background tint.
     */
    fun showSnackBar(
        message: String?, @DrawableRes icon: Int?, activityContext: Activity?, bgColor: Int? = null
    ) {
        if (activityContext == null || activityContext.isFinishing || activityContext.isDestroyed) return
        if (message.isNullOrEmpty()) return
        // While a snackbar is up on this activity, a new call only swaps text and icon. bgColor is
        // ignored then, and the first call's 3-second timer still decides when it goes.
        if (snackbar?.isShown == true && snackbar?.view?.rootView == activityContext.window.decorView) {
            updateSnackBarContent(message, icon)
            return
        }
        val rootLayout = activityContext.findViewById<AppBarLayout?>(R.id.appbar)
        // The activity must contain a view with id appbar, because the !! throws
        // NullPointerException without one. LENGTH_INDEFINITE keeps the bar up until the delayed
        // dismiss below or the close icon removes it. The stock text stays empty, since the custom
        // layout added at index 0 carries the message.
        snackbar = Snackbar.make(rootLayout!!, "", BaseTransientBottomBar.LENGTH_INDEFINITE)
        snackbar?.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
        val snackbarLayout = snackbar?.view as Snackbar.SnackbarLayout
        // The bar's own background is made transparent so that only the inflated layout's rounded
        // background shows.
        snackbarLayout.setBackgroundColor(Color.TRANSPARENT)

        val inflater = activityContext.layoutInflater
        val snackView: View = inflater.inflate(R.layout.payu_custom_snackbar, null)

        snackBarText = snackView.findViewById(R.id.tvSnackBarMessage)
        snackBarText?.text = message

        snackBarIcon = snackView.findViewById(R.id.ivSnackBarIcon)
        icon?.let {
            snackBarIcon?.setImageResource(it)
        }

        val ivSnackBarClose = snackView.findViewById<ImageView>(R.id.ivSnackBarClose)
        ivSnackBarClose.setOnClickListener {
            dismissSnackBar()
        }

        val snackCL = snackView.findViewById<ConstraintLayout>(R.id.rlSnackBar)
        // The primary color's luminance picks the contrast. A dark primary gets a white bar with
        // black text. A light primary gets a black bar with white text, and only in that branch
        // are the message and close icons tinted white; on a dark primary the icons keep their
        // drawable colors.
        val isDarkColor =
            isDarkColor(getComputedColor(activityContext.applicationContext, R.color.one_payu_colorPrimary))

        if (isDarkColor) {
            snackCL.background.setTint(
                getComputedColor(
                    activityContext.applicationContext, R.color.payu_color_ffffff
                )
            )
            snackBarText?.setTextColor(
                getComputedColor(
                    activityContext.applicationContext, R.color.payu_color_000000
                )
            )
        } else {
            snackCL.background.setTint(
                getComputedColor(
                    activityContext.applicationContext, R.color.payu_color_000000
                )
            )
            snackBarText?.setTextColor(
                getComputedColor(
                    activityContext.applicationContext, R.color.payu_color_ffffff
                )
            )
            ImageViewCompat.setImageTintList(
                snackBarIcon!!, ColorStateList.valueOf(
                    getComputedColor(
                        activityContext.applicationContext, R.color.payu_color_ffffff
                    )
                )
            )
            ImageViewCompat.setImageTintList(
                ivSnackBarClose, ColorStateList.valueOf(
                    getComputedColor(
                        activityContext.applicationContext, R.color.payu_color_ffffff
                    )
                )
            )
        }

        // This tint is applied last so that it wins over the luminance-based tint. The value must
        // be a color resource id, because it goes through getComputedColor.
        bgColor?.let {
            snackCL.background.setTint(getComputedColor(activityContext.applicationContext, it))
        }

        // Zero padding removes the default snackbar inset around the custom view.
        snackbarLayout.setPadding(0, 0, 0, 0)
        snackbarLayout.addView(snackView, 0)

        // Snackbar.make parents the bar to the appbar's CoordinatorLayout in the checkout layout.
        val params = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
        // Moves the bar from the coordinator's bottom edge to the top, with a fixed top margin
        // from a dimension resource.
        params.gravity = Gravity.TOP
        params.topMargin =
            activityContext.resources.getDimension(R.dimen.payu_dimen_19dp).toInt()
        snackbarLayout.layoutParams = params

        snackbar?.show()

        // Captures this instance so the delayed dismiss closes only the bar shown here; a newer
        // bar that has since replaced the field stays up. The field itself is not cleared when the
        // 3000 ms timer fires. The next call then sees isShown as false and builds a fresh bar.
        val shownSnackbar = snackbar
        snackCL.postDelayed({
            shownSnackbar?.dismiss()
        }, 3000)
    }

    /**
     * A thin wrapper over ContextCompat.getColor. An id that is not a color resource throws
     * Resources.NotFoundException.
     */
    fun getComputedColor(context: Context, color: Int): Int {
        return ContextCompat.getColor(context, color)
    }

    fun dismissSnackBar() {
        // A bar that is not shown (swiped away, or on a destroyed activity) is let go as well.
        snackbar?.dismiss()
        // All three references are nulled together, so the next showSnackBar always builds a new
        // bar instead of updating a stale one.
        snackbar = null
        snackBarText = null
        snackBarIcon = null
    }


    /**
     * Returns true when the active network uses Wi-Fi, cellular or Ethernet transport. It does not
     * check the internet or validated capabilities, so a Wi-Fi link without a working route still
     * returns true. A network with only other transports, such as Bluetooth, returns false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetwork and NetworkCapabilities are available from API 23, which is
        // Build.VERSION_CODES.M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connMgr.activeNetwork ?: return false
            val networkCapabilities = connMgr.getNetworkCapabilities(network) ?: return false
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
                else -> return false
            }
        } else {
            // if the android version is below M
            @Suppress("DEPRECATION") val networkInfo =
                connMgr.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION") return when (networkInfo.type) {
                // Connection is via WiFi
                ConnectivityManager.TYPE_WIFI -> true
                // Connection is via Data Plan
                ConnectivityManager.TYPE_MOBILE -> true
                // Connection is via Ethernet
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }

    /**
     * The context is cast to Activity, so a non-null context that is not an Activity throws
     * ClassCastException. The snackbar uses the no-internet icon and the default colors.
     */
    fun showNetworkError(context: Context) {

        val noInternetConnection = context.resources?.getString(R.string.payu_no_internet_connection)

        showSnackBar(
            noInternetConnection, R.drawable.payu_no_internet, context as Activity?
        )
    }

    /**
     * A null, finishing or destroyed activity is skipped. Otherwise the call uses the window token
     * of the focused view or of a new unattached View.
     */
    fun hideSoftKeyboard(activity: Activity?) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        val inputMethodManager = activity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        val currentFocus = activity.currentFocus
        val view = currentFocus ?: View(activity)
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The caller picks the token source. A null view passes a null token to
     * hideSoftInputFromWindow.
     */
    fun hideSoftKeyboardFromToken(
        activity: Activity,
        view: View?
    ) {

        if (activity.isFinishing || activity.isDestroyed) return
        val inputMethodManager = activity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * toggleSoftInput switches the input method's state. If the keyboard is already up, this call
     * can hide it instead of showing it.
     */
    fun showSoftKeyboard(activity: Activity) {
        val imm: InputMethodManager? = activity.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as? InputMethodManager
        if (activity.isFinishing || activity.isDestroyed) return
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
    }

    /**
     * Reports a SIM unless the state is exactly SIM_STATE_ABSENT. A missing TelephonyManager gives
     * a null state, which is not ABSENT, so the result is true, just as it is for states such as
     * unknown or locked.
     */
    fun isSimSupport(context: Context): Boolean {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val state = manager?.simState
        val isSimAbsent = state == TelephonyManager.SIM_STATE_ABSENT
        return isSimAbsent.not()
    }


    /**
     * Clears focus from the search field by moving focus to the rlSearchView container. Nothing
     * happens if either view is missing, if the field is not focused, or if the container is not
     * focusable.
     */
    fun clearFocusFromSearchView(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val searchSrcTextView = activity.findViewById<EditText>(R.id.search_src_text)
        if (searchSrcTextView != null) {
            if (searchSrcTextView.hasFocus()) {
                when (val rlSearchView = activity.findViewById<ConstraintLayout>(R.id.rlSearchView)) {
                    null -> return
                    else -> {
                        if (rlSearchView.isFocusable) rlSearchView.requestFocus()
                    }
                }
            }
        }
    }


    /**
     * Builds the toolbar model. The text and background colors come from the config hex strings
     * when they are valid, otherwise from theme resources. The title is the merchant line and the
     * amount line joined by a space. The amount line is "0.0" when Utils.isEnachPayment is true,
     * the base amount plus additionalCharge to two decimals when a charge is given, and the raw
     * amount string otherwise.
     */
    fun getToolbar(
        context: Context, additionalCharge: Double?, paymentType: PaymentType? = null
    ): PayuToolbar {
        val payuToolbar = PayuToolbar()

        if (SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()
                .not() && HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.baseTextColor)
        ) {
            payuToolbar.setTextColor(
                Color.parseColor(
                    SdkUiInitializer.apiLayer?.config?.baseTextColor
                )
            )
        } else {
            payuToolbar.setTextColor(
                ContextCompat.getColor(
                    context, R.color.one_payu_baseTextColor
                )
            )
        }

        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()
                .not() && HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.primaryColor)
        ) {
            payuToolbar.setBgColor(
                Color.parseColor(
                    SdkUiInitializer.apiLayer?.config?.primaryColor
                )
            )
        } else {
            payuToolbar.setBgColor(
                ContextCompat.getColor(
                    context, R.color.one_payu_colorPrimary
                )
            )
        }

        // take(20) keeps only the first 20 characters, so a 25-character name loses its last 5. A
        // missing config or name passes null as the format argument.
        val merchantName = context.getString(
            R.string.payu_pay_merchant, SdkUiInitializer.apiLayer?.config?.merchantName?.take(20)
        )

        val amountWithRupeeSymbol = if (Utils.isEnachPayment(paymentType)) {
            context.getString(R.string.payu_amount_with_rupee_symbol, "0.0")
        } else if (additionalCharge != null) {
            context.getString(
                R.string.payu_amount_with_rupee_symbol,
                String.format(
                    "%.2f",
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.let { convFee ->
                        additionalCharge.plus(convFee)
                    }
                )
            )
        } else {
            context.getString(
                R.string.payu_amount_with_rupee_symbol,
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
            )
        }

        payuToolbar.setTitle("$merchantName $amountWithRupeeSymbol")

        return payuToolbar
    }

    /**
     * Enabled views are drawn fully opaque and disabled ones at half alpha, so the state shows as
     * well as blocking input.
     */
    fun enableView(view: View?) {
        view?.alpha = 1f
        view?.isEnabled = true
    }

    /**
     * The list variants accept a null list and skip null entries.
     */
    internal fun enableViews(views: List<View?>?) {
        views?.forEach {
            it?.alpha = 1f
            it?.isEnabled = true
        }
    }

    fun disableView(view: View?) {
        view?.alpha = 0.5f
        view?.isEnabled = false
    }

    internal fun disableViews(views: List<View?>?) {
        views?.forEach {
            it?.alpha = 0.5f
            it?.isEnabled = false
        }
    }

    /**
     * Both tooltip entry points return early on a finishing or destroyed activity, because
     * inflating and showing need a live window. A null toolTipModel.imageId hides the image even
     * in this variant.
     */
    fun showImageToolTip(
        activity: Activity, anchorView: View, rootView: View?,
        toolTipModel: ToolTipModel
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        showToolTip(
            activity, anchorView, rootView, prepareCustomView(
                toolTipModel.title, toolTipModel.description, activity, true, toolTipModel.imageId
            )
        )
    }

    /**
     * This variant passes showImage as false, so the image view is always GONE.
     */
    fun showTextToolTip(
        activity: Activity, anchorView: View, rootView: View?,
        toolTipModel: ToolTipModel
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        showToolTip(
            activity, anchorView, rootView, prepareCustomView(
                toolTipModel.title, toolTipModel.description, activity, false, null
            )
        )
    }

    /**
     * No reference to the shown tooltip is kept here, so hiding is left entirely to ViewToolTip.
     */
    fun hideToolTip() {
        ViewToolTip.hide()
    }

    /**
     * A color counts as dark when its relative luminance, from 0 for black to 1 for white, is
     * below 0.5. Pure red has a luminance of about 0.21, so it counts as dark.
     */
    fun isDarkColor(@ColorInt color: Int): Boolean {
        return ColorUtils.calculateLuminance(color) < 0.5
    }

    /**
     * On each layout pass, the listener gives transparentView RelativeLayout params equal to the
     * group's measured size, so transparentView must sit in a RelativeLayout. The listener is
     * returned for removeViewTreeListener. With a null viewGroup nothing is built or registered,
     * and the result is null.
     */
    fun attachViewTreeListener(viewGroup: ViewGroup?, transparentView: View?): OnGlobalLayoutListener? {
        var globalLayoutListener: OnGlobalLayoutListener? = null
        viewGroup?.viewTreeObserver?.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                globalLayoutListener = this
                val mAdjustedWidth = viewGroup.measuredWidth
                val mAdjustedHeight = viewGroup.measuredHeight
                val layoutParams =
                    RelativeLayout.LayoutParams(mAdjustedWidth, mAdjustedHeight)
                transparentView?.layoutParams = layoutParams
            }
        }.also { globalLayoutListener = it })
        return globalLayoutListener
    }

    /**
     * Does nothing when the listener or the group is null. The group's current ViewTreeObserver is
     * used to remove the listener.
     */
    fun removeViewTreeListener(globalLayoutListener: OnGlobalLayoutListener?, viewGroup: ViewGroup?) {
        val viewTreeObserver = viewGroup?.viewTreeObserver
        if (globalLayoutListener == null) return
        if (viewGroup != null) {
            viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Shows the shared non-cancelable "please wait" dialog. The work is posted to the main looper,
     * so any thread may call this, and the finishing check runs when the posted block runs. A
     * dialog that already exists is reused, and the context passed on later calls is then ignored.
     * A BadTokenException drops the reference, so the next call builds a new dialog with the new
     * context.
     */
    fun showProgressDialog(context: Context?) {
        Handler(Looper.getMainLooper()).post {
            if (context != null) {
                if (context is Activity) {
                    if (context.isFinishing || context.isDestroyed) {
                        return@post
                    }
                }
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(context).apply {
                        setMessage(context.getString(R.string.payu_please_wait))
                    }
                    // Back presses and outside taps do not close the dialog; code must dismiss it,
                    // for example through hideProgressDialog.
                    progressDialog?.setCancelable(false)
                    try {
                        progressDialog?.show()
                    } catch (exception: WindowManager.BadTokenException) {
                        progressDialog = null
                    }
                } else if (progressDialog?.isShowing != true) {
                    try {
                        progressDialog?.show()
                    } catch (exception: WindowManager.BadTokenException) {
                        progressDialog = null
                    }
                }
            }
        }
    }

    /**
     * Posted like the show call, so it runs after a show posted earlier. A dialog that exists but
     * is not showing is kept for reuse rather than cleared.
     */
    fun hideProgressDialog() {
        Handler(Looper.getMainLooper()).post {
            if (progressDialog != null && progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * Returns densityDpi as a decimal string, for example "420".
     */
    fun getDeviceDensity(activity: Activity): String {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val density = metrics.densityDpi
        return "$density"
    }

    /**
     * Labels the active connection as "Wifi", as a cellular generation or technology name, or as
     * "?". The "?" covers a null context, no active network, other connection types, unlisted
     * subtypes such as NETWORK_TYPE_NR, and any exception, such as a SecurityException from
     * reading the network type.
     */
    fun getNetworkStatus(context: Context?): String {
        return if (context != null) {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cm.activeNetworkInfo ?: return "?"
                if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
                    "Wifi"
                } else if (netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    when (tm.networkType) {
                        TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
                        TelephonyManager.NETWORK_TYPE_CDMA -> "CDMA"
                        TelephonyManager.NETWORK_TYPE_EDGE -> "EDGE"
                        TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_UMTS ->
                            "HSPA"
                        TelephonyManager.NETWORK_TYPE_GPRS -> "GPRS"
                        TelephonyManager.NETWORK_TYPE_HSDPA -> "HSPA"
                        TelephonyManager.NETWORK_TYPE_HSUPA -> "HSPA"
                        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                        TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                        TelephonyManager.NETWORK_TYPE_UNKNOWN -> "?"
                        else -> "?"
                    }
                } else "?"
            } catch (e: java.lang.Exception) {
                "?"
            }
        } else {
            "?"
        }
    }

    /**
     * Formats the current time in the default locale and time zone as year-month-day, then hours
     * on a 24-hour clock, minutes and seconds. On an exception it prints the stack trace and
     * returns an empty string, never null.
     */
    fun getSystemCurrentTime() : String? {
        return try {
            val now: Date = Date(System.currentTimeMillis())
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.format(now)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Nothing is caught here, so a NameNotFoundException from getPackageInfo reaches the caller.
     */
    fun getAppVersion(context: Context): String {
        val packageManager = context.packageManager
        return packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    /**
     * Both arguments are epoch milliseconds, and the difference is truncated toward zero. For
     * example, 1000 and 3700 give "2 seconds", and a reversed pair gives a negative count.
     */
    fun getTimeDifferenceInSeconds(apiCalledTime: Long, currentTime: Long): String {
        val diff: Long = currentTime - apiCalledTime
        return TimeUnit.MILLISECONDS.toSeconds(diff).toString() + " seconds"
    }

    /**
     * Appends three spaces after the text, then a two-space string whose first character is drawn
     * as the drawable through ImageSpan, so the icon trails the text with a gap. Clearing
     * transformationMethod stops a password or all-caps transformation from changing the spanned
     * text.
     */
    fun showSpanView(
        context: Context, filteredString: String, drawable: Int, view: TextView
    ) {
        val content = SpannableStringBuilder()
        content.append("$filteredString   ")
        val imageSpan = SpannableString("  ")
        imageSpan.setSpan(
            ImageSpan(context, drawable),
            0,
            1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        content.append(imageSpan)
        view.transformationMethod = null
        view.setText(content, TextView.BufferType.SPANNABLE)
    }

    /**
     * Moves the view 25 px right and back. Each run lasts 80 ms, and repeatCount 3 with REVERSE
     * gives four runs (out, back, out, back), about 320 ms in total, ending at the start position.
     */
    fun shakeAnimationInView(view: View?) {
        val shakeAnimation = TranslateAnimation(0f, 25f, 0f, 0f)
        shakeAnimation.duration = 80
        shakeAnimation.repeatCount = 3
        shakeAnimation.repeatMode = Animation.REVERSE
        view?.startAnimation(shakeAnimation)
    }

    /**
     * The shared hex-or-default rule: a non-empty string that HexColorValidator accepts is parsed
     * with Color.parseColor, and anything else uses the defaultColor resource.
     */
    fun updateTextColor(
        context: Context, view: TextView?, color: String?,
        defaultColor: Int
    ) {
        if (color.isNullOrEmpty().not() && HexColorValidator.isValid(color)) {
            view?.setTextColor(Color.parseColor(color))
        } else {
            view?.setTextColor(ContextCompat.getColor(context, defaultColor))
        }
    }

    /**
     * Tints the existing background instead of replacing it. mutate keeps the tint from spreading
     * to other views that share the same drawable from resources. A view without a background is
     * left unchanged whatever the color.
     */
    fun updateBackgroundColor(
        context: Context, view: View?, color: String?,
        defaultColor: Int
    ) {
        if (color.isNullOrEmpty().not() && HexColorValidator.isValid(color) && view?.background != null) {
            val wrappedDrawable = DrawableCompat.wrap(view.background!!)
            wrappedDrawable.mutate()
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(color))
        } else {
            view?.background?.also {
                val wrappedDrawable: Drawable = DrawableCompat.wrap(it)
                wrappedDrawable.mutate()
                DrawableCompat.setTint(wrappedDrawable, context.resources.getColor(defaultColor))
            }
        }
    }

    /**
     * Only a valid hex color is applied. A missing or invalid one leaves the current scrim as it
     * is, with no fallback color.
     */
    fun updateContentScrimColor(
        view: CollapsingToolbarLayout?, color: String?
    ) {
        if (color.isNullOrEmpty().not() && HexColorValidator.isValid(color) && view?.contentScrim != null) {
            val wrappedDrawable = DrawableCompat.wrap(view.contentScrim!!)
            wrappedDrawable.mutate()
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(color))
        }
    }

    /**
     * With a valid hex color, the single-argument setColorFilter is used, whose mode is SRC_ATOP;
     * the fallback uses SRC_IN. Both recolor the image while keeping its alpha shape.
     */
    fun updateSVGColor(
        context: Context, view: ImageView, color: String?,
        defaultColor: Int
    ) {
        if (color.isNullOrEmpty().not() && HexColorValidator.isValid(color)) {
            view.setColorFilter(Color.parseColor(color))
        } else {
            view.setColorFilter(
                context.resources.getColor(defaultColor), android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * The filter is set on the drawable instance itself, so it shows wherever that instance is
     * drawn. Both branches use SRC_IN.
     */
    fun updateSVGColor(
        context: Context, view: Drawable, color: String?,
        defaultColor: Int
    ) {
        if (color.isNullOrEmpty().not() && HexColorValidator.isValid(color)) {
            view.colorFilter = android.graphics.PorterDuffColorFilter(
                Color.parseColor(color), android.graphics.PorterDuff.Mode.SRC_IN
            )
        } else {
            view.colorFilter = android.graphics.PorterDuffColorFilter(
                context.resources.getColor(defaultColor), android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Sets a 3 px stroke on the background, which must be a GradientDrawable or the cast throws
     * ClassCastException. An invalid color falls back to the defaultColor resource through the
     * overload below, and a view without a background is left unchanged.
     */
    fun updateStrokeColor(
        context: Context, view: View?, color: String?,
        defaultColor: Int
    ) {
        if (color.isNullOrEmpty().not() && view?.background != null && HexColorValidator.isValid(
                color
            )
        ) {
            val shape = view.background as GradientDrawable
            shape.mutate()
            shape.setStroke(3, Color.parseColor(color))
        } else if (view?.background != null) {
            updateStrokeColor(context, view, defaultColor)
        }
    }

    /**
     * When the caller gives no color resource, this default is used. The stroke width 3 is in
     * pixels, not dp.
     */
    fun updateStrokeColor(
        context: Context, view: View?,
        color: Int = R.color.payu_color_338f9dbd
    ) {
        if ((view?.background) != null) {
            val shape = view.background as GradientDrawable
            shape.mutate()
            shape.setStroke(3, ContextCompat.getColor(context, color))
        }
    }

    /**
     * Only buttons that have text are recolored. An invalid or missing color leaves the current
     * text color.
     */
    fun updateButtonTextColor(view: Button?, color: String?) {
        if (color.isNullOrEmpty().not() && view != null && view.text.isNullOrEmpty()
                .not() && HexColorValidator.isValid(
                color
            )
        ) {
            view.setTextColor(Color.parseColor(color))
        }
    }

    /**
     * The dialog's content must already exist, as it does after show(), because the progress bar
     * is looked up by id and used without a null check.
     */
    fun changeProgressDialog(progressDialog: ProgressDialog, color: String?) {
        if (color.isNullOrEmpty()
                .not() && HexColorValidator.isValid(color)
        ) {
            progressDialog.findViewById<ProgressBar>(android.R.id.progress)
                .indeterminateDrawable.setColorFilter(
                    Color.parseColor(color),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
        }
    }

    /**
     * Tints only the indeterminate spinner. An invalid color or a null bar changes nothing.
     */
    fun changeProgressBarColor(progressBar: ProgressBar?, color: String?) {
        if (color.isNullOrEmpty()
                .not() && HexColorValidator.isValid(color)
        ) {
            progressBar?.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(color))
        }
    }

    fun changeSwitchTrackAndThumbColor(
        context: Context,
        switchCompat: SwitchCompat,
        color: String?,
        defaultColor: Int
    ) {

        // An invalid or missing hex color falls back to the defaultColor resource for both the
        // track and the thumb.
        val defaultPrimaryColor = ContextCompat.getColor(context, defaultColor)
        val colorPrimary = if (color.isNullOrEmpty()
                .not() && HexColorValidator.isValid(color)
        ) {
            Color.parseColor(color)
        } else {
            defaultPrimaryColor
        }

        // ColorStateList returns the first entry that matches, and the empty state set matches any
        // state. state_checked must therefore come first, or the gray entry would always win.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )

        // TRACK: translucent primary color when checked, translucent gray otherwise
        val trackColors = intArrayOf(
            ColorUtils.setAlphaComponent(colorPrimary, 77),
            ColorUtils.setAlphaComponent(Color.GRAY, 77)
        )

        // THUMB: Match the thumb to the primary color when checked
        val thumbColors = intArrayOf(
            colorPrimary,
            Color.GRAY
        )

        // The track alpha of 77 out of 255 is about 30% opacity. The tint lists are applied
        // through DrawableCompat wrappers of the switch's current drawables.
        DrawableCompat.setTintList(
            DrawableCompat.wrap(switchCompat.trackDrawable),
            ColorStateList(states, trackColors)
        )

        DrawableCompat.setTintList(
            DrawableCompat.wrap(switchCompat.thumbDrawable),
            ColorStateList(states, thumbColors)
        )

    }

    /**
     * Resolves the drawable with the context's theme, so theme attributes inside it resolve. The
     * result can be null.
     */
    internal fun getDrawable(context: Context, resID: Int): Drawable? {
        return ResourcesCompat.getDrawable(context.resources, resID, context.theme)
    }

    /**
     * Requests focus first so the input method has a target, then forces the keyboard up through
     * the toggle call.
     */
    internal fun showSoftKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
    }

    /**
     * Clears focus first, then hides the keyboard using this view's window token.
     */
    fun hideSoftKeyboard(view: View) {
        view.clearFocus()
        val imm = view.context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Restarts the animation every time it ends. The restart is posted to this view, so it runs on
     * the next main-thread message instead of inside the end callback. If the resource cannot be
     * inflated, avd is null and the view's image is cleared.
     */
    internal fun AppCompatImageView.applyLoopingAnimatedVectorDrawable(@DrawableRes avdResId: Int) {
        val avd = AnimatedVectorDrawableCompat.create(context, avdResId)

        avd?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                post { avd.start() }
            }
        })

        setImageDrawable(avd)
        avd?.start()
    }

    /**
     * Works the same way, but inflates with the given activity, so the activity's theme resolves
     * the drawable.
     */
    internal fun AppCompatImageView.applyLoopingAnimatedVectorDrawable(@DrawableRes avdResId: Int, activity: Activity) {
        val avd = AnimatedVectorDrawableCompat.create(activity, avdResId)

        avd?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                post { avd.start() }
            }
        })

        setImageDrawable(avd)
        avd?.start()
    }

    /**
     * Loops the loader animation on the given view. A null view does nothing.
     */
    internal fun setPayUDialogSettings(view: AppCompatImageView?, activity: Activity) {
        view?.applyLoopingAnimatedVectorDrawable(
            R.drawable.payu_loader, activity
        )
    }

    /**
     * Drops the references without dismissing anything. A bar or dialog that is on screen stays
     * there, but this object no longer holds its activity through it.
     */
    internal fun clearContextRefs() {
        snackBarIcon = null
        snackbar = null
        snackBarText = null
        progressDialog = null
    }

    /**
     * A null activity returns at once. When no app can handle ACTION_VIEW for the URL,
     * resolveActivity returns null and nothing is started.
     */
    internal fun openPrivacyUrl(activity: Activity?) {
        val url = "https://privacy.example/privacy-policy"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.resolveActivity(activity?.packageManager ?: return)?.let {
            activity.startActivity(intent)
        }
    }

}
