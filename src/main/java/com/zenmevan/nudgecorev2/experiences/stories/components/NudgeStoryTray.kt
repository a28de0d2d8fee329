package com.zenmevan.nudgecorev2.experiences.stories.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesUi
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.VariantMerger

/**
 * Host view for a story tray: StoriesUi fills it, by its tag, with a horizontal list of stories; a
 * tray attached after the campaign's event fills from the task recorded for its tag.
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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val label = tag as? String ?: return
        val task = NudgeSessionData.nudgeStories[label]?.let { FontRepository.getInstance()?.getCampaignJson(it) } ?: return
        StoriesUi.showStories(this, label, VariantMerger.mergeVariants(task, null, null, null), task.toString())
    }
}
