/*
 * Builds the checkout screen that lists payment options, driven by a PaymentViewModel shared with
 * the host activity. onCreateView inflates the layout, caches the views in fields, wires the two
 * click targets, gets the activity-scoped view model and then subscribes to six LiveData streams.
 * Each observer only toggles visibility, binds an adapter or fills text. Quick options show at
 * most three entries in a horizontal list, and the view-all control opens SavedCardsFragment with
 * the full list. Other options fill a vertical list and log a load-time analytics event, but only
 * if a timestamp reached startTime before that list arrived.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OtherOptionAdapter
import com.payu.ui.model.adapters.QuickOptionAdapter
import com.payu.ui.model.models.PaymentModesState
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentViewModel
import java.util.concurrent.TimeUnit

class PaymentOptionsFragment: Fragment(), View.OnClickListener {

    lateinit var viewModel: PaymentViewModel
    var quickOptionsLayout: LinearLayout? = null
    var otherOptionsLayout: LinearLayout? = null
    var unlockSavedOptionsLayout: RelativeLayout? = null
    private var quickOptionsRecycler: RecyclerView? = null
    var otherOptionsRecycler: RecyclerView? = null
    var checkoutOptionsLayout: RelativeLayout? = null
    var viewAllButton: TextView? = null
    var siSummaryTitle: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferLayout: RelativeLayout? = null
    /**
     * Epoch milliseconds received from viewModel.timestamp. While it is null, onSavedCardsLoaded
     * binds the list but skips the "Checkout Pro Loaded" event.
     */
    private var startTime: Long?= null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.checkout_payment_options, container, false)

        val svCheckoutOptions = view.findViewById<NestedScrollView>(R.id.svCheckoutOptions)
        quickOptionsLayout = view.findViewById<LinearLayout>(R.id.ll_quick_options)
        otherOptionsLayout = view.findViewById<LinearLayout>(R.id.ll_other_options)
        unlockSavedOptionsLayout = view.findViewById(R.id.clUnlockSavedOptions)

        quickOptionsRecycler = view.findViewById<RecyclerView>(R.id.rv_quick_options)
        // Quick options scroll sideways, while the other-options list below uses the default
        // vertical orientation.
        quickOptionsRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        otherOptionsRecycler = view.findViewById<RecyclerView>(R.id.rv_other_options)
        otherOptionsRecycler?.layoutManager = LinearLayoutManager(context)

        checkoutOptionsLayout = view.findViewById(R.id.rlCheckoutOptions)

        viewAllButton = view.findViewById(R.id.tvViewAll)
        viewAllButton?.setOnClickListener(this)

        // Hidden until onSavedCardsLoaded receives a non-null list.
        checkoutOptionsLayout?.visibility = View.GONE

        siSummaryTitle = view.findViewById<TextView?>(R.id.tv_si_summary_title)

        offerTitle = view.findViewById<TextView?>(R.id.tvOfferTitle)
        offerDetails = view.findViewById<TextView?>(R.id.tvOfferDetails)
        changeOfferButton = view.findViewById<TextView?>(R.id.changeOfferButton)
        changeOfferLayout = view.findViewById<RelativeLayout?>(R.id.changeOfferOption)
        changeOfferButton?.setOnClickListener(this)

        // Scoping the provider to the activity rather than the fragment returns the same
        // PaymentViewModel instance to anything else that asks that activity for it. With no
        // attached activity the view cannot be built, so an exception is thrown.
        viewModel = activity?.let { ViewModelProvider(it).get(PaymentViewModel::class.java) } ?: let {
            throw Exception("Invalid Activity")
        }

        viewModel.setScreenName("L1 Checkout Screen")

        // Must run after viewModel is assigned. Observers are tied to viewLifecycleOwner, so they
        // are dropped when this view is destroyed and registered again on the next onCreateView.
        observeViewModel()
        return view
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.tvViewAll -> {
                activity?.let {
                    if(it.isDestroyed || it.isFinishing)
                        // This return only leaves the analytics block; the navigation below still
                        // runs for a finishing activity.
                        return@let
                    // Whole seconds since the last tracked CTA: 4_700 ms gives "4". The
                    // milliseconds field is rebuilt from that string, so it becomes 4 * 1000 =
                    // 4000.
                    val elapsedSeconds =
                        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
                    AnalyticsTracker.track(
                        it.applicationContext, "L1 CTA Clicked", hashMapOf(
                            "Time" to elapsedSeconds,
                            "Time milliseconds" to (elapsedSeconds.toInt()*1000),
                            "CTA type" to "Action",
                            "CTA page" to "Checkout L1",
                            "CTA name" to "View All",
                            "Offer tag shown" to false,
                            "Section name" to "Quick Options"
                        )
                    )
                    // Resets the shared timestamp so the next tracked CTA measures from this
                    // click.
                    CtaTracker.lastEventTime = System.currentTimeMillis()
                }
                // Sends the full quick-options list, not the three-item slice shown on screen. The
                // view-all control is only visible after showQuickOptions saw a non-null list of
                // more than three.
                val uiList: ArrayList<PaymentMode> = viewModel.quickOptions.value?.paymentModes!!
                val savedCardsFragment: SavedCardsFragment = SavedCardsFragment()
                val bundle = Bundle()
                bundle.putParcelableArrayList("PayUSavedCards", uiList)
                // Arguments mark the list as opened from view-all and ask for add-card to be
                // hidden.
                bundle.putBoolean("should_hide_add_card", true)
                bundle.putString("initiated_from","viewAll")
                savedCardsFragment.arguments = bundle
                viewModel.navigateTo(savedCardsFragment,null)
                return
            }
            R.id.changeOfferButton -> {
                viewModel.showOfferDetails()
                return
            }
        }
    }

    private fun observeViewModel(){
        viewModel.quickOptions.observe(viewLifecycleOwner, ::onOptionsUpdated)
        viewModel.timestamp.observe(viewLifecycleOwner, ::setStartTime)
        viewModel.moreOptions.observe(viewLifecycleOwner, ::onSavedCardsLoaded)
        viewModel.summaryText.observe(viewLifecycleOwner, ::showSiSummaryTitle)
        viewModel.toastEvent.observe(viewLifecycleOwner, ::loadCardImage)
        viewModel.amountEditable.observe(viewLifecycleOwner, ::updateOffer)
    }

    /**
     * There are three outcomes. A null state or an empty list hides both quick sections, an
     * expanded state shows the unlock prompt, and any other state shows the quick list.
     */
    private fun onOptionsUpdated(model: PaymentModesState?) {
        if (!model?.paymentModes.isNullOrEmpty()) {
            // In the expanded case the unlock row replaces the quick list. The row gets a white
            // background, a lock icon, an unlock title and a detail line formatted with the phone
            // number from the payment params.
            if (model!!.expanded) {
                unlockSavedOptionsLayout?.visibility = View.VISIBLE
                viewAllButton?.visibility = View.GONE
                unlockSavedOptionsLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.payu_color_ffffff))
                unlockSavedOptionsLayout?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setImageDrawable(context?.getDrawable(R.drawable.payu_lock))
                unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvPaymentOptionName)?.text = context?.getString(R.string.payu_unlock_saved_options)
                unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvPaymentOptionDetails)?.text = context?.getString(R.string.of_user,SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
                unlockSavedOptionsLayout?.findViewById<TextView>(R.id.tvOfferText)?.visibility = View.GONE
            } else {
                showQuickOptions(model)
            }
        } else {
            quickOptionsLayout?.visibility = View.GONE
            unlockSavedOptionsLayout?.visibility = View.GONE
        }
    }

    private fun setStartTime(required: Long?){
        startTime = required
    }

    /**
     * A null list hides the section and ends the checkout by finishing the activity, unless it is
     * already finishing or destroyed.
     */
    private fun onSavedCardsLoaded(model: ArrayList<PaymentMode>?) {
        if (model != null) {
            checkoutOptionsLayout?.visibility = View.VISIBLE
            otherOptionsRecycler?.adapter = OtherOptionAdapter(viewModel, model)
            context?.let { context ->
                startTime?.let {
                    // The event fires only when both a context and startTime exist. If startTime
                    // is 10_500 ms in the past, it logs Time "10" and Time milliseconds 10500.
                    AnalyticsTracker.track(
                        context, "Checkout Pro Loaded", hashMapOf(
                            "Time" to TimeUnit.MILLISECONDS.toSeconds(
                                System.currentTimeMillis() - it
                            ).toString(),
                            "Time milliseconds" to (System.currentTimeMillis() - it),
                            "CTA type" to "View"
                        )
                    )
                    // Seeds the CTA timer so the first view-all click measures from screen load.
                    CtaTracker.lastEventTime = System.currentTimeMillis()
                }
            }
        } else {
            otherOptionsLayout?.visibility = View.GONE
            activity?.let {
                if (!it.isFinishing && !it.isDestroyed)
                    it.finish()
            }
        }
    }

    /**
     * Callers must pass a state whose paymentModes is non-null, or the !! below throws.
     */
    fun showQuickOptions(paymentModesState: PaymentModesState) {
        unlockSavedOptionsLayout?.visibility = View.GONE
        quickOptionsRecycler?.visibility = View.VISIBLE
        val savedCards: ArrayList<PaymentMode> =
            paymentModesState.paymentModes!!.let { cards ->
                if (cards.size > 3) {
                    viewAllButton?.visibility = View.VISIBLE
                    ArrayList(cards.take(3))
                } else {
                    viewAllButton?.visibility = View.GONE
                    cards
                }
            }
        quickOptionsRecycler?.adapter = QuickOptionAdapter(context, viewModel, savedCards)
    }

    private fun showSiSummaryTitle(summaryText: String?) {
        // Made visible on every emission; a null text leaves the title showing but empty.
        siSummaryTitle?.visibility = View.VISIBLE
        siSummaryTitle?.text = summaryText
    }

    private fun  loadCardImage(iin: Event<String>){
        // The snackbar gets the event's contentIfNotHandled value with a card placeholder
        // drawable.
        SnackbarHelper.showSnackbar(iin.contentIfNotHandled,R.drawable.payu_cards_placeholder,activity)
    }

    /**
     * Offer text is read from InternalConfig.offerInfo at the moment true arrives, so later
     * changes to it are not shown until the next emission.
     */
    private fun updateOffer(show:Boolean){
        if(show){
            changeOfferLayout?.visibility = View.VISIBLE
            offerTitle?.text = InternalConfig.offerInfo?.title
            offerDetails?.text = InternalConfig.offerInfo?.description
        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }
}
