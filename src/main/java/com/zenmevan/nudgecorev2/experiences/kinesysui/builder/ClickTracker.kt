/*
 * Turns CTA clicks into tracking and state changes in three ways. trackClick posts a CTA_CLICKED
 * action through FontRepository.postEvent, trackEvent sends an event through Nudge.track, and
 * trackInteraction writes variables through VariantVars. Every other method of ClickTracker and
 * ClickActionHandler only forwards to these three under other names. CTAHandler routes a
 * container, list or timer click to KinesysUiBuilder.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.VariantVars
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a CTA click reports: the fwi answer (a CTA_CLICKED action), onClicks.function (tracked as
 * an event) and onClicks.vars (written to the task's global vars).
 */
object ClickTracker {
    /** Posts a CTA_CLICKED action whose answer is the fwi, filled like the widget's texts. */
    fun trackClick(
        actionJson: JSONObject, taskId: String, position: Int?, templateDataArray: JSONArray?, userDataMap: JSONObject?,
        defaultDataMap: JSONObject?, customParams: HashMap<*, *>?, clickType: String, analyticsJson: JSONObject?,
        actionProps: JSONObject?, container: ViewGroup?
    ) {
        val answer = JSONObject()
        for (key in listOf("question_id", "question_schema_id", "choice_id", "choice_schema_id")) {
            // Each id is resolved as a template against the position, data array and custom
            // params, and only the first element of the returned pair is kept.
            answer.put(key, TemplateResolver.resolve(taskId, actionJson.optString(key), position, templateDataArray, userDataMap, defaultDataMap, customParams).first)
        }
        // Copied through its JSON text so the caller's actionProps is never changed; null props
        // start an empty action.
        val action = JSONObject((actionProps ?: JSONObject()).toString())
        // Analytics keys overwrite props keys of the same name.
        analyticsJson?.keys()?.forEach { action.put(it, analyticsJson.get(it)) }
        container?.tag?.let { action.put("display_tag", it.toString()) }
        // Set last, so answers, action and click_type win over any same-named props or analytics
        // keys.
        action.put("answers", JSONArray().put(answer)).put("action", ACTIONS.CTA_CLICKED.value).put("click_type", clickType)
        // Nothing is posted when FontRepository has no instance; a failed post is only logged.
        FontRepository.getInstance()?.postEvent(taskId, JSONArray().put(action), object : JsonStringHandler {
            override fun onSuccess(result: String?) {}
            override fun onFailure(error: String) = DebugLogger.debugLog("InteractionViews", "Click not tracked: $error")
        })
    }

    /**
     * Takes the same arguments in the same order as trackClick.
     */
    fun handleInteractions(
        fwi: JSONObject, taskId: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?,
        custom: HashMap<*, *>?, type: String, analyticsJson: JSONObject?, actionProps: JSONObject?, container: ViewGroup?
    ) = trackClick(fwi, taskId, index, data, vars, meta, custom, type, analyticsJson, actionProps, container)

    fun trackInteraction(
        fwi: JSONObject, taskId: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?,
        custom: HashMap<*, *>?, type: String, analyticsJson: JSONObject?, actionProps: JSONObject?, container: ViewGroup?
    ) = trackClick(fwi, taskId, index, data, vars, meta, custom, type, analyticsJson, actionProps, container)

    /** Tracks onClicks.function as an event, with the page's local vars as properties. */
    fun trackEvent(taskId: String, customParams: HashMap<*, *>?, clickEvent: String?) {
        // A null or blank function name tracks nothing.
        if (clickEvent.isNullOrBlank()) return
        val properties = HashMap<String, Any>()
        // Entries with a null key or value are dropped, and keys become their string form.
        customParams?.forEach { (k, v) -> if (k != null && v != null) properties[k.toString()] = v }
        DebugLogger.debugLog("KINESYS", "Function $clickEvent for $taskId")
        Nudge.getInstance().track(clickEvent, properties)
    }

    fun trackCustom(tid: String, custom: HashMap<*, *>?, targetVal: String?) = trackEvent(tid, custom, targetVal)
    fun executeFuncs(taskId: String, customData: HashMap<*, *>?, funcs: String?) = trackEvent(taskId, customData, funcs)
    fun trackCustomData(taskId: String, customData: HashMap<*, *>?, funcs: String?) = trackEvent(taskId, customData, funcs)

    /** Writes each onClicks.vars entry to the task's global vars (existing keys only). */
    fun trackInteraction(taskId: String, vars: JSONObject) {
        // Each value is passed as stored, with no template resolution.
        vars.keys().forEach { VariantVars.setVariantVar(it, vars.get(it), taskId) }
    }

    fun trackTask(taskId: String, vars: JSONObject) = trackInteraction(taskId, vars)
    fun handleEvents(taskId: String, vars: JSONObject) = trackInteraction(taskId, vars)
    fun trackCampaign(taskId: String, vars: JSONObject) = trackInteraction(taskId, vars)
}

/** The ClickTracker roles as the CTA dispatchers spell them. */
object ClickActionHandler {
    /**
     * Its actionProps and analyticsJson arrive in the opposite order to trackClick's and are
     * swapped back in the call.
     */
    fun handleInteractionViews(
        fwi: JSONObject, taskId: String, index: Int?, data: JSONArray?, vars: JSONObject?, meta: JSONObject?,
        custom: HashMap<*, *>?, type: String, actionProps: JSONObject?, analyticsJson: JSONObject?, container: ViewGroup?
    ) = ClickTracker.trackClick(fwi, taskId, index, data, vars, meta, custom, type, analyticsJson, actionProps, container)

    fun executeFunctions(taskId: String, customData: HashMap<*, *>?, funcs: String?) = ClickTracker.trackEvent(taskId, customData, funcs)
    fun handleClickJson(taskId: String, vars: JSONObject) = ClickTracker.trackInteraction(taskId, vars)
}

/** Click of a container, list or timer built by the add* builders. */
object CTAHandler {
    @Suppress("UNCHECKED_CAST")
    fun handleCTA(
        ctaType: String, target: String, campaignVar: JSONObject?, templateId: String, stateId: Int?, components: JSONArray?,
        campaignVars: JSONObject?, experienceVars: JSONObject?, storageVarsJson: HashMap<String, String>, action: String?,
        previewJson: JsonObject, kinesysUiBuilder: KinesysUiBuilder, tag: String, fwi: JSONObject?, actionLabel: String,
        buttonLabel: String, rootObj: JSONObject?, onContainerClick: Function5<*, *, *, *, *, Unit>,
        containerComponent: ContainerComponent? = null, timerComponent: CountdownTimer? = null,
        container: ContainerComponent? = null, depth: Int, clickedView: View
    ) {
        // The callback arrives untyped and is used as a TaskCta on both routes.
        val onClick = onContainerClick as TaskCta
        // A timer component takes precedence over any container given alongside it.
        if (timerComponent != null) {
            // handleTimerClick takes these values in Ref wrappers, so each one is wrapped in a
            // fresh ObjectRef holding the same value.
            kinesysUiBuilder.handleTimerClick(
                ctaType, Ref.ObjectRef<String>().apply { element = target }, Ref.ObjectRef<JsonObject>().apply { element = previewJson },
                fwi, templateId, Ref.ObjectRef<Int?>().apply { element = stateId }, components, campaignVars, experienceVars,
                storageVarsJson, tag, Ref.ObjectRef<String?>().apply { element = action }, campaignVar, actionLabel, buttonLabel,
                rootObj, onClick, timerComponent, depth, clickedView
            )
        } else {
            // containerComponent is preferred; at least one of it or container must be non-null,
            // or the !! throws.
            KinesysUiBuilder.handleContainerClick(
                ctaType, target, campaignVar, templateId, stateId, components, campaignVars, experienceVars, storageVarsJson,
                action, previewJson, kinesysUiBuilder, tag, fwi, actionLabel, buttonLabel, rootObj, onClick,
                containerComponent ?: container!!, depth, clickedView
            )
        }
    }
}
