/*
 * Shows and drives a bottom sheet of quick pay options over a FragmentActivity: the given payment
 * modes are listed in a RecyclerView through QuickPayAdapter, and the adapter callbacks, the close
 * icon and the back key become writes on the CheckoutViewModel's live data. observeViewModel links
 * each of those live data values to a handler here, so viewModel must be assigned and
 * observeViewModel called before any of these writes has an effect on screen. The one
 * getInflatedView callback serves two sheets, told apart by sheetShown: first the option list,
 * then, once showBottomSheet has run, the cancel confirmation. backStack and currentFragment track
 * fragments added on dataCleared and are cleared on cancel or fragmentEvent.
 */
package com.payu.ui.view.customViews

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.Event
import java.util.Stack

/**
 * Drives the quick pay bottom sheet: lists the quick pay options, handles cancel
 * confirmation and reacts to the view model's live data.
 */
class QuickPayController(
    val activity: FragmentActivity,
    val quickPayList: java.util.ArrayList<PaymentMode>
) :
    OnQuickOptionAdapterListener,
    RoundedCornerBottomSheet.OnBottomSheetListener,
    ValidateOfferResultListener {
    /**
     * Null until assigned from outside; while it is null most handlers skip their view model
     * writes.
     */
    internal var viewModel: CheckoutViewModel? = null
    /**
     * Appending the current time in milliseconds makes the tag differ per instance.
     */
    val tag =
        QuickPayController::class.java.simpleName + System.currentTimeMillis()
    /**
     * Dismissed on cancelPayment, on a retry event and after makePayment.
     */
    var offerSheet: RoundedCornerBottomSheet? = null
    /**
     * Holds the sheet last created by showBottomSheet; dismissed when exitCheckout fires.
     */
    var bottomSheet: RoundedCornerBottomSheet? = null
    var currentFragment: Fragment? = null
    /**
     * Once true, getInflatedView binds every later inflated view as the cancel confirmation
     * layout; nothing here sets it back to false.
     */
    var sheetShown = false
    /**
     * Mirrors fragments added by showFragment; every pop is guarded, so an empty stack is left as
     * it is.
     */
    val backStack = Stack<FragmentModel>()
    var adapter: QuickPayAdapter? = null

    /**
     * Does nothing while viewModel is null. Each observer is bound to the activity's lifecycle, so
     * it receives values only while the activity is at least started and is removed when the
     * activity is destroyed.
     */
    fun observeViewModel() {
        viewModel?.let {
            it.offerApplied.observe(activity, this::openNewPayment)
            it.loading.observe(activity, this::toggleProgressDialog)
            it.dataCleared.observe(activity, this::showFragment)
            it.offerInfoLiveData.observe(activity, this::removeFragment)
            it.retryEvent.observe(activity, this::startCheckoutActivity)
            it.cancelConfirmation.observe(activity, this::showBottomSheet)
            it.cancelPayment.observe(activity, this::dismissOfferSheet)
            it.exitCheckout.observe(activity, this::dismissBottomSheet)
            it.loaderEvent.observe(activity, this::refreshAdapter)
            it.fragmentEvent.observe(activity, this::popFragment)
        }
    }

    /** Binds the buttons of the cancel payment confirmation sheet. */
    fun bindViews(view: View?) {
        val btnNo = view?.findViewById<Button>(R.id.btnNo)
        ViewUtils.updateBackgroundColor(
            activity,
            btnNo,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(btnNo, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        // "No" only closes the confirmation, because exitCheckout reaches dismissBottomSheet; the
        // "Yes" text runs the full cancel in cancelPaymentClick.
        btnNo?.setOnClickListener { onConfirmClick(it) }
        view?.findViewById<TextView>(R.id.tvYes)?.setOnClickListener { cancelPaymentClick(it) }
    }

    /**
     * Acts only on key-down, so one press does not run twice. Returning false leaves the key to
     * the dialog, which is made non-cancelable in getInflatedView, so back does not dismiss it.
     */
    private fun handleBackKey(
        dialog: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        val currentViewModel = viewModel
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.action == KeyEvent.ACTION_DOWN
            && currentViewModel != null
        ) {
            val apiLayer = SdkUiInitializer.apiLayer
            val config = apiLayer?.config
            if (apiLayer != null) {
                // Cancel straight away unless the merchant asked for an exit confirmation
                if (config?.showExitConfirmationOnCheckoutScreen == false) {
                    if (backStack.isNotEmpty()) backStack.pop()
                    SdkUiInitializer.apiLayer?.reset()
                    // LiveData setValue runs active observers at once. removeFragment drops the
                    // current fragment, dismissOfferSheet closes the offer sheet and
                    // dismissBottomSheet closes the confirmation.
                    currentViewModel.offerInfoLiveData.value = true
                    currentViewModel.cancelPayment.value = true
                    currentViewModel.exitCheckout.value = true
                    AnalyticsUtils.logCPCallbackEventKibana(
                        currentViewModel.app,
                        CPCallbackType.Cancel
                    )
                    SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
                } else {
                    // The pair carries no BottomSheetManager, so showBottomSheet builds the sheet
                    // from the layout alone and sets sheetShown, and the inflated layout goes to
                    // bindViews.
                    currentViewModel.cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
                }
            } else {
                currentViewModel.cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
            }
        }
        return false
    }

    /**
     * Makes the same choice as handleBackKey, reached from the close icon of the option list.
     */
    private fun confirmCancelClick(view: View) {
        viewModel?.let {
            val apiLayer = SdkUiInitializer.apiLayer
            val config = apiLayer?.config
            if (apiLayer != null) {
                if (config?.showExitConfirmationOnCheckoutScreen == false) {
                    if (backStack.isNotEmpty()) backStack.pop()
                    SdkUiInitializer.apiLayer?.reset()
                    it.offerInfoLiveData.value = true
                    it.cancelPayment.value = true
                    it.exitCheckout.value = true
                    AnalyticsUtils.logCPCallbackEventKibana(it.app, CPCallbackType.Cancel)
                    SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
                } else {
                    it.cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
                }
            } else {
                it.cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
            }
        }
    }

    private fun onConfirmClick(view: View) {
        viewModel?.exitCheckout?.value = true
    }

    /**
     * Cancels without asking again, in the same steps as the no-confirmation branch of
     * handleBackKey.
     */
    private fun cancelPaymentClick(view: View) {
        viewModel?.let {
            if (backStack.isNotEmpty()) backStack.pop()
            val apiLayer = SdkUiInitializer.apiLayer
            apiLayer?.reset()
            it.offerInfoLiveData.value = true
            it.cancelPayment.value = true
            it.exitCheckout.value = true
            AnalyticsUtils.logCPCallbackEventKibana(it.app, CPCallbackType.Cancel)
            SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
        }
    }

    private fun openNewPayment(event: Event<Boolean>) {
        // The content is read through contentIfNotHandled; only a true result opens the
        // offer-applied dialog.
        val result = event.contentIfNotHandled
        if (result == true) {
            val offerAppliedDialog = OfferAppliedDialog(activity)
            offerAppliedDialog.showOfferAppliedDialog(null)
        }
    }

    private fun toggleProgressDialog(event: Event<Boolean>) {
        val result = event.contentIfNotHandled
        // Any result other than true, including null, hides the progress dialog.
        if (result == true) {
            ViewUtils.showProgressDialog(activity)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Observer of dataCleared. The model is pushed onto backStack before its fragment is added,
     * and model.fragment must be non-null.
     */
    private fun showFragment(model: FragmentModel) {
        currentFragment = model.fragment
        val fm = activity.supportFragmentManager.beginTransaction()
        model.handleBackPress = FragmentBackPressHandler(model)
        backStack.add(model)
        val fragment = model.fragment!!
        // The fragment is placed over android.R.id.content and added to the fragment back stack,
        // so the system back press can pop it.
        fm.add(android.R.id.content, fragment, model.tag).addToBackStack(null)
            .commit()
        // Runs the commit now, so the fragment is attached when this method returns.
        activity.supportFragmentManager.executePendingTransactions()
    }

    /**
     * The value is ignored; any emission removes the current fragment, if there is one.
     */
    private fun removeFragment(value: Boolean?) {
        currentFragment?.let { activity.supportFragmentManager.beginTransaction().remove(it).commit() }
        activity.supportFragmentManager.executePendingTransactions()
        currentFragment = null
    }

    private fun startCheckoutActivity(event: Event<Boolean>) {
        // Only a true event that has not been handled starts checkout; the selected offer is
        // cleared first so the new screen starts without it.
        if (event.contentIfNotHandled != true) return
        offerSheet?.dismiss()
        InternalConfig.selectedOfferInfo = null
        val intent = Intent(
            activity,
            CheckoutActivity::class.java
        )
        // The result comes back to the activity with REQUEST_CODE_SDK_INIT.
        activity.startActivityForResult(
            intent,
            SdkUiConstants.REQUEST_CODE_SDK_INIT
        )
    }

    /**
     * model.first is the layout resource; a BottomSheetManager in second is passed to the sheet
     * only when present.
     */
    private fun showBottomSheet(model: Pair<Int, BottomSheetManager?>) {
        sheetShown = true
        bottomSheet = model.second?.let {
            RoundedCornerBottomSheet.newInstance(
                model.first,
                it
            )
        } ?: RoundedCornerBottomSheet.newInstance(model.first)
        // Registers this controller as the sheet listener, so the sheet's getInflatedView call
        // comes back here.
        bottomSheet?.bottomSheetListener = this
        bottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
    }

    private fun dismissOfferSheet(value: Boolean?) {
        offerSheet?.dismiss()
    }

    private fun dismissBottomSheet(value: Boolean?) {
        bottomSheet?.dismiss()
    }

    /**
     * The event content is ignored; any emission redraws the whole list.
     */
    private fun refreshAdapter(event: Event<Boolean>) {
        adapter?.notifyDataSetChanged()
    }

    private fun popFragment(value: Boolean?) {
        if (value == true) {
            // popBackStack is asynchronous; backStack is popped alongside it so both stay in step.
            activity.supportFragmentManager.popBackStack()

            if (backStack.isNotEmpty()) backStack.pop()
            currentFragment = null
        }
    }

    override fun getInflatedView(
        view: View,
        roundedCornerBottomSheet: RoundedCornerBottomSheet
    ) {
        // Until a confirmation sheet has been shown, the inflated view is the quick pay list.
        if (sheetShown) {
            bindViews(view)
        } else {
            val recyclerView = view.findViewById<RecyclerView>(R.id.rv_main)
            val ivClose = view.findViewById<ImageView>(R.id.ivClose)
            // Not cancelable, so back presses are left to handleBackKey and only a confirmed
            // cancel closes the sheet.
            roundedCornerBottomSheet.isCancelable = false
            roundedCornerBottomSheet.dialog?.setOnKeyListener { d, keyCode, event ->
                handleBackKey(d, keyCode, event)
            }
            adapter = QuickPayAdapter(quickPayList, this)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            ivClose.setOnClickListener { confirmCancelClick(it) }
        }
    }

    /**
     * Close, detach and attach callbacks of the sheet need no work here.
     */
    override fun handleBottomSheetClose() {
    }

    override fun bottomSheetDetach() {
    }

    override fun bottomSheetAttach() {
    }

    /**
     * Offer validation is not done in this controller; both validation callbacks are empty.
     */
    override fun validate(paymentOption: PaymentOption, onValidateOfferResultListener: ValidateOfferResultListener) {
    }

    override fun onValidateOfferResponse(isSuccess: Boolean) {
    }

    /**
     * Posts the status as an event.
     */
    override fun showOfferView(status: Boolean) {
        // openNewPayment observes offerApplied, so a true status opens the offer-applied dialog.
        viewModel?.offerApplied?.value = Event(status)
    }

    override fun makePayment(paymentOption: PaymentOption, position: Int) {
        // The analytics event is logged even when viewModel is null; only the payment state update
        // depends on it.
        AnalyticsUtils.logProceedToPayFromQuickPay(
            activity, position, java.lang.String.valueOf(paymentOption.paymentType),
            paymentOption.bankName
        )
        viewModel?.let {
            // The option is marked as a quick pay transaction before the payment model is built
            // from it.
            paymentOption.isQuickPayTxn = true
            SdkUiInitializer.apiLayer?.updatePaymentState(
                Utils.getPaymentModel(
                    paymentOption,
                    null
                ), ViewUtils.getToolbar(activity, paymentOption.additionalCharge)
            )
        }
        offerSheet?.dismiss()
    }

    override fun otherOptionClicked() {
        AnalyticsUtils.logOtherFromQuickPay(activity)
        // startCheckoutActivity observes retryEvent and opens the full CheckoutActivity.
        viewModel?.retryEvent?.value = Event(true)
    }
}
