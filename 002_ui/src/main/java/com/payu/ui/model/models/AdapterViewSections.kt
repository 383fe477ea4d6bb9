/*
 * Models the kinds of sections a list adapter can show, each carrying only the data its row needs.
 * Each subclass defaults preferredPosition to the ordinal of a matching ListOrder constant, so
 * sorting by that value follows the declaration order of ListOrder. Sections that declare var
 * properties can be changed in place after they are built.
 */
package com.payu.ui.model.models

import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnBankAdapterListener

/**
 * Subclasses override preferredPosition and also pass it to this constructor, so the base and
 * overriding values always match.
 */
sealed class AdapterViewSections(open val preferredPosition: Int) {
    data class Summary(val title: String, override val preferredPosition: Int = ListOrder.Summary.ordinal) :
        AdapterViewSections(preferredPosition)

    data class Offer(override val preferredPosition: Int = ListOrder.Offer.ordinal) :
        AdapterViewSections(preferredPosition)

    /**
     * Equality and hashCode, being data-class generated, include the FragmentManager and both
     * listeners. Two instances with the same banks but different listeners therefore compare
     * unequal.
     */
    data class TopBanks(val paymentType: PaymentType,
        var topBankList: ArrayList<PaymentOption>,
                        var paymentState: PaymentState? = null,
                        var childFragmentManager: FragmentManager,
                        val offerApplyListener: OfferApplyListener,
                        val onBankAdapterListener: OnBankAdapterListener?,
                        override val preferredPosition: Int = ListOrder.TopBanks.ordinal) :
        AdapterViewSections(preferredPosition)

    /**
     * rightIcon and addIconRes are nullable drawable resource IDs, and each show flag is
     * independent of the others.
     */
    data class AddNewCard(
        val title: String?,
        val detailsText: String?,
        val showHeader: Boolean,
        val showRightIcon: Boolean,
        @DrawableRes
        val rightIcon: Int? = null,
        @DrawableRes
        val addIconRes: Int?,
        val showAddIcon:Boolean,
        val showDetails:Boolean,
        val showOffer:Boolean,
        override val preferredPosition: Int = ListOrder.AddMoreSection.ordinal
    ) : AdapterViewSections(preferredPosition)

    data class SearchSection(override val preferredPosition: Int = ListOrder.Search.ordinal) : AdapterViewSections(preferredPosition)

    data class ErrorSection(var errorText: String?, override val preferredPosition: Int = ListOrder.ListErrorSection.ordinal) :
        AdapterViewSections(preferredPosition)

    data class TpvAccountView(var tilesDataList: ArrayList<TilesData>, override val preferredPosition: Int = ListOrder.TPVAccounts.ordinal) :
        AdapterViewSections(preferredPosition)

    data class OTMMessageView(
        val title: String, val subTitle: String,
        override val preferredPosition: Int = ListOrder.OTMMessage.ordinal
    ) : AdapterViewSections(preferredPosition)

    /**
     * With every default used, LoginSection() is hidden, shows no timer and has no phone number.
     */
    data class LoginSection(
        var showTimer: Boolean = false,
        var timerString: String? = null,
        var phoneNumber: String? = null,
        var showInUi:Boolean=false,
        override val preferredPosition: Int = ListOrder.LoginSection.ordinal
    ) : AdapterViewSections(preferredPosition)
}
