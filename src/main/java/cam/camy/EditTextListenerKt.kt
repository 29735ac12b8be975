@file:JvmName("EditTextListenerKt")

package cam.camy

import android.widget.EditText

/**
 * Each call adds another watcher that cannot be removed later, because the listener is not
 * returned.
 */
fun EditText.onTextChanged(onChange: (str: String) -> Unit) {
    addTextChangedListener(EditTextListener(onChange))
}
