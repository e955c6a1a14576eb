package app.toast

import android.content.Context
import android.widget.Toast

object ToastManager {
    /**
     * One slot shared by every caller, so any new toast replaces the previous one.
     */
    private var currentToast: Toast? = null

    // Cancels the toast still on screen so only the latest one shows.
    fun showToast(context: Context, text: String) {
        currentToast?.cancel()
        currentToast = null
        currentToast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        currentToast!!.show()
    }
}
