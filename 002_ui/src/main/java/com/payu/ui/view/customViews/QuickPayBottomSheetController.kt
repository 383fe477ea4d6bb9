/*
 * Runs a quick pay bottom sheet that lists saved payment modes and turns user actions and
 * view-model events into work on the hosting activity. The sheet calls back into getInflatedView:
 * on the first inflation it builds the list with a QuickPayAdapter, and once sheetShown is set it
 * styles the Yes/No buttons of a confirmation sheet instead. observeViewModel must run after
 * viewModel is assigned; it ties each CheckoutViewModel LiveData to a handler here that shows or
 * dismisses sheets, pushes or pops fragments, toggles the progress dialog or launches
 * CheckoutActivity. fragmentStack is shared with the view model's back-press and cancel logic.
 */
package com.payu.ui.view.customViews

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OnQuickOptionAdapterListener
import com.payu.ui.model.adapters.QuickPayAdapter
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.Event

import java.util.ArrayList
import java.util.Stack

/**
 * Acts as listener for the sheets it opens, for the adapter rows and for offer validation, passing
 * itself in each role.
 */
class QuickPayBottomSheetController(
    context: FragmentActivity,
    quickPayList: ArrayList<PaymentMode>
) : RoundedCornerBottomSheet.OnBottomSheetListener, OnQuickOptionAdapterListener, ValidateOfferResultListener {

    val activity: FragmentActivity = context
    val paymentModes: ArrayList<PaymentMode> = quickPayList
    /**
     * Appends the current time in milliseconds to the class name, so controllers created in
     * different milliseconds get different tags.
     */
    val tag: String = QuickPayBottomSheetController::class.java.simpleName + System.currentTimeMillis()
    /**
     * Holds the listener from the latest validate call; onOfferValidated reports success to it.
     */
    var offerValidateListener: ValidateOfferResultListener? = null
    /**
     * While null, most handlers below do nothing and observeViewModel subscribes to nothing.
     */
    internal var viewModel: CheckoutViewModel? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var offerBottomSheet: RoundedCornerBottomSheet? = null
    var currentFragment: Fragment? = null
    /**
     * Stays false until showBottomSheet first runs; from then on every getInflatedView call takes
     * the button-styling branch.
     */
    var sheetShown = false
    /**
     * showFragment pushes onto this stack and popFragment pops it; the view model receives it on
     * back press and on cancel.
     */
    var fragmentStack: Stack<FragmentModel> = Stack<FragmentModel>()
    var adapter: QuickPayAdapter? = null

    // Back key on the quick pay dialog asks for exit confirmation; the event is not consumed
    private fun onDialogKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Reacting only to ACTION_DOWN handles one press once rather than on both key down and
            // key up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                viewModel?.handleBackPress(fragmentStack)
            }
        }
        // The sheet is made non-cancelable in getInflatedView, so passing the key on does not let
        // the back key dismiss it.
        return false
    }

    fun onCloseClicked(view: View?) {
        viewModel?.handleBackPress(fragmentStack)
    }

    /**
     * Close, detach and attach notifications from the sheet need no action here.
     */
    override fun handleBottomSheetClose() {

    }

    override fun getInflatedView(
        view: View,
        roundedCornerBottomSheet: RoundedCornerBottomSheet
    ) {
        if (sheetShown) {
            styleButtons(view)
        } else {
            val rvMain = view.findViewById<RecyclerView>(R.id.rv_main)
            val ivClose = view.findViewById<ImageView>(R.id.ivClose)
            // Taps outside the sheet and the back key cannot dismiss it; closing goes through
            // handleBackPress instead.
            roundedCornerBottomSheet.isCancelable = false
            // If the fragment has no dialog yet, no key listener is installed.
            val dialog: Dialog? = roundedCornerBottomSheet.dialog
            dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                onDialogKey(
                    dialog,
                    keyCode,
                    event
                )
            })
            adapter = QuickPayAdapter(
                paymentModes,
                this@QuickPayBottomSheetController
            )
            rvMain.setAdapter(adapter)
            rvMain.setLayoutManager(LinearLayoutManager(rvMain.context))
            ivClose.setOnClickListener(View.OnClickListener { onCloseClicked(it) })
        }
    }

    override fun bottomSheetDetach() {

    }

    override fun bottomSheetAttach() {

    }

    /**
     * Nothing is sent and loading is not raised when no view model is set or the payment type maps
     * to no offer category.
     */
    override fun validate(
        paymentOption: PaymentOption,
        onValidateOfferResultListener: ValidateOfferResultListener
    ) {
        offerValidateListener = onValidateOfferResultListener
        // The as? cast yields null when otherParams is not a HashMap; if the lookup returns null,
        // the template produces the text "null".
        val bin: String =
            "${Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String?, Any?>)}"
        val intentCategory =
            Utils.getCategoryForOffer(paymentOption.paymentType?.name)
        viewModel?.let {
            if (intentCategory != null) {
                it.loading.setValue(Event<Boolean>(true))
                // The view model is passed as the receiver of the validation result.
                SdkUiInitializer.getApiLayer()?.validateOfferDetails(
                    intentCategory,
                    null,
                    bin,
                    null,
                    it
                )
            }
        }
    }

    fun onOfferValidated(event: Event<Boolean>) {
        val contentHandled: Boolean? = event.getContentIfNotHandled()
        // Only content that comes back as true reports success and shows the applied dialog; false
        // or null does nothing.
        if (contentHandled == true) {
            offerValidateListener?.onValidateOfferResponse(true)
            OfferAppliedDialog(activity).showOfferAppliedDialog(null)
        }
    }

    /**
     * This controller's own result callback is a no-op; results go to offerValidateListener
     * instead.
     */
    override fun onValidateOfferResponse(isOfferValid: Boolean) {

    }

    /**
     * Posts the validation result as an event.
     */
    override fun showOfferView(showOffer: Boolean) {
        viewModel?.offerApplied?.value = Event<Boolean>(showOffer)
    }

    fun onProgressChanged(event: Event<Boolean>) {
        val show: Boolean? = event.getContentIfNotHandled()
        // Any value other than true, including null, hides the progress dialog.
        if (show == true) {
            ViewUtils.showProgressDialog(activity)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * model.fragment must be non-null, but the model is pushed onto fragmentStack before that is
     * checked.
     */
    fun showFragment(model: FragmentModel) {
        currentFragment = model.fragment
        val transaction: FragmentTransaction = activity.getSupportFragmentManager().beginTransaction()
        model.handleBackPress = FragmentBackPressHandler(model)
        fragmentStack.add(model)
        val fragment: Fragment = model.fragment!!
        // The fragment is laid over the activity's whole content view and put on the back stack so
        // popFragment can undo it.
        transaction.add(Window.ID_ANDROID_CONTENT, fragment, model.tag)
            .addToBackStack(null)
            .commit()
        // Runs the commit at once, so the fragment is attached before this method returns.
        activity.getSupportFragmentManager().executePendingTransactions()
    }

    /**
     * Removes currentFragment whatever the flag is, and leaves fragmentStack and the back stack
     * entry unchanged.
     */
    fun removeFragment(remove: Boolean) {
        if (null != currentFragment) {
            activity.getSupportFragmentManager().beginTransaction().remove((currentFragment)!!)
                .commit()
        }
        activity.getSupportFragmentManager().executePendingTransactions()
        currentFragment = null
    }

    override fun makePayment(paymentOption: PaymentOption, position: Int) {
        // The payment type is made into text by concatenation, so a null type is logged as "null".
        AnalyticsUtils.logProceedToPayFromQuickPay(
            activity,
            position,
            "" + paymentOption.getPaymentType(),
            paymentOption.getBankName()
        )
        // The option is marked as a quick pay transaction and sent on only when a view model is
        // set; the sheet is dismissed either way.
        viewModel?.let {
            paymentOption.setQuickPayTxn(true)
            SdkUiInitializer.getApiLayer()?.updatePaymentState(
                Utils.getPaymentModel(paymentOption, null),
                ViewUtils.getToolbar(activity, paymentOption.getAdditionalCharge())
            )
        }
        bottomSheet?.dismiss()
    }

    override fun otherOptionClicked() {
        AnalyticsUtils.logOtherFromQuickPay(activity)
        // The retryEvent observer then opens CheckoutActivity through openCheckout.
        viewModel?.retryEvent?.value = Event<Boolean>(true)
    }

    private fun openCheckout(event: Event<*>?) {
        // Proceeds only when the event yields true.
        if (event?.contentIfNotHandled != true) return
        bottomSheet?.dismiss()
        // Clears the selected offer before the full checkout starts.
        InternalConfig.selectedOfferInfo = null
        val intent = Intent(activity, CheckoutActivity::class.java)
        // The result comes back to the activity with REQUEST_CODE_SDK_INIT.
        activity.startActivityForResult(intent, SdkUiConstants.REQUEST_CODE_SDK_INIT)
    }

    /**
     * Every LiveData uses the activity as lifecycle owner; each call adds new observers, so
     * calling it twice runs each handler twice per change.
     */
    fun observeViewModel() {
        (viewModel?.offerApplied)?.observe(activity) { event ->
            this.onOfferValidated(event)
        }
        viewModel?.loading?.observe(
            activity
        ) { this.onProgressChanged(it) }
        viewModel?.dataCleared?.observe(
            activity
        ) { this.showFragment(it) }
        viewModel?.offerInfoLiveData?.observe(
            activity
        ) { this.removeFragment(it) }
        viewModel?.retryEvent?.observe(
            activity
        ) { this.openCheckout(it) }
        viewModel?.cancelConfirmation?.observe(
            activity
        ) { this.showBottomSheet(it) }
        viewModel?.cancelPayment?.observe(
            activity
        ) { this.dismissBottomSheet(it) }
        viewModel?.exitCheckout?.observe(
            activity
        ) { this.dismissOfferSheet(it) }
        viewModel?.loaderEvent?.observe(
            activity
        ) { this.notifyAdapter(it) }
        viewModel?.fragmentEvent?.observe(
            activity
        ) { this.popFragment(it) }
    }

    private fun showBottomSheet(it: Pair<Int, BottomSheetManager?>) {
        // Set before show so that the inflation of this sheet takes the button-styling branch.
        sheetShown = true
        val manager: BottomSheetManager? = it.second
        // it.first goes to newInstance together with the manager when one is given, or alone when
        // it is null.
        offerBottomSheet = if (manager != null) RoundedCornerBottomSheet.newInstance(
            it.first, manager
        ) else RoundedCornerBottomSheet.newInstance(it.first)
        offerBottomSheet?.setListener(this)
        offerBottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
    }

    /**
     * The flag is not read; any value dismisses the quick pay sheet.
     */
    fun dismissBottomSheet(dismiss: Boolean) {
        bottomSheet?.dismiss()
    }

    fun dismissOfferSheet(dismiss: Boolean) {
        offerBottomSheet?.dismiss()
    }

    fun notifyAdapter(event: Event<*>?) {
        // Redraws every row, since the event carries no position.
        adapter?.notifyDataSetChanged()
    }

    fun popFragment(pop: Boolean) {
        if (pop) {
            val manager = activity.getSupportFragmentManager()
            // popBackStack is asynchronous, while the matching pop of fragmentStack happens at
            // once.
            manager.popBackStack()
            // The emptiness check avoids an EmptyStackException when no model was pushed.
            if (!fragmentStack.isEmpty()) {
                fragmentStack.pop()
            }
            currentFragment = null
        }
    }

    fun styleButtons(view: View?) {
        val btnNo = view?.findViewById<Button>(R.id.btnNo)
        // Uses the configured primary color, with one_payu_colorPrimary as the fallback; a null
        // view leaves btnNo null.
        ViewUtils.updateBackgroundColor(
            activity, btnNo,
            SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(
            btnNo,
            SdkUiInitializer.getApiLayer()?.config?.baseTextColor
        )
        btnNo?.setOnClickListener { onNoClicked(it) }
        val tvYes = view?.findViewById<TextView>(R.id.tvYes)
        tvYes?.setOnClickListener { onYesClicked(it) }
    }

    fun onNoClicked(view: View?) {
        // The exitCheckout observer dismisses only the offer sheet, so the quick pay sheet stays open.
        viewModel?.exitCheckout?.value = true
    }

    fun onYesClicked(view: View?) {
        // The view model receives fragmentStack to cancel the checkout.
        viewModel?.cancelCheckout(fragmentStack)
    }

}
