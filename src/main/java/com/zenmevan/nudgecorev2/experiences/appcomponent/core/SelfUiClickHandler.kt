/*
 * Acts as the click callback for a campaign view: it checks that its arguments are non-null,
 * records the click with ExperienceTracker, then passes the action and click type to
 * AppComponentManager.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.Sentinel.model.ParamNameChecks
import com.zenmevan.nudgecorev2.experiences.utills.ExperienceTracker
import com.zenmevan.nudgecorev2.models.CampaignData

data class SelfUiClickHandler(
    val data: CampaignData,
    val manager: AppComponentManager,
    val view: ViewGroup
) : (String, String, String, Int, Boolean?) -> Unit {
    override fun invoke(swipeId: String, clickType: String, action: String, someId: Int, animation: Boolean?) {


        ParamNameChecks.checkNotNullPairs(
            swipeId, "swipeId",
            clickType, "clicktype",
            action, "target"
        )

        // The click is tracked before the manager acts on it; someId and swipeId identify the
        // clicked element.
        ExperienceTracker.trackClick( data.root.toString() , someId , data.completeJSON ,swipeId )
        manager.clickEvaluter(action, clickType, data, view)
    }
}
