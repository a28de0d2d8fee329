/*
 * Turns a click callback carrying widget id, click type, target, position and root flag into an
 * ApiRequestHelper.dispatchClickWithStreak call. It passes along the constructor's fixed context
 * and the current contents of three shared references, forwarding them exactly as
 * ActionClickHandler does.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.Sentinel.model.checkNotNullPairs
import com.zenmevan.nudgecorev2.models.UserDetails
import java.util.HashMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class ActionClickHandlerAlt (
    private val helper: ApiRequestHelper,
    private val data: JSONObject?,
    private val extraData: HashMap<String, Any>?,
    private val jsonArray: JSONArray?,
    private val userDetails: UserDetails,
    private val taskId: String,
    // Held by reference so values assigned after construction are seen on click
    private val element: Ref.ObjectRef<JSONObject?>,
    private val fragment: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val experience: Ref.ObjectRef<JSONObject?>
) : Function5<String, String, String, Int, Boolean?, Unit> {
    /**
     * The references are read at call time, so later assignments are picked up. fragment.element
     * has to be non-null by then, or the !! throws a NullPointerException.
     */
    override fun invoke(
        widgetId: String,
        clickType: String,
        target: String,
        position: Int,
        isRoot: Boolean?
    ) {
        checkNotNullPairs(
            widgetId, "id",
            clickType, "clicktype",
            target, "target"
        )
        ApiRequestHelper.dispatchClickWithStreak(
            helper,
            widgetId,
            clickType,
            target,
            position,
            isRoot,
            data,
            extraData,
            jsonArray,
            userDetails,
            taskId,
            element.element,
            fragment.element!!,
            experience.element
        )
    }
}
