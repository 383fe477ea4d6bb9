/*
 * Shows the checkout payment options screen, with quick options in a horizontal list of at most
 * three entries and a "View All" link that opens the full list in SavedCardsFragment. onCreateView
 * inflates the layout, caches its views in fields and hides the checkout options section. It then
 * subscribes three observer classes, each given this fragment, to the activity-scoped
 * CheckoutViewModel. The fields must therefore be set before those observers fire. The View All
 * click and populateQuickOptions both read checkoutOptions from a PaymentOptionsState, and
 * navigation is delegated to the view model.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.model.models.PaymentOptionsState
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.viewmodel.CheckoutViewModel

class QuickOptionsFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView from the activity's ViewModelProvider, so anything that requests it from
     * the same activity gets the same instance; it is null before the view is created.
     */
    var viewModel: CheckoutViewModel? = null
    var quickOptionsLayout: LinearLayout? = null
    var otherOptionsLayout: LinearLayout? = null
    var unlockSavedOptionsLayout: RelativeLayout? = null
    var quickOptionsRecycler: RecyclerView? = null
    var otherOptionsRecycler: RecyclerView? = null
    var checkoutOptionsLayout: RelativeLayout? = null
    var viewAllText: TextView? = null
    var siSummaryTitle: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(R.layout.checkout_payment_options, container, false)
        val mainScrollView: NestedScrollView? = view.findViewById(R.id.svCheckoutOptions)
        quickOptionsLayout = view.findViewById(R.id.ll_quick_options)
        otherOptionsLayout = view.findViewById(R.id.ll_other_options)
        unlockSavedOptionsLayout = view.findViewById(R.id.rlUnlockSavedOptions)

        quickOptionsRecycler = view.findViewById(R.id.rv_quick_options)
        quickOptionsRecycler?.setLayoutManager(
            LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        otherOptionsRecycler = view.findViewById(R.id.rv_other_options)
        otherOptionsRecycler?.setLayoutManager(
            LinearLayoutManager(
                context
            )
        )

        checkoutOptionsLayout = view.findViewById(R.id.rlCheckoutOptions)
        viewAllText = view.findViewById(R.id.tvViewAll)
        viewAllText?.setOnClickListener(this)
        checkoutOptionsLayout?.visibility = View.GONE

        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)

        // Without an activity there is no owner to scope the shared view model to, so view
        // creation stops with an exception.
        if (activity == null) {
            throw Exception("Invalid Activity")
        } else {
            viewModel = ViewModelProvider(activity!!)
                .get(CheckoutViewModel::class.java)
            // These observers are tied to the view's lifecycle, so they are removed when the
            // view is destroyed.
            viewModel?.checkoutOptionsLiveData?.observe(
                viewLifecycleOwner,
                LockedOptionObserver(this)
            )
            viewModel?.paymentModesLiveData?.observe(
                viewLifecycleOwner, PaymentModeListObserver(this)
            )
            viewModel?.summaryLiveData?.observe(
                viewLifecycleOwner,
                StatusObserver(this)
            )
        }
        return view
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tvViewAll) {
            // Tracking is skipped when the activity is gone or closing, but the navigation below
            // still runs.
            if (activity != null && !activity!!.isDestroyed && !activity!!.isFinishing) {
                CheckoutEventTracker.trackCtaClick(
                    activity!!.applicationContext, "View All", "Quick Options"
                )
            }
            val fragment = SavedCardsFragment()
            val bundle = Bundle()
            // Requires checkoutOptionsLiveData to hold a state whose checkoutOptions list is
            // non-null; otherwise the !! throws a NullPointerException.
            bundle.putParcelableArrayList(
                "PayUSavedCards",
                viewModel?.checkoutOptionsLiveData?.value?.checkoutOptions!!
            )
            bundle.putBoolean("should_hide_add_card", true)
            fragment.arguments = bundle
            viewModel?.navigateTo(fragment, null)
        }
    }

    /**
     * Replaces the unlock-saved-options prompt with the quick options list. checkoutOptions must
     * be non-null, and viewModel must already be set by onCreateView, or the !! operators throw.
     * An empty list still builds an adapter and hides View All.
     */
    fun populateQuickOptions(quickOptionsModel: PaymentOptionsState) {
        unlockSavedOptionsLayout?.visibility = View.GONE
        quickOptionsRecycler?.visibility = View.VISIBLE
        val quickOptionsList: ArrayList<PaymentMode> = quickOptionsModel.checkoutOptions!!

        // With five options, the adapter gets the first three and View All is shown, leading to
        // the full list. With exactly three, all three are shown and View All stays hidden.
        if (quickOptionsList.size > 3) {
            viewAllText?.visibility = View.VISIBLE
            val top3List = ArrayList(quickOptionsList.take(3))
            quickOptionsRecycler?.adapter = QuickOptionsAdapter(
                context, viewModel!!, top3List
            )
        } else {
            viewAllText?.visibility = View.GONE
            quickOptionsRecycler?.adapter = QuickOptionsAdapter(
                context, viewModel!!, quickOptionsList
            )
        }
    }
}
