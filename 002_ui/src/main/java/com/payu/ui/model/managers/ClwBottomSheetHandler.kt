/*
 * Runs a bottom sheet where the user picks how much money to load into a wallet before paying. The
 * amount starts as the gap between the order amount and the wallet balance, rounded up to a
 * multiple of 100. The user can then type a new amount or tap quick-add buttons built from the
 * LoadMoney constants. Typing, quick-add taps and the initial fill all write the shared loadAmount
 * field. handleErrorText checks loadAmount against the gap and enables or disables the proceed
 * button. On proceed, the sheet is dismissed and onPaymentInitiated receives loadAmount.
 */
package com.payu.ui.model.managers

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.LoadMoney
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.LoadMoneyAdapter
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText

class ClwBottomSheetHandler(
    private val context: Context?,
    private val onPaymentInitiated: (Double) -> Unit,
    private val walletName: String, private val walletBalance: String, private val amount: String
) : BottomSheetManager(), View.OnClickListener {

    private lateinit var ivWalletLogo: ImageView
    private lateinit var tvEnterAmountErrorText: TextView
    private lateinit var etEnterAmount: MonitoringEditText
    private lateinit var ivCloseIcon: ImageView
    private lateinit var rlEnterAmount: View
    private lateinit var btnProceedToPay: Button
    private lateinit var tvWalletName: TextView
    private lateinit var tvWalletBalance: TextView
    private lateinit var rvAddMoneyButton: RecyclerView

    /**
     * Holds the current load amount; the proceed button sends this value. Once the text watcher is
     * attached, any setText on etEnterAmount re-parses the field into this value.
     */
    private var loadAmount = 0.0

    /**
     * Makes one label per LoadMoney constant, in declaration order. A constant whose name has no
     * "PAY" gets an empty label.
     */
    private fun prepareAddMoneyButtons(): ArrayList<String> {
        val amountButtons = ArrayList<String>()
        val values = LoadMoney.values()
        for (i in values.indices) {
            amountButtons.add(parseMoneyName(values[i].name))
        }
        return amountButtons
    }

    /**
     * Only the part after the first "PAY" is kept, so a name like "PAY500" gives "+500". Text
     * after a second "PAY" is dropped.
     */
    private fun parseMoneyName(name: String): String {
        val list = name.split("PAY")
        return if (list.size > 1) "+${list[1]}" else ""
    }

    private fun loadInitialAmount() {
        val requiredAmount = amount.toDouble() - walletBalance.toDouble()
        val remainder = requiredAmount % 100
        if (remainder == 0.0) {
            loadAmount = requiredAmount
            etEnterAmount.setText(requiredAmount.toInt().toString())
        } else {
            loadAmount = requiredAmount - remainder + 100
            etEnterAmount.setText(loadAmount.toInt().toString())
        }
    }

    /**
     * A logo URL in InternalConfig is fetched asynchronously and set when the image arrives.
     * Otherwise the merchantLogo drawable from the config is used. If neither exists, the image
     * view is left unchanged.
     */
    private fun setClwLogo() {
        if (!InternalConfig.logo.isNullOrEmpty())
            SdkUiInitializer.apiLayer?.getBitmapImageFormURL(
                InternalConfig.logo!!,
                object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        ImageViewUtils.setImage(ivWalletLogo, result)
                    }
                })
        else {
            val apiLayer = SdkUiInitializer.apiLayer
            val config = apiLayer?.config
            val merchantLogo = config?.merchantLogo
            if (apiLayer != null && config != null && merchantLogo != null)
                ivWalletLogo.setImageDrawable(context?.getDrawable(merchantLogo))
        }
    }

    /**
     * The gap is recomputed on each call. With a gap of 250, a typed 200 shows the error, disables
     * the button and turns the border red, while 250 or more clears it.
     */
    private fun handleErrorText() {
        val requiredAmount = amount.toDouble() - walletBalance.toDouble()
        if (loadAmount < requiredAmount) {
            tvEnterAmountErrorText.text = StringBuilder().append(context?.getString(R.string.payu_enter_amount_more_than)).append(requiredAmount).toString()
            ViewUtils.disableView(btnProceedToPay)
            rlEnterAmount.background = context?.let { ViewUtils.getDrawable(it,R.drawable.payu_rounded_corner_image_red) }
        } else {
            tvEnterAmountErrorText.text = ""
            ViewUtils.enableView(btnProceedToPay)
            rlEnterAmount.background = context?.let {
                ViewUtils.getDrawable(
                    it,
                    R.drawable.payu_rounded_corner_image_for_edittext_blue
                )
            }
        }
    }

    /**
     * setText with a Double string such as "400.0" fires the watcher, which parses it back into
     * loadAmount before the explicit check runs again.
     */
    private fun addAmount(amount: Double) {
        loadAmount += amount
        etEnterAmount.setText(loadAmount.toString())
        handleErrorText()
    }

    /**
     * Views must be bound before the helpers below run, because they all use these fields.
     */
    override fun init() {
        ivWalletLogo = view.findViewById(R.id.ivWalletLogo)
        tvEnterAmountErrorText = view.findViewById(R.id.tvEnterAmountErrorText)
        etEnterAmount = view.findViewById(R.id.etEnterAmount)
        ivCloseIcon = view.findViewById(R.id.ivCloseIcon)
        rlEnterAmount = view.findViewById(R.id.rlEnterAmount)
        btnProceedToPay = view.findViewById(R.id.btnProceedToPay)
        tvWalletName = view.findViewById(R.id.tvWalletName)
        tvWalletBalance = view.findViewById(R.id.tvWalletBalance)
        rvAddMoneyButton = view.findViewById(R.id.rvAddMoneyButton)

        ivCloseIcon.setOnClickListener(this)
        btnProceedToPay.setOnClickListener(this)

        setClwLogo()

        // This runs before the watcher is attached, so filling the field here does not trigger the
        // watcher.
        loadInitialAmount()

        tvWalletName.text = walletName

        tvWalletBalance.text =
            context?.getString(R.string.payu_balance, walletBalance.toDoubleOrNull() ?: 0.0)

        etEnterAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Empty or unparseable text sets loadAmount to 0.0, which disables the button for any
            // positive gap.
            override fun afterTextChanged(s: Editable?) {
                var amount = 0.0
                try {
                    if (!s.isNullOrEmpty())
                        amount = s.toString().toDouble()
                } catch (e: NumberFormatException) {
                    Log.d("", "NumberFormatException" + e.message)
                }
                loadAmount = amount
                handleErrorText()
            }
        })

        // This is needed because the initial fill happened before the watcher existed.
        handleErrorText()

        rvAddMoneyButton.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        // Each quick-add tap hands its Double value to addAmount.
        val adapter = LoadMoneyAdapter(prepareAddMoneyButtons()) { s -> addAmount(s) }
        rvAddMoneyButton.adapter = adapter

        // Colours come from the config when it sets them; otherwise the bundled defaults are used.
        if(context != null){
            ViewUtils.updateBackgroundColor(context,btnProceedToPay,SdkUiInitializer.apiLayer?.config?.primaryColor,R.color.one_payu_colorPrimary)
        }
        if(context != null){
            ViewUtils.updateTextColor(context,btnProceedToPay,SdkUiInitializer.apiLayer?.config?.baseTextColor,R.color.one_payu_baseTextColor)
        }
    }

    /**
     * This hook and the next two do nothing here; closing is handled in onClick.
     */
    override fun handleBottomSheetClose() {

    }

    override fun bottomSheetDetach() {

    }

    override fun bottomSheetAttach() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivCloseIcon -> {
                (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
            }
            // The sheet is dismissed first, then the callback receives the current loadAmount.
            R.id.btnProceedToPay -> {
                (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
                onPaymentInitiated.invoke(loadAmount)
            }
        }
    }
}
