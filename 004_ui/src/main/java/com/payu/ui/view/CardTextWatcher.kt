/*
 * Reformats card input as the user types and reports each result through onValueReady with the
 * field's id. Fields other than etExpiry have whitespace stripped, are regrouped with the
 * separator, and keep the cursor beside the edited digit. The etExpiry field is kept in a
 * month-slash-year shape and cleared when its leading digits cannot form a month. Each branch that
 * rewrites the text detaches this watcher first and reattaches it afterwards, so setText does not
 * reenter afterTextChanged.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText

import com.payu.ui.R
import com.payu.ui.view.fragments.OnCardInputListener

class CardTextWatcher(
    _editText: EditText,
    var groupSize: Int,
    var separator: Char,
    var listener: OnCardInputListener?
) : TextWatcher {
    var editText: EditText? = _editText
    /**
     * Grouped length from the previous pass; comparing against it tells whether characters were
     * added or removed.
     */
    var previousLength = 0
    /**
     * Matches input that starts with 34 or 37 followed by digits; in the et_add_card field a match
     * sets isAmex, which switches grouping to 4-6-5.
     */
    var expiryPattern = "^3[47][\\d]+"
    var isAmex: Boolean = false
    /**
     * Captured in beforeTextChanged so the expiry branch can detect deletions.
     */
    var beforeLength = 0

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        beforeLength = charSequence?.length ?: 0
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        if (editText?.id != R.id.etExpiry) {
            if (editable!!.isNotEmpty()) {
                if (separator != '\u0000') {
                    val input = editable.toString().replace("\\s".toRegex(), "")
                    if (editText?.id == R.id.et_add_card) {
                        isAmex = input.matches(expiryPattern.toRegex())
                    }

                    val grouped = formatGrouped(input)
                    var position = editText?.selectionStart

                    editText?.removeTextChangedListener(this)
                    editText?.setText(grouped)
                    val groupedLength = grouped.length
                    if (position != groupedLength) {
                        if (groupedLength > 0) {
                            if (isAmex) {
                                // Cursor positions 5 and 12 sit right after the isAmex separators,
                                // so the cursor steps over the separator in the direction of the
                                // edit; position 15 jumps to the end.
                                if (position == 5 || position == 12) {
                                    if (groupedLength > previousLength) {
                                        position = position!! + 1
                                    } else if (groupedLength < previousLength) {
                                        position = position!! - 1
                                    }
                                } else if (position == 15) {
                                    position = groupedLength
                                }
                            } else {
                                // Example with groupSize 5 and previousLength 4: typing a fifth
                                // digit gives "12345" with cursor 5; grouped as "1234 5" of length
                                // 6, the cursor moves to 6, after the new digit.
                                if (position!! > 0 && position % groupSize == 0) {
                                    if (groupedLength > previousLength) {
                                        position += 1
                                    } else if (groupedLength < previousLength) {
                                        position -= 1
                                    }
                                }
                            }
                            editText?.setSelection(position!!)
                        } else {
                            editText?.setSelection(editText!!.text.length)
                        }
                    } else {
                        editText?.setSelection(editText!!.text.length)
                    }

                    editText?.addTextChangedListener(this)

                    previousLength = groupedLength
                    listener?.onValueReady(grouped, editText!!.id)
                } else {
                    listener?.onValueReady(editable.toString(), editText!!.id)
                }


            } else {
                previousLength = 0
                listener?.onValueReady(editable.toString(), editText!!.id)
            }

        } else {
            editText?.removeTextChangedListener(this)
            // On deletion only applyExpiryFormat runs, and it leaves text containing a slash
            // alone, so "12/3" cut to "12/" stays as is instead of reaching the length 3 case.
            if (beforeLength > 0 && beforeLength > editable!!.length) {
                applyExpiryFormat(editable)
            } else if (editable!!.length == 5) {
                if (!isValidExpiryMonth(
                        editable.subSequence(0, 2).toString()
                    )
                ) {
                    // only 2 digits are valid for month text format
                    editable.replace(0, 2, "")
                }
            } else if (editable.length == 3) {
                // Three characters with a valid month get a slash, so "123" becomes "12/3";
                // otherwise the field is cleared.
                if (isValidExpiryMonth(
                        editable.subSequence(0, 2).toString()
                    )
                ) {
                    val str: String = insertExpirySlash(editable.toString())
                    editText?.setText(str)
                    editText?.setSelection(str.length)
                } else {
                    editText?.text?.clear()
                }
            } else if (editable.length < 3 && !(isValidExpiryMonth(
                    editable.toString()
                ))
            ) {
                // Shorter input stays only while it can still start a month: "1" and "12" remain,
                // while "2" or "13" is cleared.
                editText?.text?.clear()
            }
            listener?.onValueReady(editText?.text.toString(), editText!!.id)
            editText?.addTextChangedListener(this)

        }
    }

    /**
     * Text without a slash and longer than two characters gets a slash if its first two digits
     * form a month, and is cleared otherwise.
     */
    fun applyExpiryFormat(editable: Editable) {
        if (-1 == editable.indexOf("/", ignoreCase = true)) {
            if (editable.length > 2) {
                if (isValidExpiryMonth(editable.subSequence(0, 2).toString())) {
                    val str: String = insertExpirySlash(editable.toString())
                    editText?.setText(str)
                    editText?.setSelection(str.length)
                } else {
                    editText?.text?.clear()
                }
            }
        }
    }

    /**
     * Inserts "/" before the third character, so "1225" becomes "12/25"; text of two characters or
     * fewer comes back unchanged.
     */
    fun insertExpirySlash(text: String): String {
        val stringBuilder = StringBuilder()
        var index = 0
        for (character in text) {
            if (index == 2) {
                stringBuilder.append("/")
            }
            stringBuilder.append(character)
            index++
        }
        return stringBuilder.toString()
    }

    /**
     * Accepts digit strings only: one digit must be below 2 and two digits below 13, while empty
     * or longer input returns false.
     */
    fun isValidExpiryMonth(number: String): Boolean {
        return when {
            number.isNotEmpty() && number.matches(Regex("[0-9]+")) -> when {
                number.length == 1 -> number.toInt() < 2
                number.isNotEmpty() && number.matches(Regex("[0-9]+")) -> when {
                    number.length == 2 -> number.toInt() < 13
                    else -> false
                }
                else -> false
            }
            else -> false
        }
    }

    /**
     * Empty input or the separator alone gives "". Outside isAmex, a separator follows every
     * groupSize - 1 characters except at the end, so groupSize 5 turns "12345678" into "1234
     * 5678". With isAmex, separators follow the 4th and 10th characters.
     */
    fun formatGrouped(source: CharSequence): String {
        if (TextUtils.isEmpty(source)) return ""
        val sourceText: String = source.toString()
        if (sourceText.equals(separator.toString(), ignoreCase = true)) return ""
        val stringBuilder = StringBuilder()
        val len = source.length
        var i = 0
        while (i < len) {
            stringBuilder.append(source[i])
            i++
            if (isAmex) {
                if (i == 4 || i == 10) {
                    if (i != len) {
                        stringBuilder.append(separator)
                    }
                }
            } else if (i % (groupSize - 1) == 0) {
                if (i != len) {
                    stringBuilder.append(separator)
                }
            }
        }
        return stringBuilder.toString()
    }
}
