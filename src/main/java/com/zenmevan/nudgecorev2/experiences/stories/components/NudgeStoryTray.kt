package com.zenmevan.nudgecorev2.experiences.stories.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.R

/**
 * Host view for a story tray: StoriesUi fills it, by its tag, with a horizontal list of stories.
 * Title and subtitle colours (light and dark mode) come from the constructor or the layout
 * attributes of the same names.
 */
class NudgeStoryTray @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    titleTextLightMode: String? = null,
    titleTextDarkMode: String? = null,
    subTitleTextLightMode: String? = null,
    subTitleTextDarkMode: String? = null
) : FrameLayout(context, attrs) {
    val headingLColor: String?
    val headingDColor: String?
    val subheadingLColor: String?
    val subheadingDColor: String?

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.NudgeStoryTray)
        headingLColor = titleTextLightMode ?: a.getString(R.styleable.NudgeStoryTray_titleTextLightMode)
        headingDColor = titleTextDarkMode ?: a.getString(R.styleable.NudgeStoryTray_titleTextDarkMode)
        subheadingLColor = subTitleTextLightMode ?: a.getString(R.styleable.NudgeStoryTray_subTitleTextLightMode)
        subheadingDColor = subTitleTextDarkMode ?: a.getString(R.styleable.NudgeStoryTray_subTitleTextDarkMode)
        a.recycle()
        // StoriesUi finds the tray again by its id, so a tray made in code needs one too.
        if (id == View.NO_ID) id = View.generateViewId()
        addView(RecyclerView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
