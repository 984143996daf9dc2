/*
 * Hides the soft keyboard from the focused view's window before another activity starts.
 */
package launch

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object ExternalActivityLaunch {

    /**
     * Called right before another app's activity is started: the soft keyboard is closed, so it
     * does not stay over that activity.
     */
    fun prepare(activity: Activity) {
        // With no focused view there is no window token to hide from, so nothing is done.
        val focus = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(focus.windowToken, 0)
    }
}
