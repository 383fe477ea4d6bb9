/*
 * Reformats card-form input while the user types and reports each result to the listener, which is
 * cast to AddCardFragment. For the expiry field it checks the month and inserts "/" after two
 * digits. For other fields with a non-NUL separator it strips non-digits, regroups the digits with
 * the separator and moves the cursor. It removes itself from the EditText before changing the text
 * and adds itself back afterwards, so its own setText calls do not fire it again. beforeLength,
 * previousLength and isAmex carry state from one edit to the next.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.CardFieldListener

/**
 * groupSize counts the separator: a groupSize of 5 gives groups of four digits.
 */
class CardTextWatcher(view: EditText, val groupSize: Int, val separator: Char, val listener: CardFieldListener?) : TextWatcher {

    private var editText: EditText? = view
    /**
     * The length of the last formatted text; comparing it with the new length tells typing apart
     * from deleting.
     */
    private var previousLength = 0
    /**
     * Matches digit strings that start with 34 or 37.
     */
    private val amexPattern = "^3[47][\\d]+"
    private var isAmex = false
    private var beforeLength = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Saved before each edit so afterTextChanged can tell that characters were removed.
        beforeLength = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        if (editText!=null && editText?.id == R.id.etExpiry) {
            editText?.removeTextChangedListener(this)
            val isDeleted = beforeLength > 0 && beforeLength > editable!!.length
            if (isDeleted) {
                validateExpiryMonth(editable)
            } else {
                // For five characters, such as a pasted "13/25", an invalid month is dropped,
                // which leaves "/25".
                if (editable!!.length == 5) {
                    if (!isValidMonth(editable.subSequence(0, 2).toString())) {
                        editable.replace(0, 2, "")
                    }
                } else if (editable!!.length == 3) {
                    if (isValidMonth(editable.subSequence(0, 2).toString())) {
                        val res = insertExpirySlash(editable.toString())
                        editText?.setText(res)
                        editText?.setSelection(res.length)
                    } else {
                        editText?.text?.clear()
                    }
                } else {
                    // With fewer than three characters, "2" or "13" clears the field and "1" or
                    // "12" stays.
                    if (editable.length < 3 && !isValidMonth(editable.toString())) {
                        editText?.text?.clear()
                    }

                }
            }
            if (this.listener != null) {
                (this.listener as AddCardFragment).onMonitorInput(editText?.text.toString(), editText!!.id!!)
            }
            editText?.addTextChangedListener(this)
        }
        else {
            // An empty field resets previousLength, so the next character counts as an addition.
            if (!editable!!.isNotEmpty()) {
                // If characters are not present then set char format to initial count
                previousLength = 0
                if (this.listener != null) {
                    (this.listener as AddCardFragment).onMonitorInput(editable.toString(), editText!!.id!!)
                }
            } else if (separator != '\u0000') {
                // Keeps digits only, so "4111 1111" becomes "41111111" before regrouping.
                val unformattedString: String = editable.toString().replace("[^0-9]".toRegex(), "")

                // Amex detection runs only for the card-number field; other fields keep the
                // previous isAmex value.
                if (editText != null && editText!!.id == R.id.et_add_card) {
                    // Detect Amex card numbers
                    isAmex = Regex(amexPattern).matches(unformattedString)
                }

                val groupedCharSequence: String? = formatGroups(unformattedString)


                // Then set the new modified string to the EditText and set the cursor position
                var selectionIndex: Int? = editText?.selectionStart
                editText?.removeTextChangedListener(this)
                editText?.setText(groupedCharSequence)
                // Adjusts the cursor only when it is not already at the end of the new text;
                // otherwise the cursor goes to the end.
                if (groupedCharSequence!!.length != selectionIndex && groupedCharSequence.isNotEmpty()) { // If separator is added before
                    if (isAmex) {
                        // Amex separators sit after the 4th and 10th digits, so a cursor at 5 or
                        // 12 is shifted one place in the direction of the edit.
                        if (selectionIndex == 5 || selectionIndex == 12) {
                            // Cursor is next to an Amex separator position, move it by one
                            if (groupedCharSequence.length > previousLength) {
                                // Increase position only when not deleting
                                selectionIndex = selectionIndex!! + 1
                            } else if (groupedCharSequence.length < previousLength) {
                                // Decrease position only when not adding
                                selectionIndex = selectionIndex!! - 1
                            }
                        } else if (selectionIndex == 15) {
                            // Cursor is at the last Amex position, move it to the end
                            selectionIndex = groupedCharSequence.length
                        }
                    } else {
                        // Example: with groupSize 5, typing a fifth digit after "4111" gives
                        // cursor 5 and the text "4111 1" (length 6, previousLength 4). Since 5 % 5
                        // == 0 and 6 > 4, the cursor moves to 6, after the new digit.
                        if (selectionIndex!! > 0 && selectionIndex % groupSize == 0) {
                            if (groupedCharSequence.length > previousLength) {
                                // Increase position only when not deleting
                                selectionIndex += 1
                            } else if (groupedCharSequence.length < previousLength) {
                                // Decrease position only when not adding
                                selectionIndex -= 1
                            }
                        }
                    }
                    if (editText != null) {
                        editText?.setSelection(selectionIndex!!)
                    }
                } else if (editText != null) {
                    editText?.setSelection(editText?.text!!.length)
                }
                editText?.addTextChangedListener(this)
                // Saved after the text is set so the next edit compares against the formatted
                // length.
                previousLength = groupedCharSequence.length

                if (this.listener != null) {
                    (this.listener as AddCardFragment).onMonitorInput(groupedCharSequence, editText!!.id!!)
                }
            } else if (this.listener != null) {
                (this.listener as AddCardFragment).onMonitorInput(editable.toString(), editText!!.id!!)
            }
        }
    }

    /**
     * On deletion, text without a slash that is longer than two characters gets its slash back or
     * is cleared: deleting "/" from "12/3" leaves "123", which becomes "12/3" again.
     */
    private fun validateExpiryMonth(editable: Editable?) {
        val slashIndex = editable!!.indexOf("/", 0, true)
        if (-1 == slashIndex) {
            if (editable!!.length > 2) {
                if (!isValidMonth(editable.subSequence(0, 2).toString())) {
                    //  empty whole the string, as month is incorrect
                    editText?.text?.clear()
                } else {
                    // add /  to expiry date
                    val res = insertExpirySlash(editable.toString())
                    editText?.setText(res)
                    editText?.setSelection(res.length)
                }
            }
        }
    }

    /**
     * Inserts "/" before the third character: "1225" becomes "12/25". Strings of two characters or
     * fewer come back unchanged.
     */
    private fun insertExpirySlash(expiry: String): String {
        val builder = StringBuilder()
        var count = 0
        for (ch: Char in expiry.toCharArray()) {
            if (count == 2) {
                builder.append("/")
            }
            builder.append(ch)
            count++
        }
        return builder.toString()
    }

    /**
     * One digit passes only if it is below 2, so that a second digit can follow; two digits pass
     * if they are below 13; any other length fails.
     */
    private fun isValidMonth(value: String): Boolean {
        if (value.length == 1) {
            return (value.toInt() < 2)
        } else if (value.length == 2) {
            return (value.toInt() < 13)
        }
        return false
    }

    /**
     * Returns "" for empty input or input equal to the separator. A separator never ends the
     * string: "41111111" with groupSize 5 becomes "4111 1111", and Amex "378282246310005" becomes
     * "3782 822463 10005".
     */
    fun formatGroups(sequence: CharSequence): String? {
        if (TextUtils.isEmpty(sequence) || sequence.toString().equals(separator.toString(), ignoreCase = true)) {
            return ""
        }
        val l: Int = sequence.length
        val str = StringBuilder()
        for (index in 0 until l) {
            str.append(sequence[index])
            if (isAmex) {
                if ((index + 1 == 4 || index + 1 == 10) && index + 1 != l) {
                    str.append(separator)
                }
            } else {
                // Add a separator after each index whose position (index + 1, since the index starts from 0)
                // is fully divisible by the group size minus the separator (groupSize - 1) and which is not
                // the last index in the sequence
                if ((index + 1) % (groupSize - 1) == 0 && index + 1 != l) {
                    str.append(separator)
                }
            }
        }

        return str.toString()
    }
}
