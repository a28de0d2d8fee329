/*
 * Brings a view onto the screen when none of it is visible. A view whose visible rectangle
 * overlaps the root view's bounds is left alone. Otherwise the code walks up the parent chain to
 * the nearest ScrollView, NestedScrollView or RecyclerView. It then smoothly scrolls a ScrollView
 * or NestedScrollView so that the view's top sits at the container's top.
 */
package com.zenmevan.nudgecorev2.utility

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ScrollHelper {

    fun scrollIntoViewIfHidden(  componentToHighlight: View) {


        val visibleRect = Rect()
        componentToHighlight.getGlobalVisibleRect(visibleRect)

        val screenRect = Rect(0, 0,
                componentToHighlight.rootView.width, componentToHighlight.rootView.height)


        // intersect is true when any part overlaps, so a partly visible view counts as visible and
        // causes no scroll.
        if (visibleRect.intersect(screenRect)) {

            DebugLogger.debugLog("tooltip visible", "1")


            return
        }
        var parentScrollView: View? = null
        var currentView: View? = componentToHighlight
        while (currentView != null && currentView !is ScrollView && currentView !is androidx.core.widget.NestedScrollView && currentView !is RecyclerView) {

            // The loop ends at the first matching container, or at null once a parent is not a
            // View, as at the top of the hierarchy.
            currentView = currentView.parent as? View
        }
        parentScrollView = currentView

        if (parentScrollView != null) {
            // The same array is reused for both positions, and index 1 holds the y coordinate.
            val location = IntArray(2)

            componentToHighlight.getLocationInWindow(location)
            val componentTop = location[1]

            parentScrollView.getLocationInWindow(location)
            val scrollViewTop = location[1]

            // This is the view's top within the container's scrolled content. For example, a view
            // at 900 inside a container at 200 that is already scrolled by 100 gives 800.
            val scrollY = componentTop - scrollViewTop + parentScrollView.scrollY

            if (parentScrollView is ScrollView) {
                parentScrollView.smoothScrollTo(0, scrollY)
            } else if (parentScrollView is androidx.core.widget.NestedScrollView) {
                parentScrollView.smoothScrollTo(0, scrollY)
            }

            CoroutineScope(Dispatchers.Main).launch {
                delay(200)

            }
        }
    }


}
