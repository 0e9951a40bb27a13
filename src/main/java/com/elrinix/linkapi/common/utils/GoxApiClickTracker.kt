/*
 * Finds the view under a touch by walking the activity's view tree down from the decor view,
 * comparing the event's screen coordinates with each child's global visible rectangle.
 */
package com.elrinix.linkapi.common.utils

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

object GoxApiClickTracker {

    fun resolveTargetView(activity: Activity, ev: MotionEvent): View? {
        val decor = activity.window.decorView
        val x = ev.rawX.toInt()
        val y = ev.rawY.toInt()
        return findViewAtPoint(decor, x, y)
    }

    private fun findViewAtPoint(view: View, x: Int, y: Int): View? {
        if (view is ViewGroup) {
            // Children are scanned from last to first, so the one drawn on top wins; a child's
            // result counts only if it is clickable or has a tag, otherwise the next child is
            // tried.
            for (i in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(i)
                val r = Rect()
                child.getGlobalVisibleRect(r)
                if (r.contains(x, y) && child.visibility == View.VISIBLE) {
                    val result = findViewAtPoint(child, x, y)
                    if (result != null && (result.isClickable || result.tag != null)) {
                        return result
                    }
                }
            }
            // With no matching child, the group itself counts only if clickable or tagged.
            if (view.isClickable || view.tag != null) return view
            return null
        }
        // A leaf view is returned as is; its parent's check decides whether it counts.
        return view
    }
}
