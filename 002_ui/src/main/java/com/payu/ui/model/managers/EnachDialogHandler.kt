/*
 * Shows an eNACH feedback bottom sheet whose title, message and auto-handle flag come from the
 * SDK's payment params, with a countdown label refreshed every second. Cancel, OK and the
 * countdown's end each cancel the timer, close the sheet and call onCompleted. Only the OK path,
 * which the timer's end reuses, may first open an external page. init must run before the
 * countdown, since it sets btnOk.
 */
package com.payu.ui.model.managers

import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.EnachCallback
import com.payu.ui.model.utils.SdkUiConstants

/**
 * This class is responsible for displaying the Enach feedback dialog with a countdown timer
 */
class EnachDialogHandler(private val enachCallback: EnachCallback) : BottomSheetManager(), View.OnClickListener {

    private var timer: CountDownTimer? = null
    private var btnOk: Button? = null
    /**
     * Nullable because the param may be absent, and only an explicit true opens the external page.
     */
    private var isAutoHandle: Boolean? = false

    private fun startTimer(tvTimer: TextView?) {
        timer = object : CountDownTimer(SdkUiConstants.ENACH_TIMER, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 4700 ms remaining shows as 4.
                tvTimer?.text = String.format(view.context.getString(R.string.payu_redirection_timer), (millisUntilFinished / 1000))
            }

            // When the countdown ends, behave as if the OK button was pressed
            override fun onFinish() {
                // Passing btnOk reuses the OK branch of onClick, so expiry behaves like an OK tap.
                onClick(btnOk)
            }
        }
        (timer as CountDownTimer).start()
    }

    override fun init() {
        val message =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.enachFeedbackHandlerMessage
        val title = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.enachFeedbackHandlerTitle
        val isAutoHandle =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.enachEnableFeedbackHandler
        this.isAutoHandle = isAutoHandle

        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvMessage?.text = message
        tvTitle?.text = title
        val tvCancel = view.findViewById<View>(R.id.tvCancel)
        val tvTimer = view.findViewById<TextView>(R.id.tvTimer)
        btnOk = view.findViewById(R.id.btnOk)
        tvCancel.setOnClickListener(this)
        btnOk?.setOnClickListener(this)
        startTimer(tvTimer)
    }

    override fun handleBottomSheetClose() {
        // Stopping the countdown here keeps onFinish from calling onCompleted a second time after
        // the sheet closes another way.
        timer?.cancel()
        enachCallback.onCompleted()
    }

    override fun bottomSheetDetach() {

    }

    override fun bottomSheetAttach() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvCancel -> {
                timer?.cancel()
                // A cancel tap comes from the visible UI, so a plain dismiss is enough here.
                roundedCornerBottomSheet.dismiss()
                enachCallback.onCompleted()
            }
            R.id.btnOk -> {
                timer?.cancel()
                if (isAutoHandle == true)
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/feedback")))
                // The timer's onFinish can get here after the activity saved its state.
                roundedCornerBottomSheet.dismissAllowingStateLoss()
                enachCallback.onCompleted()
            }
        }
    }
}
