/*
 * Collects card number, expiry, CVV and name on card, passes each edit and focus change to a card
 * view model, and gets that model's LiveData values back through observer objects built with this
 * fragment. newInstance puts an optional EMI option list into the arguments, and onCreate reads it
 * back. onCreateView then picks EmiViewModel when that list is non-empty, or BasePaymentViewModel
 * otherwise, and wires up the text watchers, listeners and observers. Pressing pay hides the
 * keyboard. It then submits through the view model, or, when offline, registers a connectivity
 * receiver and shows a snackbar. In EMI mode the tenure bottom sheet opens through
 * showEmiBottomSheet and is filled in onBottomSheetCreated.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.model.adapters.EmiTenureAdapter
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.viewmodel.BasePaymentViewModel
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory
import kotlin.jvm.JvmStatic

/**
 * A [Fragment] to validate card details or handle EMI input.
 */
class AddCardFragment : Fragment(), View.OnClickListener, CardFormListener,
    CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, RoundedCornerBottomSheet.BottomSheetListener, MonitoringEditText.MonitoringListener {
    /**
     * Public field; it gets focus in onCreateView, and its monitor listener sends input to
     * onMonitorInput under the id et_add_card.
     */
    var cardNumberInput: MonitoringEditText? = null
    private var cardNumberLayout: RelativeLayout? = null
    private var cvvLayout: RelativeLayout? = null
    private var expiryInput: EditText? = null
    private var nameOnCardInput: EditText? = null
    private var expiryLayout: RelativeLayout? = null
    private var cvvInput: EditText? = null
    private var cvvTooltipIcon: ImageView? = null
    private var issuerImage: ImageView? = null
    private var expiryTooltipIcon: ImageView? = null
    private var offerText: TextView? = null
    private var expiryErrorText: TextView? = null
    private var cvvErrorText: TextView? = null
    /**
     * Public field; its clicks reach onClick, which hides the keyboard and then calls submitCard.
     */
    var payButton: Button? = null
    private var cardViewModel: BasePaymentViewModel? = null
    private var activityViewModel: PaymentViewModel? = null
    private var cardNumberWatcher: CardTextWatcher? = null
    private var expiryWatcher: CardTextWatcher? = null
    private var cvvWatcher: CardTextWatcher? = null
    private var nameOnCardWatcher: CardTextWatcher? = null
    private var saveCardSwitch: SwitchCompat? = null
    /**
     * Passed as the length argument of the card number CardTextWatcher, together with the first
     * character of the view model's card number separator.
     */
    private val cardNumberMaxLength: Int = 5
    /**
     * Passed with expirySeparator to the expiry CardTextWatcher.
     */
    private val expiryMaxLength: Int = 3
    private val expirySeparator: Char = '/'
    private var addNewCardText: TextView? = null
    private var transparentView: View? = null
    private var containerLayout: LinearLayout? = null
    /**
     * onDestroy detaches whatever listener is held here from containerLayout's ViewTreeObserver;
     * nothing happens when it is null.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var scrollViewAddCard: NestedScrollView? = null
    private var activityScrollView: NestedScrollView? = null
    private var emiInstallmentLayout: RelativeLayout? = null
    private var emiTenuresLayout: RelativeLayout? = null
    /**
     * Replaced by a new sheet each time showEmiBottomSheet runs.
     */
    var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * Read from the fragment arguments. When null or empty, the fragment uses BasePaymentViewModel
     * and onBottomSheetCreated returns early.
     */
    private var emiList: ArrayList<PaymentOption>? = null
    private var cardNumberLabel: TextView? = null
    private var selectInstallmentText: TextView? = null
    private var emiInterestText: TextView? = null
    private var emiTenureAdapter: EmiTenureAdapter? = null
    private var consentText: TextView? = null
    private var receiverRegistered: Boolean = false
    private var nameOnCardLayout: LinearLayout? = null
    /**
     * Delay in milliseconds before ShowKeyboardRunnable runs after the view is created.
     */
    private val debounceDelay: Long = 500
    var pendingFlag: Boolean = false

    companion object {
        /**
         * Lets Java callers use AddCardFragment.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(emiList: ArrayList<PaymentOption>): AddCardFragment {
            val fragment = AddCardFragment()
            val args = Bundle().apply {
                // The key "emiList" must match the key read in onCreate and the map key given to
                // ViewModelFactory in onCreateView.
                putParcelableArrayList("emiList", emiList)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * An extension function declared in the companion, callable on a fragment instance within
         * the module. The guard below means a sheet is never shown over a finishing or destroyed
         * activity. The fragment registers itself as the sheet's listener, so onBottomSheetCreated
         * and onBottomSheetDismissed receive its callbacks.
         */
        internal fun AddCardFragment.showEmiBottomSheet(layoutId: Int){
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    bottomSheet = RoundedCornerBottomSheet.BottomSheetFactory.newInstance(layoutId)
                    bottomSheet?.show(it.supportFragmentManager, bottomSheet?.getTag())
                    bottomSheet?.setListener(this@showEmiBottomSheet)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is built without arguments, emiList stays null and the fragment runs
        // in plain card mode.
        arguments?.let {
            emiList = it.getParcelableArrayList("emiList")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.add_card_layout, container, false)
        consentText = view?.findViewById(R.id.tv_consent_text)
        cardNumberInput = view.findViewById(R.id.et_add_card)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryInput = view.findViewById(R.id.etExpiry)
        nameOnCardInput = view.findViewById(R.id.etNameOnCard)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        saveCardSwitch = view.findViewById(R.id.switchSaveCard)
        cvvInput = view.findViewById(R.id.etCvv)
        cvvTooltipIcon = view.findViewById(R.id.ivToolTipCvv)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        expiryTooltipIcon = view.findViewById(R.id.ivToolTipExpiry)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        offerText = view.findViewById(R.id.tvOfferText)
        addNewCardText = view.findViewById(R.id.tvAddNewCard)
        payButton = view.findViewById(R.id.btnPay)
        transparentView = view.findViewById(R.id.transparentView)
        containerLayout = view.findViewById(R.id.llAddCard)
        scrollViewAddCard = view.findViewById(R.id.scrollViewAddCard)
        // This one is looked up in the host activity's layout, not in the fragment's view, so it
        // is null when there is no activity or no view with that id.
        activityScrollView = activity?.findViewById(R.id.scrollViewActivity)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)
        emiTenuresLayout = view.findViewById(R.id.rlEmiTenuresLayout)
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        selectInstallmentText = view.findViewById(R.id.tvSelectInstallment)
        emiInterestText = view.findViewById(R.id.tvEmiInterest)
        nameOnCardLayout = view.findViewById(R.id.llNameOnCard)

        transparentView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        expiryTooltipIcon?.setOnClickListener(this)
        cvvTooltipIcon?.setOnClickListener(this)
        // Focus changes on the card number, expiry and CVV fields go to onFocusChange; the
        // name-on-card field gets no focus listener.
        cardNumberInput?.onFocusChangeListener = this
        cardNumberInput?.setOnMonitorListener(this)
        expiryInput?.onFocusChangeListener = this
        cvvInput?.onFocusChangeListener = this
        // The switch is checked before its listener is attached, so the initial state shows no
        // snackbar; this matches setShouldSaveCard(true) below.
        saveCardSwitch?.isChecked = true
        saveCardSwitch?.setOnCheckedChangeListener ( this )
        emiInstallmentLayout?.setOnClickListener(this)

        val activityInstance = activity
        if(activityInstance != null) {
            // Activity-scoped, so the same PaymentViewModel instance is shared with the host
            // activity.
            activityViewModel = ViewModelProvider(activityInstance).get(PaymentViewModel::class.java)
            // Stays empty in plain card mode; in EMI mode it carries the list under "emiList" for
            // ViewModelFactory.
            val map = HashMap<String, ArrayList<PaymentOption>>()
            val application = activityInstance.application
            if (emiList.isNullOrEmpty()) {
                // Scoped to this fragment, so the card view model's lifetime follows the fragment,
                // not the activity.
                cardViewModel = ViewModelProvider(this, ViewModelFactory(application, map))
                    .get(BasePaymentViewModel::class.java)
            } else {
                // The !! holds because isNullOrEmpty returned false on this branch.
                map.put("emiList", emiList!!)
                cardViewModel = ViewModelProvider(this, ViewModelFactory(application, map))
                    .get(EmiViewModel::class.java)
            }
            cardViewModel?.getCardOption()?.setShouldSaveCard(true)
            // The card number separator comes from the view model, so grouping follows whichever
            // model was chosen above. The !! on the four inputs assume the layout contains all of
            // them.
            cardNumberWatcher =  CardTextWatcher(cardNumberInput!!, cardNumberMaxLength, cardViewModel!!.getCardNumberSeparator()[0], this)
            expiryWatcher = CardTextWatcher(expiryInput!!, expiryMaxLength, expirySeparator, this)
            // CVV and name on card take no separator
            cvvWatcher = CardTextWatcher(cvvInput!!, 6, '\u0000', this)
            nameOnCardWatcher = CardTextWatcher(nameOnCardInput!!, 6, '\u0000', this)
            cardNumberInput?.addTextChangedListener(cardNumberWatcher)
            expiryInput?.addTextChangedListener(expiryWatcher)
            cvvInput?.addTextChangedListener(cvvWatcher)
            nameOnCardInput?.addTextChangedListener(nameOnCardWatcher)
            // Every observer is tied to viewLifecycleOwner, so it stops when the view is destroyed
            // and is added again when onCreateView runs for a new view.
            cardViewModel?.getCardScheme()?.observe(viewLifecycleOwner, CardSchemeObserver(this))
            cardViewModel?.getAmount()?.observe(viewLifecycleOwner, AmountObserver(this))
            cardViewModel?.getMaxLength()?.observe(viewLifecycleOwner, MaxLengthObserver(this))
            cardViewModel?.getEditTextMaxLength()?.observe(viewLifecycleOwner, EditTextMaxLengthObserver(this))
            cardViewModel?.getErrorText()?.observe(viewLifecycleOwner, ErrorTextObserver(this))
            cardViewModel?.getInputError()?.observe(viewLifecycleOwner, InputErrorObserver(this))
            cardViewModel?.getFieldError()?.observe(viewLifecycleOwner, InputErrorObserver2(this))
            cardViewModel?.getCardError()?.observe(viewLifecycleOwner, CardErrorObserver(this))
            cardViewModel?.getOfferHint()?.observe(viewLifecycleOwner, OfferHintObserver(this))
            cardViewModel?.getHighlight()?.observe(viewLifecycleOwner, HighlightObserver(this))
            cardViewModel?.getHideHighlight()?.observe(viewLifecycleOwner, HighlightHideObserver(this))
            cardViewModel?.getButtonEnabled()?.observe(viewLifecycleOwner, ButtonEnabledObserver(this))
            cardViewModel?.getClearText()?.observe(viewLifecycleOwner, ClearTextObserver(this))
            cardViewModel?.getTextColor()?.observe(viewLifecycleOwner, TextColorObserver(this))
            cardViewModel?.getLayoutVisibility()?.observe(viewLifecycleOwner, LayoutVisibilityObserver2(this))
            cardViewModel?.getTooltip()?.observe(viewLifecycleOwner, TooltipObserver(this))
            cardViewModel?.getIconTooltip()?.observe(viewLifecycleOwner, IconTooltipObserver(this))
            cardViewModel?.getWidget()?.observe(viewLifecycleOwner, WidgetObserver())
            cardViewModel?.getContainerVisibility()?.observe(viewLifecycleOwner, ContainerVisibilityObserver ( this ))
            cardViewModel?.getResultText()?.observe(viewLifecycleOwner, ResultTextObserver(this))

            // The safe cast gives null for a BasePaymentViewModel, so the EMI-only streams below
            // are observed only in EMI mode.
            val emiModel = cardViewModel as? EmiViewModel
            emiModel?.getLayoutId()?.observe(viewLifecycleOwner, ViewHeightObserver(this))
            emiModel?.getTenureVisible()?.observe ( viewLifecycleOwner, DismissSheetObserver2(this))
            emiModel?.getTenureText()?.observe ( viewLifecycleOwner, ViewTextObserver(this) )
            emiModel?.getTenureEnabled()?.observe ( viewLifecycleOwner,VisibilityObserver(this) )
            emiModel?.getInterestText()?.observe ( viewLifecycleOwner, FragmentTextViewObserver(this) )
            emiModel?.getEmiSelected()?.observe ( viewLifecycleOwner, EditHighlightObserver(this) )
            emiModel?.getTenureSelectorVisible()?.observe ( viewLifecycleOwner, KeyboardHideObserver(this) )
            cardViewModel?.getCardCategory()?.observe(viewLifecycleOwner, CardCategoryObserver(this))
            cardViewModel?.getCardType()?.observe(viewLifecycleOwner, CardTypeObserver(this))
            cardViewModel?.getResultsVisibility()?.observe(viewLifecycleOwner, ResultsVisibilityObserver(this))
            cardViewModel?.getFadeAnimation()?.observe(viewLifecycleOwner, FadeAnimationObserver(this))

            // The model is also told directly that the card number field has focus, so its focus
            // state starts as true.
            cardNumberInput?.requestFocus()

            cardViewModel?.onCardNumberFocusChanged ( true )
            // A Handler built with no looper uses the calling thread's looper (the main thread
            // here); showing the keyboard is delayed by debounceDelay, 500 ms.
            Handler().postDelayed(ShowKeyboardRunnable(this), debounceDelay)
            return view
        }

        // Reached only when the fragment has no activity; in that case no view is returned.
        throw Exception("Invalid Activity")
    }


    /**
     * The removal method depends on the SDK level: removeGlobalOnLayoutListener below JELLY_BEAN,
     * and removeOnGlobalLayoutListener from JELLY_BEAN on.
     */
    override fun onDestroy() {
        super.onDestroy()
        val listener = layoutListener
        val layout = containerLayout
        if (listener != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout?.viewTreeObserver?.removeGlobalOnLayoutListener(listener)
            } else {
                layout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * view is a view id, not a View. For example, text typed in etCvv calls onCvvChanged with that
     * text. Ids not listed here are ignored.
     */
    override fun onMonitorInput(input: String, view: Int) {
        when (view) {
            R.id.et_add_card -> cardViewModel?.onCardNumberChanged(input)
            R.id.etExpiry -> cardViewModel?.onExpiryChanged(input)
            R.id.etCvv -> cardViewModel?.onCvvChanged(input)
            R.id.etNameOnCard -> cardViewModel?.onNameOnCardChanged(input)
        }
    }

    override fun onClick(p0: View?) {
        when(p0?.id) {
            R.id.btnPay -> {
                // activity!! throws when the fragment is detached at click time.
                activity!!.let {
                    if (!it.isFinishing && !it.isDestroyed) {
                        val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // When no view has focus, a new View is used so that
                        // hideSoftInputFromWindow still has a view to take a window token from.
                        val view = it.currentFocus ?: View(it)
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
                // Runs whether or not the keyboard step was skipped.
                this.submitCard()
            }
            R.id.ivToolTipExpiry -> cardViewModel?.onExpiryToolTipClicked()
            R.id.ivToolTipCvv -> cardViewModel?.onCvvToolTipClicked()
            R.id.transparentView -> cardViewModel?.onTransparentViewClicked()
            R.id.rlEmiInstallment -> {
                // Focusable-in-touch-mode is turned on just long enough for the row to take focus
                // away from the text fields, then turned off again. The EMI actions below run only
                // when the model is an EmiViewModel.
                emiInstallmentLayout?.isFocusableInTouchMode = true
                emiInstallmentLayout?.requestFocus()
                emiInstallmentLayout?.isFocusableInTouchMode = false
                val emiModel = cardViewModel as? EmiViewModel
                emiModel?.showTenureSelector()
                val emiModel2 = cardViewModel as? EmiViewModel
                // Card fields are validated after the tenure selector has been requested.
                emiModel2?.validateCardFields()
            }
        }
    }

    private fun submitCard() {
        // The network check comes first. When a snackbar from UiUtils is showing, it is dismissed
        // and UiUtils' shared snackbar, message and icon are reset before paying.
        if (UiUtils.isNetworkAvailable(context!!)) {
            if (UiUtils.snackbar?.isShown == true) {
                UiUtils.snackbar?.dismiss()
                UiUtils.snackbar = null
                UiUtils.snackbarMessage = null
                UiUtils.snackbarIcon = null
            }
            val option = cardViewModel?.getCardOption()
            // The name is read from the field at submit time and trimmed, so "  A B  " becomes "A
            // B", before onPayClicked.
            option?.setNameOnCard(nameOnCardInput?.text.toString().trim())
            cardViewModel?.onPayClicked()
        }
        else {
            // The receiver is registered on the application context and stored in
            // NetworkStateManager.receiver, replacing any receiver already held there.
            val applicationContext = context!!.applicationContext
            NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
            applicationContext?.registerReceiver(NetworkStateManager.receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            UiUtils.showSnackbar(resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, activity)
        }
    }

    /**
     * Only the save-card switch is handled. p1 is its new checked state: the header text and
     * snackbar follow it, and it is then stored on the card option.
     */
    override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
        if (p0?.id == R.id.switchSaveCard) {
            when (p1) {
                false -> {
                    addNewCardText?.text = resources.getString(R.string.payu_enter_card_details)
                    UiUtils.showSnackbar(resources.getString(R.string.payu_this_card_will_not_be_saved), R.drawable.payu_cards_placeholder, activity)
                }
                true -> {
                    addNewCardText?.text = resources.getString(R.string.payu_add_new_card)
                    UiUtils.showSnackbar(resources.getString(R.string.payu_this_card_will_be_saved), R.drawable.payu_cards_placeholder, activity)
                }
            }

            cardViewModel?.getCardOption()?.setShouldSaveCard(p1)
        }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when(view?.id){
            R.id.et_add_card -> {
                if(hasFocus){
                    // Gaining focus while offline starts the connectivity receiver through
                    // registerNetworkReceiver.
                    if (!UiUtils.isNetworkAvailable(context!!)) registerNetworkReceiver()
                }
                // The model is told about both gaining and losing focus.
                cardViewModel?.onCardNumberFocusChanged(hasFocus)
            }
            R.id.etExpiry -> cardViewModel?.onExpiryFocusChanged(hasFocus)
            R.id.etCvv -> cardViewModel?.onCvvFocusChanged(hasFocus)
        }
    }

    /**
     * Hides the soft keyboard whenever the fragment pauses, unless the activity is finishing or
     * destroyed.
     */
    override fun onPause() {
        super.onPause()
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                val imsManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = it.currentFocus ?: View(it)
                imsManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * The close icon switches the model back to tenure input and is wired even when there is no
     * EMI list. When emiList is null or empty the method stops there, so no RecyclerView adapter
     * is set.
     */
    override fun onBottomSheetCreated(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        view.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            val emiModel = cardViewModel as? EmiViewModel
            emiModel?.showTenureInput()
        }
        val emiList1 = emiList
        if(emiList1.isNullOrEmpty())
            return
        else {
            val rvEmiTenures = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
            rvEmiTenures?.layoutManager = LinearLayoutManager(context)
            // The adapter is created on the first sheet; later sheets give the existing adapter
            // the list again and refresh it with notifyDataSetChanged.
            if(emiTenureAdapter == null){
                emiTenureAdapter = EmiTenureAdapter(context, emiList1, cardViewModel as? EmiViewModel)
            }else{
                emiTenureAdapter?.emiTenureList = emiList1
                emiTenureAdapter?.notifyDataSetChanged()
            }

            rvEmiTenures?.adapter = emiTenureAdapter

        }
    }

    override fun onBottomSheetDismissed() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Guarded by the shared receiver being null, so focusing the card field again while offline
     * neither registers a second receiver nor shows the snackbar again.
     */
    private fun registerNetworkReceiver() {
        if(NetworkStateManager.receiver == null) {
            val context = context!!.applicationContext
            NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
            context?.registerReceiver(NetworkStateManager.receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            UiUtils.showSnackbar(resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, activity)
        }
    }
}
