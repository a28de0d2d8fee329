package com.zenmevan.nudgecorev2.experiences.kinesysui.components

// Progress listener to update UI elements
class ProgressListener(private val progressView: ProgressIndicator) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Shifts by one, so a reported 0 displays as 1.
        progressView.setProgress(progress + 1)
    }

}
