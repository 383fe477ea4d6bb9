/*
 * Runs the quick-pay path after a scan. Construction gets a view model keyed to this instance,
 * starts the payment options, offers, config and quick-pay fetches, and then observes their
 * results. A progress flag drives one progress dialog, and a fallback event opens the full
 * checkout activity. Received quick-pay options build a bottom sheet controller with its own view
 * model, BNPL eligibility checks and a transaction listener before the sheet is shown. A back
 * press on the dialog cancels the payment.
 */
package com.payu.ui

import android.content.Intent
import android.os.Handler

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentType
import com.payu.ui.model.listeners.onProgressDialogBackPressListener
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.PayUProgressDialog
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.view.customViews.QuickPayBottomSheetController
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.CheckoutViewModel3
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.EligibilityListener
import com.payu.ui.viewmodel.OfferDetailsCallbacks
import com.payu.ui.viewmodel.PaymentOptionsCallback
import com.payu.ui.viewmodel.QuickPayHandler
import com.payu.ui.viewmodel.ViewModelFactory

class QuickPayFlow(val activity: FragmentActivity) : onProgressDialogBackPressListener {

    private var viewModel: CheckoutViewModel3? = null
    /**
     * The timestamp suffix gives each instance its own ViewModelProvider key, so a second flow on
     * the same activity gets a new CheckoutViewModel3 instead of reusing the stored one.
     */
    private val tag = QuickPayFlow::class.java.simpleName + System.currentTimeMillis()
    private var progressDialog: PayUProgressDialog? = null

    init {
        initViewModel()
    }

    private fun initViewModel() {
        val params: HashMap<String, Any?> = HashMap<String, Any?>()
        val viewModelFactory = CheckoutViewModelFactory(activity.application, params)
        val viewModelProvider = ViewModelProvider(activity, viewModelFactory)
        viewModel = viewModelProvider.get(tag, CheckoutViewModel3::class.java)
        val hashMap = Utils.getGlobalVaultStoredUserToken(activity.applicationContext)
        val postParams = HashMap<String, Any?>()
        // Both parts of the stored token pair must be non-null; a null part throws
        // NullPointerException here, before any fetch starts.
        postParams["userToken"] = hashMap.first!!
        postParams["mobileNumber"] = hashMap.second!!
        viewModel?.let { viewModel ->
            viewModel.progressDialogVisible.value = true
            SdkUiInitializer.apiLayer?.fetchPaymentOptions(
                viewModel,
                PaymentOptionsCallback
            )
            SdkUiInitializer.apiLayer?.fetchOfferDetails(OfferDetailsCallbacks)
            SdkUiInitializer.apiLayer?.fetchConfig()
            AnalyticsUtils.logGetQuickPayOptionsEvent(viewModel.application)
            SdkUiInitializer.apiLayer?.fetchGvQuickPay(
                postParams, false,
                QuickPayHandler(viewModel)
            )
        }
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel?.let { viewModel ->
            viewModel.quickPayFallback.observe(activity) {
                // The event content is read through getContentIfNotHandled, so a fallback that was
                // already handled does not start checkout again.
                if (it.getContentIfNotHandled() == true) {
                    activity.startActivityForResult(
                        Intent(
                            activity,
                            CheckoutActivity::class.java
                        ), SdkUiConstants.REQUEST_CODE_SDK_INIT
                    )
                    viewModel.progressDialogVisible.value = false
                }
            }
            viewModel.progressDialogVisible.observe(activity) { showProgressDialog ->
                if (showProgressDialog) {
                    // An existing dialog is reused, so repeated true values do not stack several
                    // dialogs.
                    if (progressDialog == null)
                        progressDialog = PayUProgressDialog(
                            activity,
                            null, true, this
                        )
                    progressDialog?.show()
                } else {
                    // Dismissal waits 200 ms; dismissProgressDialog clears the field, so the next
                    // true value creates a fresh dialog.
                    Handler().postDelayed(
                        { dismissProgressDialog() }, 200
                    )
                }
            }
            viewModel.quickPayOptions.observe(activity) {
                // Every emission of quick-pay options builds a new controller and a new bottom
                // sheet.
                val controller = QuickPayBottomSheetController(activity, it)
                val factoryParams: HashMap<String, Any?> = HashMap<String, Any?>()
                // The controller's view model is keyed by controller.tag, so it is kept apart from
                // this flow's CheckoutViewModel3.
                controller.viewModel = ViewModelProvider(
                    controller.activity,
                    ViewModelFactory(controller.activity.application, factoryParams)
                ).get(controller.tag, CheckoutViewModel::class.java)
                controller.observeViewModel()
                controller.viewModel?.let { bottomSheetViewModel ->
                    // BNPL options need an eligibility check before they are offered
                    val bnplList = controller.paymentModes.filter { item -> item.type == PaymentType.BNPL }
                    for (item in bnplList) {
                        // Each BNPL mode must have a non-empty optionDetail, because only its
                        // first entry is sent for the eligibility check.
                        SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
                            item.optionDetail!![0],
                            EligibilityListener(item, bottomSheetViewModel)
                        )
                    }
                }
                // The cast throws ClassCastException unless CheckoutViewModel implements
                // BaseTransactionListener.
                SdkUiInitializer.apiLayer?.connectListener(
                    controller.activity,
                    controller.viewModel as BaseTransactionListener
                )
                val bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.bottomsheet_quick_pay)
                controller.bottomSheet = bottomSheet
                bottomSheet?.setListener(controller)
                // Tapping outside does not close the sheet, but only if its dialog already exists
                // at this point.
                controller.bottomSheet?.dialog?.setCanceledOnTouchOutside(false)
                val fragmentManager = controller.activity.supportFragmentManager
                controller.bottomSheet!!.show(fragmentManager, null)
            }
        }
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    override fun onBackPressListener() {
        progressDialog?.dismiss()
        SdkUiInitializer.apiLayer?.restApiResponseRepo()
        // The transaction is marked cancelled only when the quick-pay API count is non-zero; a
        // count of 0 leaves txnCancelled false.
        InternalConfig.txnCancelled = InternalConfig.gvQuickPayApiCount != 0
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
    }


}
