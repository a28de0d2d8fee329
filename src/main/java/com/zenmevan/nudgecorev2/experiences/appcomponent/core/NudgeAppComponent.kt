package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view a host places (Flutter's NudgeNativeWidget wraps one) to show the app component whose
 * id is its tag. It renders when attached; a component registered later reaches it through
 * AppComponentManager.loadUI.
 */
class NudgeAppComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (tag as? String)?.let { AppComponentManager().loadSelfUI(it, this) }
    }
}
