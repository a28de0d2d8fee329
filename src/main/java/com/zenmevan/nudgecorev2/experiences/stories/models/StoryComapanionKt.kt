/*
 * Depth-first search that returns this view, or else the first descendant in child order that is
 * an instance of clazz; it returns null when none matches.
 */
@file:JvmName("StoryComapanionKt")

package com.zenmevan.nudgecorev2.experiences.stories.models

import android.view.View
import android.view.ViewGroup

fun <T : View> View.findViewByType(clazz: Class<T>): T? {
    if (clazz.isInstance(this)) return clazz.cast(this)
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            val child = getChildAt(i).findViewByType(clazz)
            if (child != null) return child
        }
    }
    return null
}
