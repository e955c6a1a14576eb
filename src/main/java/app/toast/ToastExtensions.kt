/*
 * Shows the given text briefly as a toast from any Context.
 */
package app.toast

import android.content.Context
import android.widget.Toast

fun Context.showToast(text: String) {
    // Each call makes a new toast and leaves earlier ones showing.
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
