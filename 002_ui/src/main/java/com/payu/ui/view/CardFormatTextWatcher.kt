/*
 * Formats card-number input into separated groups and the expiry field into MM/YY, reporting each
 * result to a FieldChangeListener. For number fields, afterTextChanged strips whitespace and
 * rebuilds the grouped string, using a 4-6-5 layout for amex numbers in the add-card field. It
 * writes the result back with this watcher detached, then moves the cursor. beforeTextChanged
 * records the prior length, which lets the expiry branch tell deletions from insertions.
 * previousLength carries the last formatted length between calls to guide cursor moves.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.FieldChangeListener

class CardFormatTextWatcher(
    _editText: EditText,
    private val groupSize: Int,
    private val separator: Char,
    private val listener: FieldChangeListener?
) : TextWatcher {

    private val amexPattern = "^3[47][\\d]+"

    val editText: EditText?
    var previousLength = 0
    /**
     * Recomputed only for the et_add_card field; for other fields it stays false.
     */
    var isAmex = false
    var beforeLength = 0

    init {
        this.editText = _editText
    }

    override fun afterTextChanged(editable: Editable?) {
        // The expiry field gets MM/YY formatting in the else branch.
        if (editText?.id != R.id.etExpiry) {
            if (editable!!.isNotEmpty()) {
                // A Character.MIN_VALUE separator means no grouping, and the raw text is reported
                // as is.
                if (separator != Character.MIN_VALUE) {
                    val currentUpdatedText = editable.toString()
                    // Whitespace is stripped so that earlier separators are not counted as
                    // characters when regrouping.
                    val fieldData = currentUpdatedText.replace("\\s".toRegex(), "")
                    val length: Int
                    if (editText?.id == R.id.et_add_card) {
                        isAmex = amexPattern.toRegex().matches(fieldData)
                    }
                    val finalData: String = if (TextUtils.isEmpty(fieldData) ||
                        fieldData.equals(separator.toString(), ignoreCase = true)
                    ) {
                        ""
                    } else {
                        length = fieldData.length
                        val stringBuilder = StringBuilder()
                        for (i in 0 until length) {
                            stringBuilder.append(fieldData[i])
                            if (isAmex) {
                                // Amex separators go after the 4th and 10th characters, never
                                // after the last, so 341234567890123 becomes 3412 345678 90123.
                                if ((i + 1 == 4 || i + 1 == 10) && i + 1 != length) {
                                    stringBuilder.append(separator)
                                }
                            } else {
                                // Other numbers get a separator after every groupSize - 1
                                // characters, so groupSize counts the separator: with groupSize 5,
                                // 12345678 becomes 1234 5678.
                                if ((i + 1) % (groupSize - 1) == 0 && i + 1 != length) {
                                    stringBuilder.append(separator)
                                }
                            }
                        }
                        stringBuilder.toString()
                    }

                    // The cursor position after the user's edit is read from the unformatted text
                    // before it is replaced.
                    var cPos = editText?.selectionStart
                    // Detaching first keeps setText from calling afterTextChanged again
                    // recursively; the watcher is re-added after the cursor is placed.
                    editText?.removeTextChangedListener(this)
                    editText?.setText(finalData)
                    // Position cursor operation
                    if (cPos != finalData.length && finalData.length > 0) {
                        if (isAmex) {
                            // Positions 5 and 12 lie just after the amex separators. The cursor
                            // moves one step forward when the text grew and one step back when it
                            // shrank, compared with previousLength. Position 15 jumps to the end.
                            if (cPos == 5 || cPos == 12) {
                                if (finalData.length > previousLength) {
                                    cPos++
                                } else if (finalData.length < previousLength) {
                                    cPos--
                                }
                            } else if (cPos == 15) {
                                // amex space check
                                cPos = finalData.length
                            }
                        } else {
                            // With groupSize 5, positions 5, 10 and 15 sit just after a separator
                            // and are adjusted the same way.
                            if (cPos!! > 0 && cPos % groupSize == 0) {
                                if (finalData.length > previousLength) {
                                    cPos++
                                } else if (finalData.length < previousLength) {
                                    cPos--
                                }
                            }
                        }
                        editText?.setSelection(cPos!!)
                    } else {
                        editText?.setSelection(editText?.text?.length!!)
                    }

                    editText?.addTextChangedListener(this)
                    previousLength = finalData.length
                    listener?.onInputChanged(editText!!.id, finalData)
                } else {
                    //In case of separator is not needed
                    listener?.onInputChanged(editText!!.id, editable.toString())
                }
            } else {
                // Clearing the field resets previousLength, so the next entry is compared against
                // 0.
                previousLength = 0
                listener?.onInputChanged(editText!!.id, editable.toString())
            }
        } else {
            // The expiry branch edits the text directly as well, so the watcher stays detached
            // until the listener has been notified.
            editText?.removeTextChangedListener(this)

            // If a deletion left more than two characters and no slash, the slash returns after a
            // valid month: deleting it from 12/5 gives 125, then 12/5 again. Otherwise the field
            // is cleared.
            if (beforeLength > 0 && beforeLength > editable!!.length) {
                if (!(editable.indexOf("/", 0, true) != -1) && editable.length > 2) {
                    if (isValidMonthPrefix(editable.subSequence(0, 2).toString())) {
                        var counter = 0
                        val ss = editable.toString()
                        val adjustedText = StringBuilder()
                        // Insert "/" in text
                        for (c in ss) {
                            if (counter == 2) {
                                adjustedText.append("/")
                            }
                            adjustedText.append(c)
                            counter++
                        }
                        val formattedText = adjustedText.toString()
                        editText?.setText(formattedText)
                        editText?.setSelection(formattedText.length)
                    } else {
                        editText?.text?.clear()
                    }
                }
            } else {
                // At five characters, an invalid month prefix has its first two characters removed
                // from the editable.
                if (editable!!.length == 5) {
                    if (!isValidMonthPrefix(editable.subSequence(0, 2).toString())) {
                        editable.replace(0, 2, "")
                    }
                } else if (editable.length == 3) {
                    // Typing a third character inserts the slash after a valid month, so 123
                    // becomes 12/3, while 153 clears the field.
                    if (isValidMonthPrefix(editable.subSequence(0, 2).toString())) {
                        var counter = 0
                        val ss = editable.toString()
                        val adjustedText = StringBuilder()
                        // Insert "/" in text
                        for (c in ss) {
                            if (counter == 2) {
                                adjustedText.append("/")
                            }
                            adjustedText.append(c)
                            counter++
                        }
                        val formattedText = adjustedText.toString()
                        editText?.setText(formattedText)
                        editText?.setSelection(formattedText.length)
                    } else {
                        editText?.text?.clear()
                    }
                } else if (editable.length < 3) {
                    // One or two characters must already form a valid month prefix, so 1 or 12
                    // stay while 2 or 13 clear the field.
                    if (!isValidMonthPrefix(editable.toString())) {
                        editText?.text?.clear()
                    }
                }
            }
            listener?.onInputChanged(editText!!.id, editText?.text.toString())
            editText?.addTextChangedListener(this)
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        beforeLength = sequence?.length ?: 0
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // not using this function
    }

    companion object {

        /**
         * When Utils.isValidNumberFormat accepts the string, this passes a single digit below 2 or
         * two digits below 13, so 0, 1 and 00 to 12 pass. Anything else fails.
         */
        private fun isValidMonthPrefix(s: String): Boolean {
            return if (Utils.isValidNumberFormat(s) && s.length == 1) {
                s.toInt() < 2
            } else if (Utils.isValidNumberFormat(s) && s.length == 2) {
                s.toInt() < 13
            } else {
                false
            }
        }
    }
}
