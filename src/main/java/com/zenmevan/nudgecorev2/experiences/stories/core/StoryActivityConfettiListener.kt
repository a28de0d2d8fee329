/*
 * Hides the Lottie view once its animation ends, so the finished animation no longer covers the
 * screen. Start, cancel and repeat do nothing, so after a cancel the view stays visible.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.animation.Animator
import android.view.View
import com.airbnb.lottie.LottieAnimationView

internal class StoryActivityConfettiListener(private val lottieAnimation:LottieAnimationView) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        // Animation started
    }

    override fun onAnimationEnd(animation: Animator) {
        // Animation ended
        lottieAnimation.visibility = View.INVISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {
        // Animation canceled
    }

    override fun onAnimationRepeat(animation: Animator) {
        // Animation repeated
    }
}
