/*
 * Reformats an EditText's text as the user types, acting as a TextWatcher that rewrites the field
 * after each change. For fields other than etExpiry it strips whitespace, regroups the digits with
 * the separator (4-6-5 for et_add_card numbers starting 34 or 37, fixed groups otherwise) and
 * moves the cursor past an inserted separator. For etExpiry it checks the month digits and inserts
 * a slash as MM/YY. beforeTextChanged records the old length so afterTextChanged can tell deleting
 * from typing, and each path ends by passing the resulting text and view id to the listener.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.InputChangeListener

class CardInputFormatter(
    editText: EditText,
    var groupSize: Int,
    var separator: Char,
    var listener: InputChangeListener?
) : TextWatcher {
    private var editText: EditText? = editText
    /**
     * Formatted length from the previous card-number pass; comparing against it tells whether the
     * cursor steps forward (text grew) or back (text shrank) over a separator.
     */
    private var previousLength = 0
    /**
     * Matches digit strings starting with 34 or 37 followed by at least one more digit; checked
     * only for the et_add_card field.
     */
    private var amexPattern = "^3[47][\\d]+"
    private var isAmexCard = false
    /**
     * Set by beforeTextChanged; in the expiry branch a value above the new length means characters
     * were deleted.
     */
    private var lengthBeforeChange: Int = 0

    override fun afterTextChanged(s: Editable?) {
        if (editText?.id != R.id.etExpiry) {
            if (s!!.isNotEmpty()) {
                if (separator != 0.toChar()) {
                    var currentPosition: Int?
                    val source = s.toString().replace("\\s".toRegex(), "")

                    if (editText?.id == R.id.et_add_card) {
                        isAmexCard = source.matches(amexPattern.toRegex())
                    }

                    val formattedSource = formatCardNumber(source)
                    currentPosition = editText?.selectionStart
                    // Detached so that setText does not run afterTextChanged on this watcher
                    // again; it is reattached once the cursor is placed.
                    editText?.removeTextChangedListener(this)
                    editText?.setText(formattedSource)

                    if (currentPosition != formattedSource.length && formattedSource.isNotEmpty()) {
                        if (isAmexCard) {
                            // Amex separators sit at indexes 4 and 11, so a cursor at 5 or 12 lies
                            // just after one; a cursor at 15 jumps to the end.
                            if (currentPosition == 5 || currentPosition == 12) {
                                if (formattedSource.length > previousLength)
                                    currentPosition++
                                else if (formattedSource.length < previousLength)
                                    currentPosition--
                            } else if (currentPosition == 15) {
                                currentPosition = formattedSource.length
                            }
                        } else {
                            /**
                             * keeping cursor position at fixed position
                             */
                            if (currentPosition!! > 0 && currentPosition % groupSize == 0) {
                                if (formattedSource.length > previousLength)
                                    currentPosition++
                                else if (formattedSource.length < previousLength)
                                    currentPosition--
                            }
                        }

                        editText?.setSelection(currentPosition!!)
                    } else
                        editText?.setSelection(editText!!.text.length)

                    editText?.addTextChangedListener(this)
                    previousLength = formattedSource.length
                    listener?.onInputChanged(formattedSource, editText!!.id)
                } else {
                    listener?.onInputChanged(s.toString(), editText!!.id)
                }
            } else {
                previousLength = 0
                listener?.onInputChanged(s.toString(), editText!!.id)
            }
        } else {
            editText?.removeTextChangedListener(this)

            // On deletion only the slash is restored or the field cleared; the month checks below
            // are skipped.
            if (lengthBeforeChange > 0 && lengthBeforeChange > s!!.length) {
                formatExpiryInput(s)
            } else {
                if (s!!.length == 5) {
                    /**
                     * 02/25
                     * drop the month digits if the month is invalid
                     */
                    if (!isValidMonthPrefix(s.subSequence(0, 2).toString()))
                        s.replace(0, 2, "")
                } else if (s.length == 3) {
                    /**
                     * check for valid month
                     */
                    if (isValidMonthPrefix(s.subSequence(0, 2).toString())) {
                        // A third character after a valid month, e.g. "022", becomes "02/2" with
                        // the cursor at the end.
                        val formattedExpiry = addExpirySlash(s.toString())
                        editText?.setText(formattedExpiry)
                        editText?.setSelection(formattedExpiry.length)
                    } else {
                        editText?.text?.clear()
                    }
                } else {
                    // One or two characters that cannot start a month, such as "2" or "13", empty
                    // the field.
                    if (s.length < 3 && !isValidMonthPrefix(s.toString())) {
                        editText?.text?.clear()
                    }
                }
            }
            listener?.onInputChanged(editText?.text.toString(), editText!!.id)
            editText?.addTextChangedListener(this)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        lengthBeforeChange = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }


    fun formatCardNumber(s: CharSequence): String {
        // Empty input, or input equal to the separator alone, gives an empty string.
        if (TextUtils.isEmpty(s) || s.toString().equals(separator.toString(), ignoreCase = true)) {
            return ""
        }

        val formatted = StringBuilder()

        val maxLength = s.length
        var position = 0

        while (position < maxLength) {
            formatted.append(s[position++])
            if (isAmexCard) {
                // Amex grouping 4-6-5: "378282246310005" becomes "3782 822463 10005" with a space
                // separator.
                if ((position == 4 || position == 10) && position != maxLength) {
                    formatted.append(separator)
                }
            } else {
                // groupSize counts one slot for the separator, so groupSize 5 turns "12345678"
                // into "1234 5678"; nothing is added after the last digit.
                if (position % (groupSize - 1) == 0 && position != maxLength) {
                    formatted.append(separator)
                }
            }
        }

        return formatted.toString()
    }

    fun formatExpiryInput(s: Editable) {
        // Acts only when there is no slash and more than two characters, e.g. "0225" left after
        // deleting the slash from "02/25".
        if (s.indexOf("/", 0, true) == -1 && s.length > 2) {
            /**
             * add '/'
             */

            if (isValidMonthPrefix(s.subSequence(0, 2).toString())) {
                val formattedExpiry = addExpirySlash(s.toString())
                editText?.setText(formattedExpiry)
                editText?.setSelection(formattedExpiry.length)
            } else {
                editText?.text?.clear()
            }
        }
    }

    fun isValidMonthPrefix(inputValue: String): Boolean {
        // One digit must be 0 or 1 and two digits must be below 13; other lengths, or input that
        // Utils.isValidNumberFormat rejects, are invalid.
        if (Utils.isValidNumberFormat(inputValue) && inputValue.length == 1)
            return inputValue.toInt() < 2
        else if (Utils.isValidNumberFormat(inputValue) && inputValue.length == 2)
            return inputValue.toInt() < 13
        return false
    }

    fun addExpirySlash(expiry: String): String {
        val formatted = StringBuilder()
        var currentPosition = 0
        // Inserts "/" before the third character, so "0225" becomes "02/25"; input of two
        // characters or fewer comes back unchanged.
        for (chr in expiry) {
            if (currentPosition == 2)
                formatted.append("/")
            formatted.append(chr)
            currentPosition++
        }
        return formatted.toString()
    }
}
