/*
 * Keeps the screen rectangle covered by composeView; parentBounds stays null until
 * updateParentBounds is first called.
 */
package androidx.compose.ui.window

import android.graphics.Rect
import android.view.View

class PopupLayout(val composeView: View) : View(composeView.context) {
    internal val locationOnScreen = IntArray(2)
    var parentBounds: Rect? = null

    fun updateParentBounds() {
        // also() fills locationOnScreen in place and then hands it to the destructuring, so the
        // array is reused on every call.
        val (x, y) = locationOnScreen.also(composeView::getLocationOnScreen)
        parentBounds = Rect(x, y, x + composeView.width, y + composeView.height)
    }
}
