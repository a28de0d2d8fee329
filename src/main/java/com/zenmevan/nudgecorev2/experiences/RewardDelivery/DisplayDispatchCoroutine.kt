/*
 * Picks how a reward template is shown and starts the matching presenter. run() reads the
 * template's integer type. For type 5 it first loads one app component per id. The same type then
 * selects a full-screen, bottom-sheet or modal presenter, each launched on a fresh Main-dispatcher
 * scope. fwi and the first variant are taken from a reparsed copy of the template and handed, with
 * the API results map, to whichever presenter runs.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap

class DisplayDispatchCoroutine(
    private val rewardtemplate: JSONObject,
    private val rewardData: JSONObject,
    private val results: HashMap<String, String>
) {

    fun run() {
        DebugLogger.debugLog("RewardDeliveryUi","Showing Issues")
        // Render Native
        if(getInt("type",rewardtemplate) == 5){
            val appComponentIdsArray = getJsonArray("app_component_ids", rewardtemplate)
            if (appComponentIdsArray != null && appComponentIdsArray.length() > 0) {
                for (index in 0 until appComponentIdsArray.length()) {
                    // A new AppComponentManager is created for each id. An empty or missing id
                    // array loads nothing.
                    val appComponent = AppComponentManager()
                    appComponent.loadReward(appComponentIdsArray.optString(index),rewardtemplate.toString(), rewardData)
                }
            }
        }
        val fwi = getJsonObject("fwi", JSONObject(rewardtemplate.toString()))
        val variants = getJsonArray("variants", JSONObject(rewardtemplate.toString()))
        // Only index 0 is used: with three variants the first is rendered. With no variants, or no
        // variants key, an empty JSONObject is passed on.
        val variant: JSONObject = if ((variants?.length() ?: 0) > 0) {
            variants?.getJsonObjectAt(0)!!
        } else JSONObject()


        // A type that matches none of the three branches launches nothing, so no UI appears.
        when (getInt("type",rewardtemplate)) {
            DISPLAY_TYPE.Fullscreen.value -> CoroutineScope(Dispatchers.Main).launch {
                FullscreenPresenterCoroutine(
                    variant,
                    fwi,
                    results,
                    rewardData,
                    rewardtemplate
                ).run()
            }
            DISPLAY_TYPE.Bottomsheet.value -> CoroutineScope(Dispatchers.Main).launch {
                BottomsheetPresenterCoroutine(
                    rewardtemplate,
                    variant,
                    fwi,
                    results,
                    rewardData
                ).run()
            }
            DISPLAY_TYPE.Modal.value -> CoroutineScope(Dispatchers.Main).launch {
                ModalPresenterCoroutine(
                    variant,
                    fwi,
                    results,
                    rewardData,
                    rewardtemplate
                ).run()
            }
        }

    }

}
