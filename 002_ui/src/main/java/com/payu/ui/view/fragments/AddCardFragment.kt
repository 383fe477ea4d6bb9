package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.view.fragments.handlers.ExpiryCvvHandler
import com.payu.ui.viewmodel.CardInputViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory

/**
 * The add-card screen (layout add_card_layout): card number, expiry, CVV, name on card and the
 * save-card switch, backed by CardInputViewModel. The "initiated_from" argument "Sodexo" takes a
 * Sodexo card; anything else takes a credit or debit card. When the card's BIN offers EMI, the EMI
 * row opens the tenure sheet (layout_emi_tenure).
 */
class AddCardFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    InputChangeListener, RoundedCornerBottomSheet.OnBottomSheetListener {

    val logTag = "AddCardFragment"
    var cardViewModel: CardInputViewModel? = null
    var checkoutViewModel: CheckoutViewModel2? = null

    // Views written by the card scan, NFC and image callbacks
    var cardNumberView: TextView? = null
    var expiryView: TextView? = null
    var nextInput: View? = null
    var issuerIcon: ImageView? = null
    var imageView: ImageView? = null

    // HideViewAnimationListener clears isAnimating and hides animatedView when its animation ends
    @JvmField
    var animatedView: View? = null
    @JvmField
    var isAnimating = false

    private var initiatedFrom: String? = null
    private var cardNumberWatcher: CardInputFormatter? = null
    private var nameOnCardWatcher: CardInputFormatter? = null
    private var expiryCvvHandler: ExpiryCvvHandler? = null
    private var cardNumberLabel: TextView? = null
    private var cardNumberError: TextView? = null
    private var nameOnCardText: EditText? = null
    private var saveCardLayout: View? = null
    private var saveCardSwitch: CompoundButton? = null
    private var emiInstallmentLayout: View? = null
    private var selectInstallmentText: TextView? = null
    private var payButton: Button? = null
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var tenuresAdapter: EmiTenuresAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiatedFrom = arguments?.get("initiated_from") as? String
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.add_card_layout, container, false)

        checkoutViewModel = ViewModelProvider(requireActivity()).get(CheckoutViewModel2::class.java)
        val viewModel = ViewModelProvider(
            this, CheckoutViewModelFactory(requireActivity().application, HashMap())
        ).get(CardInputViewModel::class.java)
        cardViewModel = viewModel
        viewModel.paymentMode = if (initiatedFrom == "Sodexo") "Sodexo" else "Cards"

        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberView = view.findViewById(R.id.et_add_card)
        cardNumberError = view.findViewById(R.id.tvOfferText)
        issuerIcon = view.findViewById(R.id.iv_issuer_image)
        imageView = view.findViewById(R.id.ivEmiIcon)
        expiryView = view.findViewById(R.id.etExpiry)
        nextInput = view.findViewById(R.id.etCvv)
        nameOnCardText = view.findViewById(R.id.etNameOnCard)
        saveCardLayout = view.findViewById(R.id.rlSwitchSaveCard)
        saveCardSwitch = view.findViewById(R.id.switchSaveCard)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)
        selectInstallmentText = view.findViewById(R.id.tvSelectInstallment)
        payButton = view.findViewById(R.id.btnPay)

        // The card number is grouped in fours; expiry and CVV are handled by ExpiryCvvHandler.
        (cardNumberView as? EditText)?.let {
            cardNumberWatcher = CardInputFormatter(it, 5, ' ', this)
            it.addTextChangedListener(cardNumberWatcher)
        }
        nameOnCardText?.let {
            nameOnCardWatcher = CardInputFormatter(it, 6, '\u0000', this)
            it.addTextChangedListener(nameOnCardWatcher)
        }
        expiryCvvHandler = ExpiryCvvHandler(viewModel)
        expiryCvvHandler?.bindViews(view)

        saveCardSwitch?.isChecked = true
        saveCardSwitch?.setOnCheckedChangeListener(this)
        emiInstallmentLayout?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        ViewUtils.updateBackgroundColor(requireContext(), payButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        observeViewModel(viewModel)
        expiryCvvHandler?.observeViewModel(requireActivity())
        return view
    }

    private fun observeViewModel(viewModel: CardInputViewModel) {
        viewModel.titleText.observe(viewLifecycleOwner) { label -> cardNumberLabel?.text = label }
        viewModel.cardIconId.observe(viewLifecycleOwner) { iconId -> issuerIcon?.setImageResource(iconId) }
        viewModel.cardNumberError.observe(viewLifecycleOwner) { error ->
            cardNumberError?.text = error
            cardNumberError?.visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.isSubmitEnabled.observe(viewLifecycleOwner) { enabled ->
            if (enabled) ViewUtils.enableView(payButton) else ViewUtils.disableView(payButton)
        }
        viewModel.saveCardVisible.observe(viewLifecycleOwner) { visible ->
            saveCardLayout?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // The EMI row shows only while the BIN lookup offers EMI tenures for the card (never for SI).
        viewModel.isBinDetailsShown.observe(viewLifecycleOwner) { visible ->
            emiInstallmentLayout?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        viewModel.emiAmountText.observe(viewLifecycleOwner) { text -> selectInstallmentText?.text = text }
        // The tenure sheet opens whenever layoutResId is set (the EMI row click).
        viewModel.layoutResId.observe(viewLifecycleOwner) { layoutResId ->
            if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                bottomSheet = RoundedCornerBottomSheet.newInstance(layoutResId)
                bottomSheet?.show(requireActivity().supportFragmentManager, bottomSheet?.tag)
                bottomSheet?.setListener(this)
            }
        }
        viewModel.emiTenureSelected.observe(viewLifecycleOwner) { selected -> if (selected) bottomSheet?.dismiss() }
        viewModel.loading.observe(viewLifecycleOwner) { event ->
            if (event.contentIfNotHandled == true) ViewUtils.showProgressDialog(context)
            else ViewUtils.hideProgressDialog()
        }
        // Card charges from the BIN info go to the checkout header.
        viewModel.additionalChargeLiveData.observe(viewLifecycleOwner) { charge ->
            checkoutViewModel?.updateAmounts(
                cfFromRes = charge,
                taxValPer = viewModel.gstCharges.value?.first,
                taxValFlat = viewModel.gstCharges.value?.second
            )
        }
    }

    override fun onInputChanged(input: String, id: Int) {
        if (id == R.id.et_add_card) cardViewModel?.cardNumberInput = input
        // An international card is paid only with a valid name on card: domesticOnly holds the
        // name's validity for updateSubmitState.
        if (id == R.id.etNameOnCard) {
            cardViewModel?.domesticOnly = Utils.isValidNameOnCard(input.trim())
            cardViewModel?.updateSubmitState()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnPay -> {
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    makePayment()
                }
            }
            R.id.rlEmiInstallment -> cardViewModel?.layoutResId?.value = R.layout.layout_emi_tenure
        }
    }

    /**
     * Pays the entered card: as the selected EMI tenure when one was chosen, otherwise as a card
     * option (a Sodexo card option when initiated from Sodexo).
     */
    private fun makePayment() {
        val viewModel = cardViewModel ?: return
        val emiOption = viewModel.currentEmiOption
        val cardNumber = viewModel.cardNumberInput.replace(viewModel.whitespace, "", true)
        if (viewModel.emiSelected && emiOption != null) {
            emiOption.cardNumber = cardNumber
            emiOption.expiryMonth = viewModel.expiryMonth
            emiOption.expiryYear = viewModel.expiryYear
            emiOption.cvv = viewModel.cvvInput
            emiOption.shouldSaveCard = saveCardSwitch?.isChecked == true
            viewModel.updatePaymentState(emiOption)
        } else {
            val cardOption = if (viewModel.paymentMode == "Sodexo") viewModel.sodexoCardOption else viewModel.cardOption
            cardOption.cardNumber = cardNumber
            cardOption.expiryMonth = viewModel.expiryMonth
            cardOption.expiryYear = viewModel.expiryYear
            cardOption.cvv = viewModel.cvvInput
            cardOption.nameOnCard = nameOnCardText?.text.toString().trim()
            cardOption.shouldSaveCard = saveCardSwitch?.isChecked == true
            viewModel.updatePaymentWithOffer(cardOption)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView?.id == R.id.switchSaveCard) {
            if (isChecked)
                ViewUtils.showSnackBar(resources.getString(R.string.payu_this_card_will_be_saved), R.drawable.payu_cards_placeholder, activity)
            else
                ViewUtils.showSnackBar(resources.getString(R.string.payu_this_card_will_not_be_saved), R.drawable.payu_cards_placeholder, activity)
        }
    }

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        val emiOptions = cardViewModel?.emiOptionsLiveData?.value
        if (emiOptions.isNullOrEmpty()) return
        view.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener { bottomSheet?.dismiss() }
        val rvEmiTenures = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
        rvEmiTenures?.layoutManager = LinearLayoutManager(context)
        if (tenuresAdapter == null) {
            tenuresAdapter = EmiTenuresAdapter(emiOptions, EmiSelectionCallback(this))
        } else {
            tenuresAdapter?.setList(emiOptions)
        }
        rvEmiTenures?.adapter = tenuresAdapter
    }

    override fun handleBottomSheetClose() {
        bottomSheet?.dismiss()
    }

    override fun bottomSheetDetach() {}

    override fun bottomSheetAttach() {}
}
