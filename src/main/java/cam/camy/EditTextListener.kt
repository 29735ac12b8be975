/*
 * Adapts a String lambda to Android's TextWatcher; onTextChanged registers it so each edit passes
 * the EditText's full current text, or an empty string for null.
 */
package cam.camy

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class EditTextListener(val onChange: (s: String) -> Unit): TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange(s?.toString() ?: "")
    override fun afterTextChanged(s: Editable?) = Unit
}

fun EditText.onTextChanged(onChange: (str: String) -> Unit) {
    addTextChangedListener(EditTextListener(onChange))
}
