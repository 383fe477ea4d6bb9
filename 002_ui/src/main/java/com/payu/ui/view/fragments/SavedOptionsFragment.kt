/*
 * Shows the user's saved payment options in a list and lets them delete one through a confirmation
 * bottom sheet. The saved list comes from the fragment arguments and is passed to a
 * SavedOptionsViewModel built with CheckoutViewModelFactory. That view model's LiveData drive the
 * screen: list data rebuilds the adapter, the empty state closes the screen through the activity's
 * CheckoutViewModel2, and the loading flag toggles a progress dialog. A delete tap in the adapter
 * stores the option and its index, then opens the sheet. The sheet is filled in for the option's
 * payment type, and Yes passes the option to the API layer.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BnplOption
import com.payu.base.models.CardOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.SavedOptionsListAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.SavedOptionsViewModel

class SavedOptionsFragment : Fragment(), RoundedCornerBottomSheet.OnBottomSheetListener,
    SavedOptionsListAdapter.SavedOptionsListener {

    /**
     * Stays null when the activity is finishing or destroyed or the argument list is null; every
     * later use is null-safe, so the observers and the delete call then do nothing.
     */
    private var viewModel: SavedOptionsViewModel? = null
    private var checkoutViewModel: CheckoutViewModel2? = null
    /**
     * Starts as an empty list and is replaced in onCreate; it becomes null when arguments exist
     * but hold no list under "PayUSavedCards".
     */
    private var savedCards: ArrayList<PaymentMode>? = arrayListOf()
    private var savedOptionsRecycler: RecyclerView? = null
    /**
     * Kept so the No button can dismiss the same sheet that onDeleteClicked opened.
     */
    private var deleteSheet: RoundedCornerBottomSheet? = null
    /**
     * Set by onDeleteClicked, then read both when the sheet is filled in and when deletion is
     * confirmed.
     */
    private var selectedOption: PaymentOption? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Must use the same key that onViewCreated puts into the factory's data map.
            savedCards = it.getParcelableArrayList("PayUSavedCards")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.layout_saved_options,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        savedOptionsRecycler = view.findViewById(R.id.rcvSavedOptions)

        // The view model is scoped to the activity, so this screen and others in that activity
        // share one instance.
        val tempViewModel = activity?.let { activity ->
            ViewModelProvider(activity)[CheckoutViewModel2::class.java]
        }

        tempViewModel?.let {
            checkoutViewModel = tempViewModel
            activity?.let { act ->
                if (!act.isFinishing && !act.isDestroyed) {
                    savedCards?.let { cards ->
                        val dataMap: HashMap<String, Any?> = hashMapOf()
                        dataMap.put("PayUSavedCards", cards)
                        // The factory receives the argument list under the same key, so the view
                        // model starts from the cards this fragment was given.
                        viewModel = ViewModelProvider(
                            this, CheckoutViewModelFactory(requireActivity().application, dataMap)
                        ).get(SavedOptionsViewModel::class.java)
                    }
                }
            }

            observeViewModel()
        } ?: kotlin.run {
            // Reached only when there is no activity, because then no shared view model can be
            // obtained.
            throw Exception("Invalid Activity")
        }
    }

    override fun onDeleteClicked(position: Int, savedCardOption: PaymentOption) {
        selectedOption = savedCardOption
        // A new sheet is created for each tap, and the earlier reference is overwritten.
        deleteSheet = RoundedCornerBottomSheet.newInstance(
            R.layout.layout_delete_saved_option
        )
        deleteSheet?.show(requireActivity().supportFragmentManager, "savedCardBottomSheet")
        deleteSheet?.setListener(this)
        // Records which row is being deleted.
        viewModel?.selectedIndex = position
    }

    override fun handleBottomSheetClose() {
    }


    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        val tvYes: TextView = view.findViewById(R.id.tvYes)
        val btnNo: Button = view.findViewById(R.id.btnNo)
        val ivCardIssuerIcon: ImageView = view.findViewById(R.id.ivCardIssuerIcon)
        val tvBankName: TextView = view.findViewById(R.id.tvBankName)
        val tvCardNumber: TextView = view.findViewById(R.id.tvCardNumber)
        val apiLayer = SdkUiInitializer.apiLayer

        ViewUtils.updateBackgroundColor(
            requireContext(), btnNo, apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(btnNo, apiLayer?.config?.baseTextColor)

        var imageParam: ImageParam? = null
        // A null option or a type not listed here leaves the sheet's texts as inflated, and no
        // icon is loaded.
        when (selectedOption?.paymentType) {
            PaymentType.CARD -> {
                val option = selectedOption as? CardOption
                // Bank name and card type are shown unless the bank name is the literal text
                // "null" in any letter case.
                if (!(option?.bankName.equals("null", ignoreCase = true))) tvBankName.text =
                    option?.bankName + " " + option?.cardBinInfo?.cardType?.typeName
                tvCardNumber.text = option?.cardNumber
                imageParam =
                    if (option != null) ImageParam(option, true, R.drawable.payu_cards_placeholder) else null
            }

            PaymentType.UPI, PaymentType.UPI_INTENT -> {
                // Expects a UPIOption for these types; the cast throws for any other class.
                val upiOption = selectedOption as UPIOption
                tvCardNumber.text = upiOption.vpa
                tvBankName.text = (upiOption).bankName
                imageParam = ImageParam(upiOption, false, R.drawable.payu_upi)
            }

            PaymentType.NB -> {
                tvCardNumber.text = getString(R.string.payu_pay_using_nb_text)
                tvBankName.text = (selectedOption?.bankName + " "
                        + getString(R.string.payu_netbanking))
                imageParam = selectedOption?.let { ImageParam(it, false, R.drawable.payu_netbanking) }
            }

            PaymentType.WALLET -> {
                tvCardNumber.text = getString(R.string.pay_using_wallet_text)
                tvBankName.text = (selectedOption?.bankName + " " + getString(R.string.payu_wallet))
                imageParam = selectedOption?.let { ImageParam(it, false, R.drawable.payu_wallet) }
            }

            PaymentType.BNPL -> {
                // Expects a BnplOption for this type; the cast throws for any other class.
                val bnplOption = selectedOption as BnplOption
                tvCardNumber.text = (bnplOption).phoneNumber
                tvBankName.text = bnplOption.bankName
                imageParam = ImageParam(bnplOption, false, R.drawable.payu_wallet)
            }

            else -> {}
        }

        // The icon is requested only when both the API layer and an image parameter exist, and the
        // result is delivered to the issuer image view.
        apiLayer?.let {
            imageParam?.let { param ->
                it.getImageForPaymentOption(
                    param,
                    CardIssuerIconCallback(ivCardIssuerIcon)
                )
            }
        }

        tvYes.setOnClickListener { onDeleteConfirmed(roundedCornerBottomSheet,it) }
        btnNo.setOnClickListener { onDeleteCancelled(it) }
    }

    override fun bottomSheetDetach() {

    }

    override fun bottomSheetAttach() {

    }


    private fun observeViewModel() {
        // The emitted value is ignored; the adapter is always rebuilt from this fragment's own
        // argument list.
        viewModel?.savedCardsData?.observe(viewLifecycleOwner, Observer { options ->
            setupAdapter()
        })

        // The screen closes whenever this fires, whatever Boolean it carries.
        viewModel?.emptyState?.observe(viewLifecycleOwner, Observer { completed ->
            onPaymentComplete(completed)
        })

        // Each emitted ErrorResponse is shown as a snackbar with its message.
        viewModel?.paymentAmount?.observe(viewLifecycleOwner, Observer { error ->
            showError(error)
        })

        viewModel?.loading?.observe(viewLifecycleOwner, Observer { event ->
            toggleProgress(event)
        })
    }

    private fun setupAdapter() {
        savedOptionsRecycler?.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        val filteredList= arrayListOf<PaymentMode>()
        savedCards?.forEach {
            // Sodexo and closed-loop wallet entries are left out, so [CARD, SODEXO, UPI] becomes
            // [CARD, UPI].
            if(it.type!=PaymentType.SODEXO && it.type!=PaymentType.CLOSED_LOOP_WALLET){
                filteredList.add(it)
            }
        }
        // This fragment is the adapter's listener, so delete taps come back to onDeleteClicked.
        val savedOptionsListAdapter = SavedOptionsListAdapter(
            filteredList,
            this
        )
        savedOptionsRecycler?.adapter = savedOptionsListAdapter
    }

    private fun onPaymentComplete(completed: Boolean) {
        ViewUtils.hideProgressDialog()
        checkoutViewModel?.let {
            // Pops this screen and removes the top entry of the offer payment stack.
            it.resetFlag.value = true
            OfferFilterManager.paymentTypeFlowStack.pop()
        }
    }

    private fun showError(error: ErrorResponse) {
        ViewUtils.showSnackBar(
            error.errorMessage,
            R.drawable.payu_error,
            activity
        )
    }

    private fun toggleProgress(show: Event<Boolean>) {
        // The dialog shows only for an unhandled true. An unhandled false, or any event already
        // consumed (null), hides it.
        if (show.contentIfNotHandled == true) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    private fun onDeleteConfirmed(roundedCornerBottomSheet: RoundedCornerBottomSheet,view: View) {
        if (ViewUtils.isInternetAvailable(requireContext())) {
            ViewUtils.dismissSnackBar()
            // Nothing is sent when no option was selected, but the sheet is still dismissed.
            selectedOption?.let { option ->
                selectedOption?.phoneNumber =
                    Utils.getGlobalVaultStoredUserToken(requireActivity().applicationContext).second
                        ?: ""
                // Without a view model the delete request is skipped.
                viewModel?.let { viewModel ->
                    SdkUiInitializer.apiLayer?.deleteSavedOption(option, viewModel)
                }
            }
        } else {
            // Offline, a network receiver is registered and a no-connection snackbar is shown; the
            // deletion is not queued.
            NetworkManager.registerReceiver(requireContext().applicationContext)
            ViewUtils.showSnackBar(
                resources.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet,
                activity
            )
        }
        // The sheet closes on both the online and the offline path.
        roundedCornerBottomSheet.dismiss()
    }

    private fun onDeleteCancelled(view: View?) {
        deleteSheet?.dismiss()
    }

}
