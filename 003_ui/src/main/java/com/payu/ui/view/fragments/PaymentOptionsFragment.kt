/*
 * Builds the checkout payment options screen: it inflates the layout, wires a horizontal
 * quick-options list and a vertical other-options list, and subscribes to an activity-scoped
 * PaymentViewModel. Observers for saved options, payment modes and visibility text update the
 * views, reading this fragment's public fields. handleOptions fills the quick list from saved
 * options. The view-all link opens SavedCardsFragment with every saved mode, while the quick list
 * shows at most three.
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
import com.payu.ui.R
import com.payu.ui.model.adapters.QuickOptionAdapter
import com.payu.ui.model.models.PaymentModeList
import com.payu.base.models.PaymentMode
import com.payu.ui.viewmodel.PaymentViewModel

class PaymentOptionsFragment : Fragment(), View.OnClickListener {

    /**
     * Read directly by the observers; it is assigned in onCreateView, so it stays null until then.
     */
    var viewModel: PaymentViewModel? = null
    var quickOptionsLayout: LinearLayout? = null
    var otherOptionsLayout: LinearLayout? = null
    var unlockSavedLayout: RelativeLayout? = null
    private var quickOptionsRecycler: RecyclerView? = null
    var otherOptionsRecycler: RecyclerView? = null
    var checkoutOptionsLayout: RelativeLayout? = null
    var viewAllText: TextView? = null
    private var siSummaryTitle : TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.checkout_payment_options, container, false)

        val scrollView = view.findViewById<NestedScrollView>(R.id.svCheckoutOptions)

        quickOptionsLayout = view.findViewById(R.id.ll_quick_options)

        otherOptionsLayout = view.findViewById(R.id.ll_other_options)
        unlockSavedLayout = view.findViewById(R.id.rlUnlockSavedOptions)

        quickOptionsRecycler = view.findViewById(R.id.rv_quick_options)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        quickOptionsRecycler?.layoutManager = linearLayoutManager

        otherOptionsRecycler = view.findViewById(R.id.rv_other_options)
        otherOptionsRecycler?.layoutManager = LinearLayoutManager(context)

        checkoutOptionsLayout = view.findViewById(R.id.rlCheckoutOptions)

        viewAllText = view.findViewById(R.id.tvViewAll)
        viewAllText?.setOnClickListener(this)

        // The checkout options block starts hidden and is shown by PaymentModesObserver once a
        // non-null modes list arrives.
        checkoutOptionsLayout?.visibility = View.GONE

        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)

        // Getting the activity
        val activity = activity ?: throw Exception("Invalid Activity")

        // Declaring instances of view model
        viewModel = ViewModelProvider(activity)[PaymentViewModel::class.java]

        // The view model comes from the activity's ViewModelProvider, so other fragments of the
        // same activity share it. The observers are tied to this fragment's lifecycle.
        viewModel?.savedOptions?.observe(
            this,
            SavedOptionsObserver(this)
        )

        viewModel?.paymentModes?.observe(
            this,
            PaymentModesObserver(this)
        )

        viewModel?.visibilityText?.observe(
            this,
            VisibilityTextObserver(this)
        )

        return view
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.tvViewAll -> {
                // Passes the full saved list, not only the three shown; throws if no saved options
                // have been loaded.
                val savedFragment = SavedCardsFragment.newInstance(viewModel?.savedOptions?.value?.paymentModes!!, true)
                viewModel?.showFragment(savedFragment, null)
            }
        }
    }

    companion object {
        /**
         * Static entry point that lets callers reach the private showPaymentModes.
         */
        fun handleOptions(q: PaymentOptionsFragment, savedOptions : PaymentModeList) {
            q.showPaymentModes(savedOptions)
        }

        fun getSiSummaryTitle(q: PaymentOptionsFragment): TextView? {
            return q.siSummaryTitle
        }
    }

    private fun showPaymentModes(savedOptions: PaymentModeList) {
        // Showing modes always hides the unlock row and reveals the quick list.
        unlockSavedLayout?.visibility = View.GONE
        quickOptionsRecycler?.visibility = View.VISIBLE
        val paymentModes : ArrayList<PaymentMode>
        // Example: five saved modes show the first three plus the view-all link, while two modes
        // show both and hide the link. A null list throws.
        if (savedOptions.paymentModes!!.size > 3) {
            viewAllText?.visibility = View.VISIBLE
            paymentModes = savedOptions.paymentModes!!.take(3) as ArrayList<PaymentMode>
        } else {
            viewAllText?.visibility = View.GONE
            paymentModes = savedOptions.paymentModes!!
        }
        quickOptionsRecycler?.adapter =
            QuickOptionAdapter(context, viewModel!!, paymentModes)
    }
}
