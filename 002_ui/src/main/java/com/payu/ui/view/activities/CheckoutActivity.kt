package com.payu.ui.view.activities

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OfferDetailsCallback
import java.util.Stack

/**
 * The companion functions take the activity explicitly and act on its view fields. Because those
 * fields are nullable and reached through safe calls, an unbound view turns an update into a
 * no-op.
 */
class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Holds one entry per showFragment call, newest on top. popBackStackOnFlag pops from it.
     */
    var fragmentStack: Stack<FragmentModel> = Stack()

    var closeIcon: ImageView? = null
    var closeIcon2: ImageView? = null
    var closeIcon4: ImageView? = null
    var titleText: TextView? = null
    var headerText: TextView? = null
    var footerText: TextView? = null
    var amountText2: TextView? = null
    var headerIcon: ImageView? = null
    var appBarLayout: AppBarLayout? = null
    var checkoutLayout: ConstraintLayout? = null
    var dynamicLayout: LinearLayout? = null
    var cardBrandIcon: ImageView? = null
    var otpEditText: EditText? = null
    var cvvEditText: EditText? = null
    var errorText: TextView? = null
    var headerText2: TextView? = null
    var cardErrorText: TextView? = null
    var consentText: TextView? = null
    var containerLayout: LinearLayout? = null
    var payButton: Button? = null
    var contentView: View? = null
    var secondaryView: View? = null
    var arrowImage: ImageView? = null
    var logoCard: CardView? = null
    var offerText: TextView? = null
    var appBarContainer: ConstraintLayout? = null
    var offerLayout: ConstraintLayout? = null
    var rootLayout: ConstraintLayout? = null
    var otpProgressBar: ProgressBar? = null

    var savedCardOption: SavedCardOption? = null

    var isProcessing = false
    var selectedPaymentOption: PaymentOption? = null
    var startTime: Long = 0L
    var cardToken: String? = null
    var analyticsId: String? = null
    var phoneNumber2: String? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var bottomSheetVisible: Boolean = false

    var bottomLayout: ConstraintLayout? = null
    var bottomSheetType: BottomSheetType? = null
    var orderDetailsList: java.util.ArrayList<OrderDetails>? = null

    var viewModel: CheckoutViewModel? = null

    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    companion object {

        /**
         * Hands the bundle to the view model and fetches the offer details.
         * @param context The activity.
         * @param data The bundle passed to the view model.
         */
        fun initialize(context: CheckoutActivity, data: Bundle?) {
            // The bundle goes to the view model before the offer fetch. If either viewModel or
            // SdkUiInitializer.apiLayer is null, offer details are not fetched.
            context.viewModel?.initialize(data)
            val viewModel = context.viewModel
            val apiLayer = SdkUiInitializer.apiLayer
            if (viewModel != null && apiLayer != null) {
                apiLayer.fetchOfferDetails(OfferDetailsCallback(viewModel))
            }
        }

        /**
         * Shows the provided fragment model.
         * @param context The activity.
         * @param data FragmentModel to display.
         */
        fun showFragment(context: CheckoutActivity, data: FragmentModel) {
            context.dismissProgressDialog()
            // Only the tag "DynamicFragment" uses dynamic_fragment, where add layers the fragment
            // over those already there. Every other tag uses replace in fragment_container.
            when (data.tag == "DynamicFragment") {
                true -> {
                    context.dismissProgressDialog()
                    val fragmentTransaction = context.supportFragmentManager.beginTransaction()
                    context.appBarLayout?.setExpanded(false, true)
                    context.viewModel?.isDynamicFragmentShown?.value = true
                    // Each dynamic model gets a BackPressHandler built from itself.
                    data.handleBackPress = BackPressHandler(data)
                    context.dynamicLayout?.visibility = View.VISIBLE
                    // The model is pushed before the commit. If data.fragment is null, the !!
                    // below throws NullPointerException after the push and after the layout
                    // visibility has changed.
                    context.fragmentStack.add(data)
                    // With addToBackStack the transaction is recorded under data.tag, so
                    // popBackStack undoes it. Otherwise the fragment is only tagged, and back
                    // navigation does not remove it.
                    if (data.addToBackStack) {
                        fragmentTransaction.add(
                            R.id.dynamic_fragment,
                            data.fragment!!
                        ).addToBackStack(data.tag).commit()
                    } else {
                        fragmentTransaction.add(
                            R.id.dynamic_fragment,
                            data.fragment!!,
                            data.tag
                        ).commit()
                    }
                    // This forces the queued commit to run now, so the fragment is attached before
                    // offerLayout is hidden and the dialog is dismissed.
                    context.supportFragmentManager.executePendingTransactions()
                    context.offerLayout?.visibility = View.GONE
                    context.dismissProgressDialog()
                }

                false -> {
                    // Removing every attached fragment also removes any bottom sheet shown through
                    // this manager. Each removal is its own commit, and all of them run in order,
                    // before the replace, when executePendingTransactions is called below.
                    if (data.tag == "PaymentOptionFragment") {
                        context.supportFragmentManager.fragments.forEach { fragment ->
                            context.supportFragmentManager.beginTransaction().remove(fragment)
                                .commit()
                        }
                    }
                    val fragmentTransaction = context.supportFragmentManager.beginTransaction()
                    context.checkoutLayout?.visibility = View.VISIBLE
                    context.dynamicLayout?.visibility = View.GONE
                    context.fragmentStack.add(data)
                    if (data.addToBackStack) {
                        fragmentTransaction.replace(
                            R.id.fragment_container,
                            data.fragment!!
                        ).addToBackStack(data.tag).commit()
                    } else {
                        fragmentTransaction.replace(
                            R.id.fragment_container,
                            data.fragment!!,
                            data.tag
                        ).commit()
                    }
                    // This runs the queued removals and the replace synchronously, so the new
                    // fragment is attached before this method returns.
                    context.supportFragmentManager.executePendingTransactions()
                    context.dismissProgressDialog()
                }
            }
        }

        /**
         * Shows a snackbar message.
         * @param context The activity.
         * @param data The event containing the message.
         */
        fun showSnackBarMessage(context: CheckoutActivity, data: Event<*>) {
            // A null content is turned into the text "null" by toString.
            ViewUtils.showSnackBar(
                data.contentIfNotHandled.toString(), R.drawable.payu_cards_placeholder, context
            )
        }

        /**
         * Sets the title text.
         * @param context The activity.
         * @param data The title string.
         */
        fun setTitleText(context: CheckoutActivity, data: String?) {
            context.titleText?.text = data
        }

        /**
         * Sets the text of amountText2.
         * @param context The activity.
         * @param data The text to show.
         */
        fun setSubtitleText(context: CheckoutActivity, data: String?) {
            context.amountText2?.text = data
        }

        /**
         * Shows the merchant logo.
         * @param context The activity.
         * @param data ImageDetails for the logo.
         */
        fun showMerchantLogo(context: CheckoutActivity, data: ImageDetails?) {
            context.logoCard?.visibility = View.VISIBLE
            ImageViewUtils.setImage(
                context.findViewById<ImageView>(R.id.img_merchant_logo),
                data
            )
        }

        /**
         * Shows a bottom sheet, built with the BottomSheetManager when one is given.
         * @param context The activity.
         * @param data Pair of int and BottomSheetManager.
         */
        fun showBottomSheetWithManager(
            context: CheckoutActivity, data: Pair<Int, BottomSheetManager?>
        ) {
            // A null manager falls back to the single-argument factory.
            context.bottomSheet = data.second?.let {
                RoundedCornerBottomSheet.newInstance(
                    data.first, it
                )
            } ?: RoundedCornerBottomSheet.newInstance(data.first)
            // Every sheet uses the tag "bottomSheetFragment". The bottomSheet field keeps only the
            // most recent instance.
            context.bottomSheet?.show(
                context.supportFragmentManager,
                "bottomSheetFragment"
            )
        }

        /**
         * Shows a bottom sheet with a boolean flag unless bottomSheetVisible is set.
         * @param context The activity.
         * @param data Pair of int and Boolean.
         */
        fun showBottomSheetWithFlag(context: CheckoutActivity, data: Pair<Int, Boolean>) {
            // Only this variant respects bottomSheetVisible. The other show methods create a new
            // sheet regardless of it.
            if (!context.bottomSheetVisible) {
                context.bottomSheet =
                    RoundedCornerBottomSheet.newInstance(data.first, data.second)
                context.bottomSheet?.show(
                    context.supportFragmentManager,
                    "bottomSheetFragment"
                )
            }
        }

        /**
         * Shows the L1 bottom sheet.
         * @param context The activity.
         * @param data Pair of int and Any?.
         */
        fun showL1BottomSheet(context: CheckoutActivity, data: Pair<Int, Any?>) {
            // Only this path sets bottomSheetType. The other show methods leave the previous value
            // in place.
            context.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
            context.bottomSheet =
                RoundedCornerBottomSheet.newInstance(data.first)
            context.bottomSheet?.show(
                context.supportFragmentManager,
                "bottomSheetFragment"
            )
        }

        /**
         * Shows or hides the offer text.
         * @param context The activity.
         * @param data Event containing visibility.
         */
        fun setStatusVisibility(context: CheckoutActivity, data: Event<*>) {
            // Comparing with true means null or any non-Boolean content hides the text.
            if (data.contentIfNotHandled == true) {
                context.offerText?.visibility = View.VISIBLE
            } else {
                context.offerText?.visibility = View.GONE
            }
        }

        /**
         * Handles progress dialog visibility.
         * @param context The activity.
         * @param data Show or hide the dialog.
         */
        fun handleProgressDialog(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // This handler and handleProgressFlag differ only in the argument passed to
                // showProgressDialog.
                context.showProgressDialog(true)
            } else {
                context.dismissProgressDialog()
            }
        }

        /**
         * Handles a progress event.
         * @param context The activity.
         * @param data The event.
         */
        fun handleProgressEvent(context: CheckoutActivity, data: Event<*>) {
            if (data.contentIfNotHandled == true) {
                // This uses the ViewUtils dialog, not the activity's showProgressDialog and
                // dismissProgressDialog used by the neighbouring handlers.
                ViewUtils.showProgressDialog(context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        /**
         * Handles progress dialog visibility from a flag.
         * @param context The activity.
         * @param data Show or hide the dialog.
         */
        fun handleProgressFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.showProgressDialog(false)
            } else {
                context.dismissProgressDialog()
            }
        }

        /**
         * Handles an error response.
         * @param context The activity.
         * @param data The error response.
         */
        fun handleError(context: CheckoutActivity, data: ErrorResponse) {
            // The listener is told before finishing. With no listener, the activity still finishes
            // and the error is not reported anywhere.
            SdkUiInitializer.checkoutProListener?.onError(data)
            context.finish()
        }

        /**
         * Handles flow completion.
         * @param context The activity.
         * @param data True if flow is complete.
         */
        fun handleFlowComplete(context: CheckoutActivity, data: Boolean) {
            // A false value does nothing; it does not reopen or reset anything.
            if (data) {
                context.dismissProgressDialog()
                context.finish()
            }
        }

        /**
         * Sets the visibility of the bottom view.
         * @param context The activity.
         * @param data True to hide, false to show.
         */
        fun setBottomViewVisibility(context: CheckoutActivity, data: Boolean) {
            // The flag is inverted: true hides rootLayout.
            if (data) {
                context.rootLayout?.visibility = View.GONE
            } else {
                context.rootLayout?.visibility = View.VISIBLE
            }
        }

        /**
         * Sets the back button visibility in the action bar.
         * @param context The activity.
         * @param data True to hide, false to show.
         */
        fun setBackButtonVisibility(context: CheckoutActivity, data: Boolean) {
            // The flag is inverted: true removes the up button.
            if (data) {
                context.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            } else {
                context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }

        /**
         * Sets the app bar expanded state.
         * @param context The activity.
         * @param data True to expand, false to collapse.
         */
        fun setAppBarExpanded(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.appBarLayout?.setExpanded(true)
            } else {
                context.appBarLayout?.setExpanded(false)
            }
        }

        /**
         * Hides the keyboard if flag is true.
         * @param context The activity.
         * @param data True to hide keyboard.
         */
        fun hideKeyboardOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                ViewUtils.hideSoftKeyboard(context)
            }
        }

        /**
         * Pops the back stack if flag is true.
         * @param context The activity.
         * @param data True to pop back stack.
         */
        fun popBackStackOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // popBackStack only reverts transactions committed with addToBackStack, but
                // fragmentStack gets every shown model. One entry is popped from each, and the
                // isNotEmpty check keeps Stack.pop from throwing EmptyStackException.
                context.supportFragmentManager.popBackStack()
                if (context.fragmentStack.isNotEmpty()) {
                    context.fragmentStack.pop()
                }
            }
        }

        /**
         * Shows a snackbar model.
         * @param context The activity.
         * @param data Model containing message and icon.
         */
        fun showSnackBarModel(context: CheckoutActivity, data: SnackBarModel?) {
            data?.let {
                ViewUtils.showSnackBar(it.message, it.icon, context)
            }
        }

        /**
         * Dismisses the bottom sheet when the flag is true.
         * @param context The activity.
         * @param data True to dismiss.
         */
        fun handleReset(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.dismissBottomSheet()
            }
        }

        /**
         * Shows the saved card option.
         * @param context The activity.
         * @param data The saved card option.
         */
        fun showSavedCard(context: CheckoutActivity, data: SavedCardOption?) {
            data?.let {
                // contentView is passed as is and may be null.
                context.bindSavedCardOption(data, context.contentView)
            }
        }

        /**
         * Shows the Sodexo card option.
         * @param context The activity.
         * @param data The Sodexo card option.
         */
        fun showSodexoCard(context: CheckoutActivity, data: SodexoCardOption?) {
            data?.let {
                context.bindSodexoCardOption(data, context.contentView)
            }
        }

        /**
         * Sets up the dialog buttons on the content view when the flag is true.
         * @param context The activity.
         * @param data True to set up the buttons.
         */
        fun showAnchorView(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.setupDialogButtons(context.contentView)
            }
        }

        /**
         * Updates the order summary on the content view when the flag is true.
         * @param context The activity.
         * @param data True to update.
         */
        fun hideAnchorView(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.updateOrderSummary(context.contentView)
            }
        }

        /**
         * Binds the offer views on the content view when the flag is true.
         * @param context The activity.
         * @param data True to bind.
         */
        fun dismissAnchorView(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.bindOfferViews(context.contentView)
            }
        }

        /**
         * Sets up the offer breakup view on the content view when the flag is true.
         * @param context The activity.
         * @param data True to set up.
         */
        fun activateAnchorView(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.setupOfferBreakupView(context.contentView)
            }
        }

        /**
         * Shows the payment option and binds it to the view.
         * @param context The activity.
         * @param data The payment option.
         */
        fun showPaymentOption(context: CheckoutActivity, data: PaymentOption?) {
            data?.let {
                // The selection is stored before binding. A null option leaves the previous
                // selection unchanged.
                context.selectedPaymentOption = it
                context.bindPaymentOption(it, context.contentView)
            }
        }
    }
}
