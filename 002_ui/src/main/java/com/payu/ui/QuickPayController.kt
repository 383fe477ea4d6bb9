/*
 * Shows a quick-pay bottom sheet before full checkout, or falls back to CheckoutActivity.
 * Construction runs loadQuickPayData, which gets a CheckoutViewModel3 from the activity's store,
 * sends the payment-option, offer, config and quick-pay requests through apiLayer, and then
 * observes three LiveData fields. A true progressDialogVisible shows the progress dialog, a
 * fallback event launches CheckoutActivity, and a loaded quickPayOptions list builds the options
 * view with its own view model and shows it in a bottom sheet. Showing and hiding the dialog are
 * posted to the main looper, and backing out of the dialog cancels the payment.
 */
package com.payu.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer.apiLayer
import com.payu.ui.SdkUiInitializer.checkoutProListener
import com.payu.ui.model.listeners.onProgressDialogBackPressListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.PayUProgressDialog
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.view.customViews.QuickPayController as QuickPayOptionsView
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.CheckoutViewModel3
import com.payu.ui.viewmodel.EligibilityListener
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OfferDetailsCallbacks
import com.payu.ui.viewmodel.PaymentOptionsCallback
import com.payu.ui.viewmodel.QuickPayHandler

class QuickPayController(private val activity: FragmentActivity) :
    onProgressDialogBackPressListener {
    /**
     * Set in loadQuickPayData before any observer is registered; openCheckout and loadQuickPayData
     * drive the progress flag through it.
     */
    private var viewModel: CheckoutViewModel3? = null
    /**
     * Created lazily by showDialogNow and set back to null after each hide or failed show, so the
     * next show builds a fresh dialog.
     */
    private var progressDialog: PayUProgressDialog? = null
    /**
     * The timestamp suffix makes the view model key unique per instance, so each controller gets a
     * fresh CheckoutViewModel3 rather than one already in the activity's store.
     */
    private val tag: String = QuickPayController::class.java.simpleName + System.currentTimeMillis()

    init {
        loadQuickPayData()
    }

    private fun openCheckout(openCheckoutEvent: Event<Boolean>) {
        // Acts only when the event yields true. It clears the progress flag first, so the dialog
        // is hidden before CheckoutActivity starts with REQUEST_CODE_SDK_INIT.
        if (openCheckoutEvent.getContentIfNotHandled() == true && viewModel != null) {
            viewModel?.progressDialogVisible?.setValue(false)
            activity.startActivityForResult(Intent(activity, CheckoutActivity::class.java), SdkUiConstants.REQUEST_CODE_SDK_INIT)
        }
    }

    private fun hideProgressDialogDelayed() {
        hideProgressDialog()
    }

    private fun onProgressVisibilityChanged(show: Boolean) {
        if (show) {
            showProgressDialog()
        } else {
            // Hiding waits 200 ms and is then posted again to the main looper, so the hide lands
            // at least 200 ms after the flag turns false.
            Handler().postDelayed({ hideProgressDialogDelayed() }, 200)
        }
    }

    private fun onQuickPayListLoaded(quickPayList: ArrayList<PaymentMode>) {
        // QuickPayOptionsView is the custom view class imported under an alias, not this
        // controller.
        val quickPayController = QuickPayOptionsView(activity, quickPayList)
        // The view's view model comes from the activity's store under the view's own tag, with an
        // empty argument map.
        quickPayController.viewModel =
            ViewModelProvider(
                activity, CheckoutViewModelFactory(
                    activity.application,
                    HashMap<String, Any?>()
                )
            ).get(
                quickPayController.tag,
                CheckoutViewModel::class.java
            )

        quickPayController.observeViewModel()
        if(quickPayController.viewModel!=null)
            // Each BNPL option gets an eligibility check against its first option detail, and
            // EligibilityListener receives both the option and the view's view model.
            quickPayController.quickPayList.filter { l -> l.type == PaymentType.BNPL }.forEach {
                if(apiLayer!=null) {
                    apiLayer?.verifyEligibilityAPI(
                        it.optionDetail!![0],
                        EligibilityListener(it, quickPayController.viewModel!!)
                    )
                }
            }

        // The view's view model is registered as the transaction listener, so apiLayer results go
        // to the view rather than to CheckoutViewModel3.
        if (apiLayer != null) apiLayer?.connectListener(
            activity, quickPayController
                .viewModel as BaseTransactionListener
        )


        // The sheet uses the quick-pay layout, reports to the view as its listener, and is shown
        // through the activity's fragment manager with no tag.
        quickPayController.offerSheet =
            RoundedCornerBottomSheet.newInstance(R.layout.bottomsheet_quick_pay)
        quickPayController.offerSheet?.setListener(quickPayController)
        quickPayController.offerSheet?.getDialog()?.setCanceledOnTouchOutside(false)
        quickPayController.offerSheet!!.show(
            quickPayController.activity.supportFragmentManager, null
        )
    }

    private fun hideDialogNow() {
        // Once the activity is finishing or destroyed, hiding is skipped and progressDialog is
        // kept as it is.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (ignored: Exception) {
        }
        // Cleared even when dismiss threw, so showDialogNow builds a new dialog next time.
        progressDialog = null
    }

    private fun showDialogNow() {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (progressDialog == null) {
            // The controller is passed as the back-press listener, so pressing back on the dialog
            // runs onBackPressListener.
            progressDialog =
                PayUProgressDialog(activity, null, true, this)
        }
        try {
            if (progressDialog != null) progressDialog!!.show()
        } catch (e: WindowManager.BadTokenException) {
            // A show that fails for a bad window token drops the dialog instead of crashing.
            progressDialog = null
        }
    }

    /**
     * Backing out aborts quick pay in this order: dismiss the dialog, reset cached API responses,
     * log a cancel event, tell the merchant listener with true, then cancel the quick-pay task.
     */
    override fun onBackPressListener() {
        progressDialog?.dismiss()
        apiLayer?.resetApiResponseRepo()
        AnalyticsUtils.logCPCallbackEventKibana(activity.applicationContext, CPCallbackType.Cancel)
        checkoutProListener?.onPaymentCancel(true)
        apiLayer?.cancelQuickPayTask()
    }

    private fun loadQuickPayData() {
        val args: HashMap<String, Any?> = HashMap()
        viewModel =
            ViewModelProvider(
                activity, CheckoutViewModelFactory(
                    activity.application, args
                )
            ).get(tag, CheckoutViewModel3::class.java)


        // A missing token or number becomes an empty string in the request map.
        val tokenAndNumber = Utils.getGlobalVaultStoredUserToken(activity.applicationContext)
        val data = HashMap<String, String>()
        data["userToken"] = tokenAndNumber.first ?: ""
        data["mobileNumber"] = tokenAndNumber.second ?: ""


        viewModel?.let {
            // Set before the requests start. The observer added at the end of this method still
            // receives this value, because LiveData hands its current value to a new active
            // observer.
            it.progressDialogVisible.setValue(true)

            if (apiLayer != null) {
                apiLayer?.fetchPaymentOptions(it, PaymentOptionsCallback)
            }
            // Offers are skipped for SI transactions. Otherwise the stored consent is copied into
            // InternalConfig before the offer request reads the vault user token.
            if (!Utils.isSiTxn()) {
                InternalConfig.userConsentAvailableForPersonalisedOffers =
                    Utils.getUserConsent(it.application.getApplicationContext())
                if (apiLayer != null)
                    apiLayer?.fetchOfferDetails(
                        true,
                        it.getVaultUserToken(),
                        OfferDetailsCallbacks
                    )
            }
            if (apiLayer != null)
                apiLayer?.fetchConfig()
            if(apiLayer!=null) {
                // The quick-pay request carries the token and mobile number map, and its handler
                // is bound to this view model.
                apiLayer?.fetchGvQuickPay(
                    data, false,
                    QuickPayHandler(it)
                )
            }
            AnalyticsUtils.logGetQuickPayOptionsEvent(it.application)
        }
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel?.let {
            // All three observers use the activity as lifecycle owner, so their callbacks stop
            // once it is destroyed.
            it.quickPayFallback.observe(
                activity,
                this::openCheckout
            )
            it.progressDialogVisible.observe(
                activity,
                this::onProgressVisibilityChanged
            )

            it.quickPayOptions.observe(
                activity,
                this::onQuickPayListLoaded
            )
        }
    }

    private fun showProgressDialog() {
        // Posting to the main looper keeps dialog work on the UI thread, whatever thread changed
        // the flag.
        Handler(Looper.getMainLooper()).post { showDialogNow() }
    }

    private fun hideProgressDialog() {
        Handler(Looper.getMainLooper()).post { hideDialogNow() }
    }
}
