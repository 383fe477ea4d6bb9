/*
 * Holds shared UI helpers for the checkout screens: a custom snackbar at the top of the screen, a
 * network check, the toolbar title, and image tooltips. The snackbar keeps its bar and inner views
 * in static fields, so later calls in the same activity can update the text in place. Its dismiss
 * callback and close button both clear those fields. For tooltips, showToolTipFromModel builds the
 * view with createToolTipLayout, then hands it to showToolTipView, which styles a ViewToolTip and
 * posts a PopupPositioner to run later.
 */
package com.payu.ui.model.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PayuToolbar
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.widgets.PopupPositioner
import com.payu.ui.model.widgets.ViewToolTip

@SuppressLint("PrivateResource")
object UiUtils {

    /**
     * The bar currently on screen, or null when none is shown; showSnackbar, the dismiss callback
     * and SnackbarDismissListener all read and reset it.
     */
    internal var snackbar: Snackbar? = null
    private var snackbarDuration: Int = 0
    private var snackbarPosition: Int = 0
    /**
     * Views inside the inflated custom layout of the current bar; a repeated message updates these
     * instead of building a new bar.
     */
    internal var snackbarMessage: TextView? = null
    internal var snackbarIcon: ImageView? = null
    private var progressDialog: ProgressDialog? = null

     /**
      * Does nothing when the activity is null, finishing or destroyed, or when the message is null
      * or empty. A bar that is already shown and attached to this activity's clCheckout is reused;
      * otherwise a new one is built, styled and shown.
      */
     fun showSnackbar(message: String?, iconID: Int? = null, activity: Activity?) {

         if (activity == null || activity.isFinishing || activity.isDestroyed) return
        //Details specified

        if (!message.isNullOrEmpty()) {

            // Compares the bar's parent by identity with this activity's clCheckout, so a bar
            // still shown in another activity is never reused here.
            if (snackbar?.isShown == true &&
                snackbar?.view?.parent === activity.findViewById<View>(R.id.clCheckout)
            ) {
                //snackbar already in progress
                snackbarMessage?.text = message
                // A null iconID leaves the icon from the earlier message in place.
                if (iconID !=null)snackbarIcon?.setImageResource(iconID)
            } else {
                //snackbar created
                val snackBarParentLayout: CoordinatorLayout =
                    activity.findViewById(R.id.clCheckout)

                // The built-in text stays empty because the content comes from the custom layout
                // added below. LENGTH_INDEFINITE keeps the bar up until it is closed or dismissed.
                snackbar = Snackbar.make(snackBarParentLayout, "", Snackbar.LENGTH_INDEFINITE)
                snackbar?.animationMode = Snackbar.ANIMATION_MODE_FADE
                snackbar?.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        // Identity check: when an older bar finishes dismissing after a newer one
                        // took its place, it must not clear the newer bar's fields.
                        if (snackbar === transientBottomBar) {
                            snackbar = null
                            snackbarMessage = null
                            snackbarIcon = null
                        }
                    }
                })

                // The cast throws if the Material library hands back a view that is not a
                // SnackbarLayout.
                val snackbarLayout = snackbar?.view as Snackbar.SnackbarLayout

                // Made transparent so only the custom layout's own tinted background is visible.
                snackbarLayout.setBackgroundColor(Color.TRANSPARENT)

                // The new views go into static fields, so the Activity they belong to stays
                // referenced until the bar is dismissed and they are cleared.
                val snackbarView: View = activity.layoutInflater.inflate(R.layout.payu_custom_snackbar, null)

                snackbarMessage = snackbarView.findViewById(R.id.tvSnackBarMessage)
                snackbarMessage?.text = message

                snackbarIcon = snackbarView.findViewById(R.id.ivSnackBarIcon)
                if(iconID !=null)snackbarIcon?.setImageResource(iconID)

                val ivSnackBarClose = snackbarView.findViewById<ImageView>(R.id.ivSnackBarClose)
                ivSnackBarClose.setOnClickListener(SnackbarDismissListener)

                val rlSnackBar: ConstraintLayout = snackbarView.findViewById<ConstraintLayout>(R.id.rlSnackBar)


                //dark colorPrimary gets a light snackbar, light colorPrimary a dark one
                if (ColorUtils.calculateLuminance(
                        resolveColor(
                            activity.applicationContext,
                            R.color.one_payu_colorPrimary
                        )
                    ) < 0.5
                ) {

                    // Example: a pure black colorPrimary has luminance 0.0, so this branch gives a
                    // white bar with black text. In this branch the close icon keeps the tint from
                    // its layout.
                    rlSnackBar.background.setTint(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_ffffff
                        )
                    )
                    snackbarMessage?.setTextColor(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_000000
                        )
                    )
                    // The non-null assertion throws if payu_custom_snackbar has no ivSnackBarIcon.
                    ImageViewCompat.setImageTintList(
                        snackbarIcon!!, ColorStateList.valueOf(
                            resolveColor(
                                activity.applicationContext,
                                R.color.payu_color_50000000
                            )
                        )
                    )

                } else {
                    //light colorPrimary
                    rlSnackBar.background.setTint(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_000000
                        )
                    )
                    snackbarMessage?.setTextColor(
                        resolveColor(
                            activity.applicationContext,
                            R.color.payu_color_ffffff
                        )
                    )
                    ImageViewCompat.setImageTintList(
                        snackbarIcon!!,
                        ColorStateList.valueOf(
                            resolveColor(
                                activity.applicationContext,
                                R.color.payu_color_ffffff
                            )
                        )
                    )
                    ImageViewCompat.setImageTintList(
                        ivSnackBarClose,
                        ColorStateList.valueOf(
                            resolveColor(
                                activity.applicationContext,
                                R.color.payu_color_ffffff
                            )
                        )
                    )
                }

                // Padding is removed so the custom view fills the bar edge to edge. Index 0 places
                // it before the bar's built-in children.
                snackbarLayout.setPadding(0, 0, 0, 0);
                snackbarLayout.addView(snackbarView, 0);
                // The cast needs the bar to sit directly in a CoordinatorLayout, which is why
                // clCheckout is looked up with that type.
                val parentParams = snackbarLayout?.layoutParams as CoordinatorLayout.LayoutParams

                // TOP gravity moves the bar from its default bottom position.
                parentParams.gravity = Gravity.TOP
                //render snackbar at top over toolbar
                parentParams.topMargin =
                    activity.resources.getDimension(R.dimen.payu_dimen_19dp).toInt()
                snackbarLayout.layoutParams = parentParams
                snackbar?.show()

            }

        }
    }

    /**
     * A single shared listener that acts on whatever bar is in the static field, not on the bar
     * that owns the tapped button. Because the fields are cleared here right away, the later
     * onDismissed callback finds snackbar null and its identity check skips the clearing.
     */
    private object SnackbarDismissListener : View.OnClickListener{
        override fun onClick(v: View?) {
            if (snackbar != null && snackbar?.isShown == true){
                snackbar?.dismiss()
                snackbar = null
                snackbarMessage = null
                snackbarIcon = null
            }
        }

    }

    /**
     * Returns the resource color resolved against the given context, as an ARGB int.
     */
    fun resolveColor(context: Context, colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

     /**
      * Returns true only when the active network carries Wi-Fi, cellular or Ethernet. Any other
      * transport, or no active network, gives false. Only the transport type is checked, not
      * whether the network actually reaches the internet.
      */
     fun isNetworkAvailable(context: Context): Boolean {

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


        // activeNetwork and getNetworkCapabilities exist from API 23, so older devices take the
        // NetworkInfo branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // check for active network
            val network = connectivityManager.activeNetwork ?: return false

            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            if (!(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return false
            }
        }else{
            //model < M
            //deprecated params , however below 23 supports

            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false

            if (!(activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                        activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET )) {
                return false
            }
        }
        return true
    }

    /**
     * Builds the toolbar from theme colors and a title made of the pay_merchant string, a space,
     * and the amount string. The merchant name is cut to at most 20 characters.
     */
    fun buildToolbar(context: Context, amount: Double?): PayuToolbar {
        val payuToolbar = PayuToolbar()

        payuToolbar.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.one_payu_baseTextColor
            )
        )
        payuToolbar.setBgColor(
            ContextCompat.getColor(
                context,
                R.color.one_payu_colorPrimary
            )
        )
        val formattedMerchantName = SdkUiInitializer.apiLayer?.config?.merchantName?.take(20)
        val amountText = if (amount != null) {
           // An extra amount is added to the base payment amount, e.g. a base of 100 and an amount
           // of 18.5 give 118.5. The next line formats that as "118.50".
           val displayAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.plus(amount)
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            val formattedAmount = String.format("%.2f", displayAmount)
            context.getString(R.string.amount_with_rupee_symbol, formattedAmount)
        } else {
            // With no extra amount, the base payment amount is passed to the string as it is,
            // without two-decimal formatting.
            context.getString(
                R.string.amount_with_rupee_symbol,
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
            )
        }

        payuToolbar.setTitle(
            context.getString(
                R.string.pay_merchant,
                formattedMerchantName
            ) + " " + amountText
        )
        return payuToolbar
    }

    /**
     * Returns without showing anything once the activity is finishing or destroyed. Otherwise it
     * builds the tooltip view from the model's title, description and image, then shows it above
     * the anchor.
     */
    fun showToolTipFromModel(
        activity: Activity,
        anchorView: View,
        parent: View?,
        toolTipModel: ToolTipModel
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
            showToolTipView(
                activity,
                anchorView,
                parent,
                createToolTipLayout(
                    title = toolTipModel.title,
                    description = toolTipModel.description,
                    activity = activity,
                    imageId = toolTipModel.imageId
                )
            )
        }

    private fun showToolTipView(
        activity: Activity,
        anchor: View,
        parent: View?,
        tooltipView: View
    ) {
        // With no parent, the tooltip is attached through the activity and anchor alone. With a
        // parent, that view is passed as well.
        var toolbarPosition: ViewToolTip = if (parent == null) {
            ViewToolTip.on(activity, anchor)
        } else {
            ViewToolTip.on(activity, parent, anchor)
        }

        // customView returns the ViewToolTip to keep configuring, so the result is stored back
        // into the variable.
        toolbarPosition = toolbarPosition.customView(tooltipView)

        toolbarPosition.tooltip.color = ContextCompat.getColor(activity.applicationContext,
            R.color.payu_tooltip_color
        )

        toolbarPosition.tooltip.setTooltipPadding(
            activity.resources.getDimension(R.dimen.payu_ck_left_padding)
                .toInt(), 0, activity.resources.getDimension(R.dimen.payu_ck_right_padding)
                .toInt(), 0
        )

        toolbarPosition.tooltip.corner =
            activity.resources.getDimension(R.dimen.payu_dimen_20dp).toInt()

        toolbarPosition.tooltip.arrowHeight =
            activity.resources.getDimension(R.dimen.payu_dimen_10dp)
                .toInt()
        toolbarPosition.tooltip.arrowWidth =
            activity.resources.getDimension(R.dimen.payu_dimen_7dp).toInt()

        toolbarPosition.tooltip.distanceWithView = 0
        // Auto-hide is turned off, and the tooltip sits right against the anchor with no gap,
        // above it.
        toolbarPosition.tooltip.setAutoHide(false)
        toolbarPosition.tooltip.duration = 1000L
        toolbarPosition.tooltip.position = ViewToolTip.Position.TOP

        var tooltipContext =
            toolbarPosition.tooltip.context

        // Positioning is scheduled only when the tooltip's context is an Activity. The root view
        // comes from ViewToolTip.instance, falling back to the window's decor view.
        if (tooltipContext is Activity) {

            var activity: Activity = tooltipContext as Activity
            val rootView =
                ((ViewToolTip.instance?.rootView) ?: activity.window.decorView)
                        as ViewGroup
            val anchorView: View? = ViewToolTip.instance?.anchorView

            // With no anchor on ViewToolTip.instance, no PopupPositioner is posted. Otherwise it
            // runs 100 ms later on the anchor's message queue.
            if (anchorView != null) {
                anchorView.postDelayed(PopupPositioner(toolbarPosition, rootView), 100)
            }
        }
        toolbarPosition.tooltip


    }

    /**
     * Inflates the tooltip layout and sizes it to 75% of the screen width, with the image a third
     * of that width. For example, a 1080 px screen gives an 810 px tooltip and a 270 px image.
     * Title, text and background colors come from resources.
     */
    private fun createToolTipLayout(
        title: String?,
        description: String?,
        activity: Activity,
        isImageVisible: Boolean = true,
        imageId: Int? = null
    ): View {

        val tooltipView: View =
            activity.layoutInflater
                .inflate(R.layout.custom_image_tooltip, null)
        val llToolTip = tooltipView.findViewById<ConstraintLayout>(R.id.llToolTip)
        val tvToolTipTitle: TextView = tooltipView.findViewById<TextView>(R.id.tvToolTiptitle)
        val tvToolTipContent: TextView = tooltipView.findViewById<TextView>(R.id.tvToolTipContent)
        val rlToolTip: ConstraintLayout = tooltipView.findViewById<ConstraintLayout>(R.id.rlToolTip)

        val metrics = DisplayMetrics()
        // Reads the display's full pixel width, not the width of any parent view.
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        val desiredWidth = (screenWidth * 0.75).toInt()
        val params = FrameLayout.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        rlToolTip.layoutParams = params

        tvToolTipTitle.text = title
        tvToolTipContent.text = description

        tvToolTipTitle.setTextColor(ContextCompat.getColor(activity.applicationContext,R.color.payu_tooltip_text));
        tvToolTipContent.setTextColor(ContextCompat.getColor(activity.applicationContext,R.color.payu_tooltip_text));
        llToolTip.setBackgroundColor(ContextCompat.getColor(activity.applicationContext,R.color.payu_tooltip_color));
        val ivToolTipImage: ImageView = tooltipView.findViewById<ImageView>(R.id.ivToolTipImage)

        ivToolTipImage.requestLayout()

        val layoutImageParams: ViewGroup.LayoutParams = ivToolTipImage.layoutParams
        // The width is set on the view's existing params object and takes effect at its next
        // layout.
        layoutImageParams.width = desiredWidth / 3
        // The image is shown only when imageId is given; isImageVisible keeps its default of true
        // because the caller never passes it.
        if (isImageVisible && imageId != null) {
            ivToolTipImage.setImageResource(imageId)
            ivToolTipImage.visibility = View.VISIBLE
        } else {
            ivToolTipImage.visibility = View.GONE
        }

        return tooltipView
    }
}
