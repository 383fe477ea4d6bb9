/*
 * A RecyclerView row that shows a header (text plus an optional left icon) next to a collapsible
 * SearchView and passes typed queries to a filter callback. bind runs initSearchView only while
 * the caller's isSearchInitDone flag is false, then applies visibility through updateViews and
 * attaches fresh listeners. Expanding the search hides the header, widens the search to
 * MATCH_PARENT and calls resetSelection. Collapsing happens on init, on focus loss with empty
 * text, or on offerUpdated. It restores WRAP_CONTENT, iconifies the view and reapplies the search
 * icon's end margin. isLeftIconAvailable is the state shared by every collapse path, telling it
 * whether to show the left icon again.
 */
package com.payu.ui.model.adapters.viewholders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils

class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val context: Context = view.context
    private val rlSearchView: ConstraintLayout? = view.findViewById(R.id.rlSearchView)
    private val tvAllBanks: TextView? = view.findViewById(R.id.tvAllBanks)
    private val ivLeftIcon: ImageView? = view.findViewById(R.id.ivLeftIcon)
    private val searchView: SearchView? = view.findViewById(R.id.searchView)
    private val etSearch: EditText? = searchView?.findViewById(R.id.search_src_text)
    private val ivSearchIcon: ImageView? = searchView?.findViewById(R.id.search_button)
    private val ivCloseIcon: ImageView? = searchView?.findViewById(R.id.search_close_btn)
    private var resetSelection: (() -> Unit?)? = null
    /**
     * Set on each bind to whether a leftIcon was given, so collapse shows the left icon only when
     * the current item has one.
     */
    private var isLeftIconAvailable: Boolean = false

    private fun updateViews(
        allBanksText: String? = null,
        @DrawableRes leftIcon: Int? = null,
        hideSearchView: Boolean? = null,
        hideHeaderView: Boolean? = null,
        offerUpdated: Boolean = false,
        updateOfferUpdatedFlag: (Boolean) -> Unit?
    ) {
        if (allBanksText != null) {
            tvAllBanks?.text = allBanksText
        } else {
            rlSearchView?.visibility = View.GONE
        }
        isLeftIconAvailable = leftIcon != null
        if (leftIcon == null) ivLeftIcon?.visibility = View.GONE
        leftIcon?.let {
            isLeftIconAvailable = true
            ivLeftIcon?.visibility = View.VISIBLE
            ivLeftIcon?.setImageResource(it)
        }
        // Only an explicit true hides the view; null and false both leave it visible.
        searchView?.visibility = if (hideSearchView == true) View.GONE else View.VISIBLE
        rlSearchView?.visibility = if (hideHeaderView == true) View.GONE else View.VISIBLE
        // offerUpdated acts as a one-shot signal. The callback clears the caller's flag before
        // collapsing, so a later bind with the cleared flag does not reset the search again.
        if (offerUpdated) {
            updateOfferUpdatedFlag.invoke(false)
            resetAndHideSearchView()
        }
    }

    /**
     * Returns the search to its resting state: empty text, WRAP_CONTENT width and iconified. The
     * left icon comes back only if the latest bind supplied one.
     */
    private fun resetAndHideSearchView() {
        tvAllBanks?.visibility = View.VISIBLE
        ivLeftIcon?.visibility = if (isLeftIconAvailable) View.VISIBLE else View.GONE
        etSearch?.setText("")
        searchView?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        searchView?.isIconified = true
        updateSearchIconEndMargin()
    }

    /**
     * Null and empty queries both reach filterItems as "", so the callback always gets a non-null
     * string. For example, null hides the close icon and calls filterItems(""), while "sb" shows
     * it and calls filterItems("sb").
     */
    private fun searchQueryEntered(searchQuery: String?, filterItems: (searchQuery: String) -> Unit?) {
        ivCloseIcon?.visibility = if (searchQuery.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (searchQuery.isNullOrEmpty()) filterItems("") else filterItems(searchQuery)
    }

    /**
     * Puts the search into its collapsed state with an empty query and the hint, and moves focus
     * away from it. It then reports true through updateSearchInitFlag, so a caller that passes the
     * flag back as isSearchInitDone runs this only once.
     */
    private fun initSearchView(
        updateSearchInitFlag: (Boolean) -> Unit?
    ) {
        // A submit argument of false clears the query without running onQueryTextSubmit.
        searchView?.setQuery("", false)
        searchView?.queryHint = context.getString(R.string.payu_search)
        tvAllBanks?.visibility = View.VISIBLE
        ivLeftIcon?.visibility = if (isLeftIconAvailable) View.VISIBLE else View.GONE
        searchView?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        searchView?.isIconified = true
        updateSearchIconEndMargin()
        clearSearchViewFocus()
        updateSearchInitFlag(true)
    }

    /**
     * Focus moves to the header container only when etSearch currently holds it and rlSearchView
     * can take focus; otherwise nothing changes.
     */
    private fun clearSearchViewFocus() {
        etSearch?.let {
            if (it.hasFocus() && rlSearchView != null && rlSearchView.isFocusable()) {
                rlSearchView.requestFocus()
            }
        }
    }

    /**
     * The cast requires the search button's parent to give it LinearLayout.LayoutParams, otherwise
     * it throws ClassCastException. Reassigning layoutParams makes the new negative end margin
     * take effect, and every collapse path calls this again.
     */
    private fun updateSearchIconEndMargin() {
        ivSearchIcon?.let {
            it.layoutParams = (it.layoutParams as LinearLayout.LayoutParams).apply {
                marginEnd = it.resources.getDimension(R.dimen.payu_dimen_minus_12dp).toInt()
            }
        }
    }

    fun bind(
        allBanksText: String? = null,
        @DrawableRes leftIcon: Int? = null,
        isSearchInitDone: Boolean = false,
        hideSearchView: Boolean? = null,
        hideHeaderView: Boolean? = null,
        offerUpdated: Boolean = false,
        resetSelection: () -> Unit?,
        filterItems: (searchQuery: String) -> Unit?,
        updateOfferUpdatedFlag: (offerUpdated: Boolean) -> Unit?,
        updateSearchInitFlag: (isSearchInitDone: Boolean) -> Unit?
    ) {
        this.resetSelection = resetSelection
        if (!isSearchInitDone) {
            initSearchView(updateSearchInitFlag)
        }

        updateViews(
            allBanksText,
            leftIcon,
            hideSearchView,
            hideHeaderView,
            offerUpdated,
            updateOfferUpdatedFlag
        )

        // All listeners are replaced on every bind, so they capture the current bind's filterItems
        // and resetSelection, not those of an earlier row.
        ivCloseIcon?.setOnClickListener {
            // Keeping focus in the field after clearing it keeps the search expanded. Only the
            // close icon is hidden.
            etSearch?.setText("")
            etSearch?.requestFocus()
            ivCloseIcon?.visibility = View.GONE
        }

        etSearch?.setOnFocusChangeListener { v, hasFocus ->
            val searchEnteredText = etSearch?.text?.toString()
            // Losing focus with text still entered keeps the search expanded and only hides the
            // keyboard. With empty text the search collapses as in resetAndHideSearchView, but
            // without clearing text.
            if (!hasFocus) {
                if ((searchEnteredText?.length ?: 0) > 0) {
                    ViewUtils.hideSoftKeyboard(v)
                } else {
                    tvAllBanks?.visibility = View.VISIBLE
                    ivLeftIcon?.visibility = if (isLeftIconAvailable) View.VISIBLE else View.GONE
                    searchView?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    searchView?.isIconified = true
                    updateSearchIconEndMargin()
                }
            }
        }

        // When the search expands, the header text, left icon and close icon are hidden and
        // resetSelection runs. The field then takes the row's full width with a start search
        // drawable and 8dp padding.
        searchView?.setOnSearchClickListener {
            tvAllBanks?.visibility = View.GONE
            ivLeftIcon?.visibility = View.GONE
            ivCloseIcon?.visibility = View.GONE
            resetSelection.invoke()
            searchView?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            etSearch?.let {
                it.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.payu_search_hint, 0, 0, 0
                )
                it.compoundDrawablePadding =
                    it.context.resources.getDimension(R.dimen.payu_dimen_8dp).toInt()
            }
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Both methods return false so SearchView keeps its default handling, and a submit
            // filters exactly as each text change does.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchQueryEntered(query, filterItems)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                searchQueryEntered(newText, filterItems)
                return false
            }
        })
    }
}
