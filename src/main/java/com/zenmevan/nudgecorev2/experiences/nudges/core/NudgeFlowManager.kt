/*
 * Shows a sequence of nudges over the current Activity through NudgeTooltip, CoachmarkNudge or
 * SpotlightManager. trigger merges the campaign variants, waits any configured delay, and turns
 * the chosen variant's widgets plus their fwi content into nudgeList. It then registers this
 * instance and fires NEXT_NUDGE, and onEvent answers each NEXT_NUDGE by advancing nudgeIndex and
 * calling showNudge. showNudge scales design coordinates to the device and either anchors to a
 * tagged native view or asks the React Native or Flutter host to measure the target. The host's
 * reply returns through onEvent into showNudgeWithDimension. The sequence state lives in the
 * companion object, shared by every instance and read through nudgeStore, so each trigger
 * overwrites it.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager2
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.experiences.nudges.models.NudgeData
import com.zenmevan.nudgecorev2.experiences.nudges.models.NudgeType
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.ConfigKeyMapper
import com.zenmevan.nudgecorev2.repository.ExperiencePlugin
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScrollHelper
import com.zenmevan.nudgecorev2.utility.VariantMerger
import com.zenmevan.nudgecorev2.utility.getBoolean
import com.zenmevan.nudgecorev2.utility.getDouble
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObject
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plugin and global-callback listener in one. trigger starts a flow and registers this instance.
 * onEvent then steps through the nudges and takes the bounds the host layer reports back. The
 * instance unregisters itself when the index reaches the list size or on NUDGE_DISMISS.
 */
class NudgeFlowManager() : ExperiencePlugin(), NudgeGlobalCallback {
    /**
     * Per-instance flag, cleared at each trigger and set by NUDGE_DISMISS; while it is true, late
     * bounds replies from the host are not shown.
     */
    private var dismissed = false

    /**
     * Flow state is kept here rather than on the instance, so every NudgeFlowManager shares it and
     * it persists between calls. trigger rewrites it for each new flow, and showNudge, onEvent and
     * NudgeStore read it.
     */
    companion object {

        /**
         * Nudges of the running flow in display order, one per widget of the chosen variant that
         * has fwi content; trigger replaces the list whole.
         */
        var nudgeList: ArrayList<NudgeData> = arrayListOf()
        /**
         * Position of the nudge now shown, and -1 means none yet. Each NEXT_NUDGE increments it
         * before calling showNudge, so the first event shows index 0.
         */
        var nudgeIndex = -1
        /**
         * Set by trigger from the root's id field; a missing id becomes the text "null" through
         * toString.
         */
        var nudgeElement: String = ""
        /**
         * Parsed from the root's variant_id string; null when the key is absent.
         */
        var variantId: Int? = 0
        /**
         * Selects which entry of the root's variants array supplies the widgets; trigger falls
         * back to 0.
         */
        var variantIndex = -1
        /**
         * Taken from trigger's experienceId and left unchanged when that argument is null.
         */
        var flowId: String = ""
        /**
         * The root's fwi object, keyed by widget id; trigger looks up each widget's content here
         * and merges it into the widget.
         */
        var fwiData: JSONObject? = JSONObject()
        /**
         * The merged root variant, the first element that VariantMerger returns.
         */
        var rootNudge: JSONObject = JSONObject()
        /**
         * From the task's vars.s_title. Like nudgeName below, a missing value is stored as the
         * text "null".
         */
        var screenTitle = ""

        var nudgeName = ""

        /**
         * Read access to the sequence state above, for the nudge views and their tracking.
         */
        val nudgeStore = NudgeStore()


        /**
         * Shows nudges[currentIndex]. It stops without a context or in landscape, derives
         * design-to-device scales from the nudge size, finds the anchor, then branches on
         * props.type. The NudgeType.typeName(1) branch ends in showNudgeOverlay, typeName(3) in
         * CoachmarkNudge, and typeName(2) in SpotlightManager. Targets with known bounds
         * (position-based, or a registered Compose element) get a rect here. Otherwise native
         * Android anchors to the tagged view, and React Native or Flutter are asked to measure the
         * target, which loops back through onEvent to showNudgeWithDimension.
         */
        fun showNudge(nudges: ArrayList<NudgeData>, currentIndex: Int) {
            // Without a context no view can be found, so the call ends silently and nudgeIndex
            // stays where onEvent put it.
            if (NudgeSessionData.context == null) {
                return
            }
            if(NudgeSessionData.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Currently We are not showing Nudges in Landscape Mode
                return
            }
            // Everything below runs inside this try, including indexing nudges and parsing the
            // size. An index past the end of the list or a malformed size throws into the catch,
            // so nothing is shown and the exception is only logged.
            try {
                DebugLogger.debugLog("currentIndex", currentIndex.toString())


                // Get Original Dimensions
                val (originalWidthStr, originalHeightStr) = nudges[currentIndex].size.split("x")
                // The size is "WIDTHxHEIGHT" in design pixels, and parsing through Double accepts
                // "360.0x800". A string without an x splits into a single part, so the
                // destructuring above throws and the catch logs it.
                val originalWidth = originalWidthStr.toDouble().toInt()
                val originalHeight = originalHeightStr.toDouble().toInt()

                // Get Current App Device Dimensions
                val displayMetrics = Resources.getSystem().displayMetrics
                val deviceWidth = displayMetrics.widthPixels
                // Declared var because the status bar height is added to it below.
                var deviceHeight = displayMetrics.heightPixels


                DebugLogger.debugLog("Screen Dimension", "${deviceHeight} ${originalHeight}")


                // Calculate Scaling Factors

                val statusBarHeight = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android").let {
                    // Looks up the platform's status_bar_height dimension. An identifier of 0
                    // means the resource was not found, and the bar then counts as 0 px.
                    if (it > 0) Resources.getSystem().getDimensionPixelSize(it) else 0
                }

                // The vertical scale is measured against heightPixels plus the status bar.
                // Example: a 360x800 design on a 1080x2340 display with a 63 px bar gives
                // heightScale 2403/800 = 3.00375 and widthScale 1080/360 = 3.0.
                deviceHeight += statusBarHeight
                // This is float division, so a design dimension of 0 yields an infinite scale
                // rather than an exception.
                val heightScale = deviceHeight.toFloat()/originalHeight
                val widthScale = deviceWidth.toFloat()/originalWidth



                // Stored globally because showNudgeOverlay scales padding with these values and
                // NudgeStore.getSdkScaleFactor reports the width scale. Every call of showNudge or
                // showNudgeWithDimension overwrites them.
                NudgeSessionData.nudgeswidthScale = widthScale
                NudgeSessionData.nudgesheightScale = heightScale



                // props.element is the tag of the target view, the key into composeViews and the
                // LABEL sent to the host.
                val element = getJsonObject("props", nudges[currentIndex].nudge)?.let { getString("element", it) }


                val isPositionbased =getJsonObject("props", nudges[currentIndex].nudge)?.let { getBoolean("isPositionBased", it) }

                // Platform codes: 1 native Android, 3 Flutter (FT), 5 React Native (RN)
                val source = if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal || isPositionbased == true) {
                    // React Native and position-based nudges anchor to the content view, because
                    // their bounds come from JSON or from the host rather than from a tagged
                    // native view.
                    findNudgeView(element, true)
                } else {
                    findNudgeView(element, false)
                }
                // Brings the anchor on screen when ScrollHelper finds it hidden, before any bounds
                // are used.
                source?.let {
                    ScrollHelper.scrollIntoViewIfHidden(it)
                }

                // A Compose target is recognised only on native Android, for a nudge not marked
                // position-based, whose element has an entry in composeViews. In that case
                // findNudgeView has returned the content view.
                val isComposeView = NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal &&
                        isPositionbased != true &&
                        source != null &&
                        NudgeSessionData.composeViews.containsKey(element)

                // Holds the whole nudge JSON and is used only for this log.
                val type = nudges[currentIndex].nudge.toString()
                DebugLogger.debugLog("type of Nudge data", type)
                // props.type selects one of the three branches below; any other value shows
                // nothing.
                val nudgeType = getJsonObject("props", nudges[currentIndex].nudge)?.let { getString("type", it) }

                if (nudgeType == NudgeType.typeName(1)) {
                    DebugLogger.debugLog("Here", "its null")
                    // Without known bounds the target must be located: natively by its tag, or by
                    // the host layer on the other platforms.
                    if (isPositionbased != true && !isComposeView) {
                        if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal) {
                            // Asks the React Native side to locate the target. One key carries
                            // capture_target and LABEL names the element. The reply is handled as
                            // 5_TO_1_NUDGES in onEvent.
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("RN", callbackMap))
                            DebugLogger.debugLog("callbackSent", "1")
                        } else if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                            // Flutter form of the same request. It also sends the screen size,
                            // with the height including the status bar, but only when element is
                            // non-null. The reply is handled as 3_TO_1_NUDGES in onEvent.
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                                callbackMap["SCREEN_HEIGHT"] = deviceHeight
                                callbackMap["SCREEN_WIDTH"] = deviceWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("FT", callbackMap))
                            DebugLogger.debugLog("callbackSent", "2")
                        } else if(NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal){
                            DebugLogger.debugLog("callbackSent", "3")
                            // Native anchor with no outside rect, only the tagged view. When no
                            // view carries the tag, nothing is shown.
                            source?.let {
                                showNudgeOverlay(
                                    it,
                                    nudges[currentIndex].nudge,
                                    null
                                )
                            }

                        }
                    } else {
                        DebugLogger.debugLog("isPositionbased", "true")
                        // Bounds come from props.component in design pixels or, for Compose, from
                        // composeViews; each missing value becomes 0.0.
                        val component = getJsonObject("props", nudges[currentIndex].nudge)
                            ?.let { getJsonObject("component", it) }

                        // For Compose, the composeViews entry overrides the JSON value even when
                        // the JSON has one.
                        val x = (component?.let { getDouble("x", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.x?.toDouble() ?: 0.0 else it }
                        val y = (component?.let { getDouble("y", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.y?.toDouble() ?: 0.0 else it }
                        val width = (component?.let { getDouble("width", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.width?.toDouble() ?: 0.0 else it }
                        val height = (component?.let { getDouble("height", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.height?.toDouble() ?: 0.0 else it }


                        // Compose bounds are taken unscaled with a factor of 1, while JSON bounds
                        // use the design-to-device scales.
                        val heightScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgesheightScale
                        }

                        val widthScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgeswidthScale
                        }

                        // Example: x=10, y=20, width=100 and height=50 with widthScale 3.0 and
                        // heightScale 2.5 give RectF(30, 50, 330, 175).
                        val customrect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale
                        )

                        DebugLogger.debugLog("Compose Nudge", customrect.toString())

                        // Here source is the content view, so the tooltip is anchored to it and
                        // placed by the rect.
                        source?.let {
                            showNudgeOverlay(
                                it,
                                nudges[currentIndex].nudge,
                                customrect
                            )
                        }
                    }
                }
                else if (nudgeType == NudgeType.typeName(3)) {
                    DebugLogger.debugLog("Nudges Type", "coachmark")

                    // Same split as the tooltip branch with the condition reversed. Known bounds
                    // build a rect; otherwise the target is located by tag or by the host.
                    if (isPositionbased==true || isComposeView) {

                        val component = getJsonObject("props", nudges[currentIndex].nudge)
                            ?.let { getJsonObject("component", it) }

                        val x = (component?.let { getDouble("x", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.x?.toDouble() ?: 0.0 else it }
                        val y = (component?.let { getDouble("y", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.y?.toDouble() ?: 0.0 else it }
                        val width = (component?.let { getDouble("width", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.width?.toDouble() ?: 0.0 else it }
                        val height = (component?.let { getDouble("height", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.height?.toDouble() ?: 0.0 else it }


                        val heightScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgesheightScale
                        }

                        val widthScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgeswidthScale
                        }


                        val customrect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale
                        )

                        if (source != null) {
                            // The cast relies on trigger starting a flow only when the context is
                            // a FragmentActivity. The created object is not stored here.
                            CoachmarkNudge(
                                NudgeSessionData.context as Activity,
                                nudges[currentIndex].nudge,
                                source,
                                customrect
                            )
                        }
                    } else {
                        // Same capture request as in the tooltip branch. The reply comes back
                        // through onEvent to showNudgeWithDimension, where this type is shown at
                        // the measured bounds.
                        if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal) {
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("RN", callbackMap))
                        } else if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                                callbackMap["SCREEN_HEIGHT"] = deviceHeight
                                callbackMap["SCREEN_WIDTH"] = deviceWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("FT", callbackMap))
                        } else if(NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal){

                            source?.let {
                                DebugLogger.debugLog("checking", "sending custon rect null")
                                // Form without a rect, used for a native tagged view.
                                CoachmarkNudge(
                                    NudgeSessionData.context as Activity,
                                    nudges[currentIndex].nudge,
                                    it
                                )
                            }

                        }
                    }

                }

                else if (nudgeType == NudgeType.typeName(2)) {
                    DebugLogger.debugLog("here", "spotlight")

                    // Mirrors the coachmark branch but ends in SpotlightManager.
                    if (isPositionbased==true || isComposeView) {

                        val component = getJsonObject("props", nudges[currentIndex].nudge)
                            ?.let { getJsonObject("component", it) }

                        val x = (component?.let { getDouble("x", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.x?.toDouble() ?: 0.0 else it }
                        val y = (component?.let { getDouble("y", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.y?.toDouble() ?: 0.0 else it }
                        val width = (component?.let { getDouble("width", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.width?.toDouble() ?: 0.0 else it }
                        val height = (component?.let { getDouble("height", it) } ?: 0.0).let { if (isComposeView) NudgeSessionData.composeViews[element]?.height?.toDouble() ?: 0.0 else it }


                        val heightScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgesheightScale
                        }

                        val widthScale = if (isComposeView) {
                            1f
                        } else {
                            NudgeSessionData.nudgeswidthScale
                        }


                        val customrect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale
                        )

                        if (source != null) {
                            SpotlightManager(
                                NudgeSessionData.context as Activity,
                                nudges[currentIndex].nudge,
                                source,
                                customrect
                            )
                        }
                    } else {
                        if (NudgeSessionData.platformEnum == PLATFORM.REACT_NATIVE.ordinal) {
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("RN", callbackMap))
                        } else if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                            val callbackMap = hashMapOf<String, Any>()
                            callbackMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                callbackMap["LABEL"] = element
                                callbackMap["SCREEN_HEIGHT"] = deviceHeight
                                callbackMap["SCREEN_WIDTH"] = deviceWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("FT", callbackMap))
                        } else if(NudgeSessionData.platformEnum == PLATFORM.ANDROID.ordinal){
                            source?.let {
                                SpotlightManager(
                                    NudgeSessionData.context as Activity,
                                    nudges[currentIndex].nudge,
                                    it
                                )
                            }

                        }
                    }

                }


            } catch (e: Exception) {
                // Formats the exception with a NudgeUI Error prefix and reports it through
                // DebugLogger with Sentinel categories. The caller sees a normal return.
                val errorMsg = ExceptionFormatter.formatException(e, TextBuilders.startBuilder("NudgeUI Error: "))
                DebugLogger.errorLog("NudgeUI", errorMsg, e, SentinelCategory.ApiValidation, SentinelSubCategory.TRACK)
            }
        }

        fun showNudgeWithDimension(
            nudges: ArrayList<NudgeData>,
            currentIndex: Int,
            dimension: ArrayList<HashMap<String, Any>>
        ) {
            if (NudgeSessionData.context == null) {
                return
            }
            try {
                DebugLogger.debugLog("currentIndex", currentIndex.toString())

                // Get Original Dimensions
                val (originalWidthStr, originalHeightStr) = nudges[currentIndex].size.split("x")
                // As in showNudge, a decimal size such as "360.0x800" is accepted.
                val originalWidth = originalWidthStr.toDouble().toInt()
                val originalHeight = originalHeightStr.toDouble().toInt()

                // Get Current App Device Dimensions
                val displayMetrics = Resources.getSystem().displayMetrics
                val deviceWidth = displayMetrics.widthPixels
                // No status bar height is added on this path. The vertical scale is heightPixels
                // over the design height, so 2340/800 = 2.925 for a 360x800 design on a 1080x2340
                // display.
                val deviceHeight = displayMetrics.heightPixels


                // Calculate Scaling Factors
                val widthScale = deviceWidth.toFloat() / originalWidth
                val heightScale = deviceHeight.toFloat() / originalHeight


                // Overwrites the scales that showNudge stored, so showNudgeOverlay pads with these
                // values.
                NudgeSessionData.nudgeswidthScale = widthScale
                NudgeSessionData.nudgesheightScale = heightScale

                val element = getJsonObject("props", nudges[currentIndex].nudge)?.let { getString("element", it) }

                // Branches on the same props.type values as showNudge.
                val type = getJsonObject("props", nudges[currentIndex].nudge)?.let { getString("type", it) }

                if (type == NudgeType.typeName(1)) {
                    DebugLogger.debugLog("callbackSent", "4")



                    // Passing true always yields the content view as the anchor, and the rect
                    // carries the position.
                    val source = findNudgeView(element, true)

                    // Index 0 is assumed present; an empty list throws and the catch logs it.
                    val height = dimension[0]["height"]
                    val width = dimension[0]["width"]
                    val x = dimension[0]["x"]
                    val y = dimension[0]["y"]


                    // Example: reported x=10, y=20, width=100 and height=50 with scales 3.0 and
                    // 2.925 give RectF(30, 58.5, 330, 204.75).
                    var customrect = RectF(
                        x.toString().toDouble().toFloat() * NudgeSessionData.nudgeswidthScale,
                        y.toString().toDouble().toFloat() * NudgeSessionData.nudgesheightScale,
                        (x.toString().toDouble() + width.toString().toDouble()).toFloat() * NudgeSessionData.nudgeswidthScale,
                        (y.toString().toDouble() + height.toString().toDouble()).toFloat() * NudgeSessionData.nudgesheightScale
                    )
                    // On Flutter the rect is rebuilt from the reported numbers without scaling, so
                    // the same input gives RectF(10, 20, 110, 70).
                    if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                        customrect = RectF(
                            x.toString().toDouble().toFloat(),
                            y.toString().toDouble().toFloat(),
                            (x.toString().toDouble() + width.toString().toDouble()).toFloat(),
                            (y.toString().toDouble() + height.toString().toDouble()).toFloat()
                        )
                    }
                    if (source != null) {
                        showNudgeOverlay(source,  nudges[currentIndex].nudge,customrect)
                    }
                }
                else if (type == NudgeType.typeName(3)) {
                    DebugLogger.debugLog("Nudges Type", "coachmark")

                    val source = findNudgeView(element,true)


                    val component = getJsonObject("props", nudges[currentIndex].nudge)
                        ?.let { getJsonObject("component", it) }

                    val height = dimension[0]["height"]
                    val width = dimension[0]["width"]
                    val x = dimension[0]["x"]
                    val y = dimension[0]["y"]

                    val customrect = RectF(
                        x.toString().toDouble().toFloat() * NudgeSessionData.nudgeswidthScale,
                        y.toString().toDouble().toFloat() * NudgeSessionData.nudgesheightScale,
                        (x.toString().toDouble() + width.toString().toDouble()).toFloat() * NudgeSessionData.nudgeswidthScale,
                        (y.toString().toDouble() + height.toString().toDouble()).toFloat() * NudgeSessionData.nudgesheightScale
                    )

                    // targetRect starts as the scaled rect and is replaced for Flutter, as in the
                    // tooltip branch.
                    var targetRect = customrect
                    if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                        targetRect = RectF(
                            x.toString().toDouble().toFloat(),
                            y.toString().toDouble().toFloat(),
                            (x.toString().toDouble() + width.toString().toDouble()).toFloat(),
                            (y.toString().toDouble() + height.toString().toDouble()).toFloat()
                        )
                    }


                    if (source != null) {
                        // fullHeightTarget = true is passed only on this measured path; the
                        // coachmark calls in showNudge use the default.
                        CoachmarkNudge(
                            NudgeSessionData.context as Activity,
                            nudges[currentIndex].nudge,
                            source,
                            targetRect,
                            fullHeightTarget = true
                        )
                    }
                }

                else if (type == NudgeType.typeName(2)) {
                    DebugLogger.debugLog("here", "spotlight")

                    val source = findNudgeView(element,true)


                    val component = getJsonObject("props", nudges[currentIndex].nudge)
                        ?.let { getJsonObject("component", it) }

                    val height = dimension[0]["height"]
                    val width = dimension[0]["width"]
                    val x = dimension[0]["x"]
                    val y = dimension[0]["y"]

                    val customrect = RectF(
                        x.toString().toDouble().toFloat() * NudgeSessionData.nudgeswidthScale,
                        y.toString().toDouble().toFloat() * NudgeSessionData.nudgesheightScale,
                        (x.toString().toDouble() + width.toString().toDouble()).toFloat() * NudgeSessionData.nudgeswidthScale,
                        (y.toString().toDouble() + height.toString().toDouble()).toFloat() * NudgeSessionData.nudgesheightScale
                    )

                    var targetRect = customrect

                    if (NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) {
                        targetRect = RectF(
                            x.toString().toDouble().toFloat(),
                            y.toString().toDouble().toFloat(),
                            (x.toString().toDouble() + width.toString().toDouble()).toFloat(),
                            (y.toString().toDouble() + height.toString().toDouble()).toFloat()
                        )
                    }

                    if (source != null) {
                        // Likewise, isInteractive = true appears only on this measured path.
                        SpotlightManager(
                            NudgeSessionData.context as Activity,
                            nudges[currentIndex].nudge,
                            source,
                            targetRect,
                            isInteractive = true
                        )
                    }
                }
            } catch (e: Exception) {
                val errorMsg = ExceptionFormatter.formatException(e, TextBuilders.startBuilder("NudgeUI Error: "))
                DebugLogger.errorLog("NudgeUI", errorMsg, e, SentinelCategory.ApiValidation, SentinelSubCategory.TRACK)
            }
        }

        /**
         * Reads the tooltip's look and dismiss behaviour from tooltipData.props, fills defaults
         * for missing keys and shows a NudgeTooltip. The tooltip is anchored to anchorView and,
         * when customOutsideRect is given, placed by that rect. It first marks the in-app flow as
         * running, which makes trigger and later bounds replies in onEvent decline to start
         * another nudge.
         */
        fun showNudgeOverlay(
            anchorView: View,
            tooltipData: JSONObject,
            customOutsideRect: RectF?
        ) {
            // Set first. Nothing in this class clears it, so trigger and the bounds path in
            // onEvent stay blocked until it is reset elsewhere.
            NudgeSessionData.inAppNudgesFlow = true

            DebugLogger.debugLog("Here", "its null1")
            // Both roundness values default to 0 when props or the key is missing, and they are
            // passed on as floats.
            val roundness = getJsonObject("props", tooltipData)?.let { getInt("roundness", it) } ?: 0
            val targetRoundness =
                getJsonObject("props", tooltipData)?.let { getInt("targetRoundness", it) } ?: 0


            DebugLogger.debugLog("targetRoundness", targetRoundness.toString())
            DebugLogger.debugLog("TooltipData", tooltipData.toString())

            // Maps left to START and right to END; any other value, including a missing one,
            // centres the arrow. The same variable is reused for tooltipPosition.
            var direction = getJsonObject("props", tooltipData)?.let { getString("tooltipArrow", it) } ?: "center"
            val tooltipArrow = when (direction) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> Gravity.CENTER
            }
            // A missing tooltipPosition defaults to top. An unlisted value such as "bottom" or
            // "below" falls through to BOTTOM.
            direction = getJsonObject("props", tooltipData)?.let { getString("tooltipPosition", it) } ?: "top"
            val tooltipPosition = when (direction) {
                "top" -> Gravity.TOP
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                else -> Gravity.BOTTOM
            }

            // Padding is converted from design pixels: left and right by the width scale, top and
            // bottom by the height scale, then truncated by toInt. Example: left 8 at a scale of
            // 2.925 gives 23.
            val paddinLeft =
                ((getJsonObject("props", tooltipData)?.let { getJsonObject("padding", it) }
                    ?.let { getInt("left", it) }
                    ?: 0) * NudgeSessionData.nudgeswidthScale).toInt()
            val paddinTop = ((getJsonObject("props", tooltipData)?.let { getJsonObject("padding", it) }?.let { getInt("top", it) } ?: 0) * NudgeSessionData.nudgesheightScale).toInt()
            val paddinRight = ((getJsonObject("props", tooltipData)?.let { getJsonObject("padding", it) }?.let { getInt("right", it) } ?: 0) * NudgeSessionData.nudgeswidthScale).toInt()
            val paddinBottom = ((getJsonObject("props", tooltipData)?.let { getJsonObject("padding", it) }?.let { getInt("bottom", it) } ?: 0) * NudgeSessionData.nudgesheightScale).toInt()

            // Arguments are passed in top, bottom, left, right order.
            val padding = padding(paddinTop, paddinBottom, paddinLeft, paddinRight)

            // bgOpacity is a percentage and defaults to 0 when missing.
            val bgOpacity = getJsonObject("props", tooltipData)?.let { getInt("bgOpacity", it) } ?: 0

            val overlayOpacity =
                getJsonObject("props", tooltipData)?.let { getInt("overlayOpacity", it) } ?: 0
            // The defaults are a white background and a black overlay.
            val bg = getJsonObject("props", tooltipData)?.let { getString("bgColor", it) } ?: "#ffffff"
            val overlay = getJsonObject("props", tooltipData)?.let { getString("overlayColor", it) } ?: "#000000"

            // bgOverlay turns the overlay on and is off when absent.
            val overlay2 = getJsonObject("props", tooltipData)?.let { getBoolean("bgOverlay", it) }?:false


            // The orientation string is passed on unchanged and defaults to vertical.
            val result2 =
                (getJsonObject("props", tooltipData)?.let { getString("orientation", it) } ?: "vertical")


            DebugLogger.debugLog("NudgeUI", "Props: " + getJsonObject("props", tooltipData))
            // All three dismiss options default to false when absent.
            val dismissOutside = getJsonObject("props", tooltipData)?.let { getBoolean("dismissOutside", it) } ?: false
            val interactiveTarget = getJsonObject("props", tooltipData)?.let { getBoolean("interactiveTarget", it) } ?: false
            val dismissTarget = getJsonObject("props", tooltipData)?.let { getBoolean("dismissTarget", it) } ?: false

            DebugLogger.debugLog("Arrow Position", tooltipArrow.toString())

            // Converts the percentage to a 0..255 alpha with integer division. Example: 50 gives
            // 127, 100 gives 255, and the default 0 makes the background fully transparent.
            val alpha = (bgOpacity * 255) / 100

            val color = ColorParser.parseColor(bg)


            // Keeps the parsed colour's RGB and replaces its alpha with the bgOpacity alpha. The
            // overlay opacity, by contrast, goes to setOverlay as the raw value.
            val newcolor = Color.argb(
                alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )



            // enableArrow is called on every tooltip built here, whatever the props say.
            NudgeTooltip.TooltipBuilder(anchorView, customOutsideRect)
                .setArrowGravity(tooltipArrow)
                .setBackgroundColor(newcolor)
                .enableArrow()
                .setOrientation(result2)
                .setData(tooltipData)
                .setPadding(padding)
                .setTargetRoundness(targetRoundness.toFloat())
                .setPosition(tooltipPosition)
                .setRoundness(roundness.toFloat())
                .setDismissOptions(dismissOutside, interactiveTarget, dismissTarget)
                .setOverlay(overlay2,overlay, overlayOpacity)
                .show()
        }

        /**
         * Resolves the anchor for a nudge from the current Activity. Position-based requests and
         * elements registered in composeViews get the content view. Otherwise the view tagged with
         * element is returned, unless it is neither attached to a window nor shown. Returns null
         * without a context or when no view carries the tag.
         */
        fun findNudgeView(element: String?, isPositionBased: Boolean): View? {
            // A context that is not an Activity makes this cast throw. Both callers run it inside
            // a try, so the exception is logged there.
            val activity = NudgeSessionData.context as Activity? ?: return null
            val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
            // The tag lookup runs before the branch, but its result is used only on the native-tag
            // path below.
            val taggedView = contentView.findViewWithTag<View>(element)
            // Position-based and Compose targets are anchored to the whole content view
            if (isPositionBased || NudgeSessionData.composeViews.containsKey(element)) {
                return contentView
            }
            if (taggedView == null) {
                return null
            }
            // Rejected only when both checks fail; a view that is attached but hidden, or one that
            // is shown, passes.
            if (!taggedView.isAttachedToWindow && !taggedView.isShown) {
                return null
            }
            return taggedView
        }

    }

    /**
     * Read-only view of the companion state. Each getter reads the current value at call time, so
     * it follows whichever flow trigger set last, and getNudgeList hands out the live list itself.
     * The internal constructor leaves nudgeStore as the way to obtain one from outside the module.
     */
    class NudgeStore internal constructor() {
        fun getFlowId() = flowId
        fun getScreenTitle() = screenTitle
        /** The root's id, sent as root_id and component_id. */
        fun getRootNudge() = nudgeElement
        /**
         * Returns the same value as getRootNudge.
         */
        fun getNudgeElement() = nudgeElement
        fun getVariantId() = variantId
        fun getNudgeIndex() = nudgeIndex
        fun getNudgeList() = nudgeList
        fun getFwiData() = fwiData
        fun getNudgeName() = nudgeName
        /** The whole root JSON of the running flow. */
        fun getFlowData() = rootNudge
        /** Nudge content is laid out in the nudge scale, as ScaleUtils does with isNudge. */
        fun getSdkScaleFactor() = NudgeSessionData.nudgeswidthScale
    }

    /**
     * Receives every event from NudgeGlobalCallbackManager while this instance is registered.
     * NEXT_NUDGE advances the sequence. 5_TO_1_NUDGES and 3_TO_1_NUDGES carry bounds the host
     * measured after a capture request. NUDGE_DISMISS stops this instance listening.
     */
    override fun onEvent(event: NudgeCallback) {
        when (event) {
            is NudgeNudgesCallback -> {
                if (event.action == "NEXT_NUDGE") {
                    // The index is incremented synchronously, while showNudge runs later on the
                    // main thread, so the size check below sees the new value at once. Example:
                    // with 3 nudges, the first NEXT_NUDGE shows index 0 and the third shows 2. A
                    // fourth sets the index to 3, which unregisters this listener, and it also
                    // launches showNudge at index 3, where the catch handles the out-of-range
                    // access.
                    nudgeIndex++
                    DebugLogger.debugLog("Nudges Next Nudge","here")
                    CoroutineScope(Dispatchers.Main).launch {
                        showNudge(nudgeList, nudgeIndex)
                    }
                }
                // Checked for every NudgeNudgesCallback, not only NEXT_NUDGE; the listener is
                // unregistered once the index equals the list size.
                if(nudgeList.size==nudgeIndex){
                    NudgeGlobalCallbackManager.unregisterListener(this@NudgeFlowManager)
                }
            }

            is NudgeInternalCallback -> {
                DebugLogger.debugLog("robin", "NudgeUi")
                val callback = event
                // Replies from React Native and Flutter to a capture_target request. The expected
                // shape is data.components.props as a list of maps holding x, y, width and height.
                if (callback.action == "5_TO_1_NUDGES" || callback.action == "3_TO_1_NUDGES") {
                    if (callback.data?.get("components") != null) {
                        val props = callback.data?.get("components") as HashMap<String, Any>
                        val dimensions = props["props"]
                        DebugLogger.debugLog("props", dimensions.toString())
                        if (dimensions != null) {
                            // Posted to the main thread, where Android views must be built. The
                            // guards are evaluated when the block runs, not when the event
                            // arrived.
                            CoroutineScope(Dispatchers.Main).launch {
                                // Skipped after a dismissal, while inAppNudgesFlow is set, or
                                // while NudgeFragmentManager2 reports a full-screen experience.
                                // Otherwise the bounds are applied to the current nudgeIndex.
                                if(!dismissed && !NudgeSessionData.inAppNudgesFlow &&!NudgeFragmentManager2.isFullScreenShowing()) {
                                    showNudgeWithDimension(
                                        nudgeList,
                                        nudgeIndex,
                                        dimensions as ArrayList<HashMap<String, Any>>
                                    )
                                }
                            }
                        }
                    }
                }
                // Marks this instance dismissed, so pending bounds replies are dropped, and stops
                // further events. The companion state is left as it is.
                if (callback.action == "NUDGE_DISMISS") {
                    dismissed = true
                    NudgeGlobalCallbackManager.unregisterListener(this@NudgeFlowManager)
                }

            }

        }

    }
    /**
     * Always returns null, so no copy of this plugin is made for another campaign or config.
     */
    override fun copyWith(campaignId: String?, configId: String?): ExperiencePlugin? {
        return null
    }

    /**
     * Router callbacks are ignored.
     */
    override fun getCallback(callback: CampaignRouter.Callback2) {

    }

    /**
     * Fixed plugin type value; id and token below stay null.
     */
    override val type: Int = 5

    override val id: String? = null

    override val token: String? = null

    /**
     * Starts a flow and returns before any nudge is shown. In a coroutine it waits props.delay
     * seconds, builds nudgeList from the chosen variant's widgets and their fwi content, then
     * registers this instance and fires the first NEXT_NUDGE. Nothing starts when the context is
     * not a FragmentActivity or an in-app flow is already running. The same holds while a
     * full-screen experience shows or when the merge yields no variant.
     */
    override fun trigger(
        context: Context?,
        campaign: String?,
        experienceId: String?,
        priority: Int?,
        triggerType: String,
        task: JSONObject,
        variants: JSONArray?,
        baseVariant: JSONObject?,
        nudgeHashMap: HashMap<String, Any>?,
        userDetails: UserDetails,
        currentScreen: String?,
        params: HashMap<String, Any>?
    ) {

        // The flow needs an Activity for every later view lookup and cast, so any other context is
        // reported to Sentinel and the call ends.
        if(NudgeSessionData.context !is FragmentActivity){
            DebugLogger.logWithSentinel("NudgeFragmentManager", "Context is not a FragmentActivity. Aborting operation.", SentinelCategory.UnhandledError, SentinelSubCategory.UNHANDLED)
            return
        }

        // Reset before the remaining checks, so even an aborted trigger clears an earlier
        // dismissal on this instance.
        dismissed = false

        if(NudgeSessionData.inAppNudgesFlow){
            DebugLogger.debugLog("NudgeUI","Nudges Flow already in progress")
            return
        }

        if(NudgeFragmentManager2.isFullScreenShowing()){
            DebugLogger.debugLog("NudgeUI","Nudges FullScreen/BottomSheet/Modal already in progress")
            return
        }


        // Registration happens once the nudge list is built, so this instance receives host
        // replies and NEXT_NUDGE events only for a flow that starts.
        val variant = VariantMerger.mergeVariants(task, variants, baseVariant, nudgeHashMap)

        // A null experienceId keeps the previous flow's id.
        if (experienceId != null) {
            flowId = experienceId
        }
        if (variant.isNotEmpty()) {
            // Get Root Nudge json object
            val nudgeRoot = variant[0]
            // Published before the delay, so NudgeStore.getFlowData already returns the new root
            // while the previous nudgeList may still be in place.
            rootNudge = nudgeRoot

            // A missing s_title or name is stored as the text "null", because toString is called
            // on a nullable value.
            screenTitle = getJsonObject("vars", task)?.let { getString("s_title", it) }.toString()
            nudgeName = getString("name", rootNudge).toString()
            // The wait runs on the IO dispatcher, so the caller's thread is not held.
            CoroutineScope(Dispatchers.IO).launch {
                val delay = getJsonObject("props", nudgeRoot)?.let { getInt("delay", it) }
                if (delay != null) {
                    // delay is given in seconds, so 2 becomes 2000 ms. With no delay key the flow
                    // continues at once.
                    val waitTime: Long = delay * 1000L
                    delay(waitTime)
                }
                // Checked again after the wait, because another flow or a full-screen experience
                // may have started meanwhile. If one has, this flow is dropped without
                // registering.
                if(!NudgeSessionData.inAppNudgesFlow&&!NudgeFragmentManager2.isFullScreenShowing()) {
                    // The list is built and the listener registered on the main thread, where the
                    // NEXT_NUDGE handling and the views also run.
                    withContext(Dispatchers.Main) {
                        val intentData = ArrayList<NudgeData>()
                        val size = getJsonObject("props", nudgeRoot)?.let { getString("size", it) }
                        fwiData = getJsonObject("fwi", nudgeRoot)
                        nudgeElement = getString("id", nudgeRoot).toString()
                        // variant_id is read as a string and parsed to an Int.
                        variantId = getString("variant_id", nudgeRoot)?.toInt()
                        // A missing variant_index selects the first variant.
                        variantIndex = getString("variant_index", nudgeRoot)?.toInt() ?: 0


                        // Without props.size the list stays empty, but registration and the first
                        // NEXT_NUDGE still follow.
                        if (size != null) {
                            val currentWidgets =
                                getJsonArray("variants", nudgeRoot)
                                    ?.let { it.getJsonObjectAt(variantIndex) }?.let {
                                        getJsonArray(
                                            "widgets",
                                            it
                                        )
                                    }
                            // A variant with an empty widget list yields no nudges
                            if (currentWidgets == null || currentWidgets.length() != 0) {
                                fwiData = getJsonObject("fwi", nudgeRoot)
                                // A missing variant or widgets array counts as 0 widgets, so the
                                // loop does nothing.
                                val widgetCount = getJsonArray("variants", nudgeRoot)?.let { it.getJsonObjectAt(variantIndex) }?.let { getJsonArray("widgets", it) }?.length() ?:0



                                // Each widget becomes one NudgeData that carries the root's size,
                                // so every nudge in the flow is scaled from the same design size.
                                for (i in 0..<widgetCount) {
                                    val data =
                                        getJsonArray("variants", nudgeRoot)
                                            ?.let { it.getJsonObjectAt(variantIndex) }
                                            ?.let { getJsonArray("widgets", it) }
                                            ?.let { it.getJsonObjectAt(i) }
                                    if (data != null) {
                                        // The widget's id selects its content from fwi, and
                                        // ConfigKeyMapper.mergeVariant combines the widget with
                                        // that content. Example: widgets a and b with only a
                                        // present in fwi yield a one-nudge list.
                                        val objData =
                                            getString("id", data)
                                                ?.let { fwiData?.let {it1-> getJsonObject(it, it1) }
                                                }

                                        var newData: JSONObject? = null

                                        if (objData != null) {
                                            newData = ConfigKeyMapper.mergeVariant(data, objData)
                                        }
                                        // A widget missing from fwi is skipped.
                                        newData?.let { intentData.add(NudgeData(size, it)) }
                                    }
                                }
                            }
                        }
                        DebugLogger.debugLog("All Nudges", intentData.toString())
                        // nudgeIndex must be -1 before the dispatch below, because the NEXT_NUDGE
                        // handler increments it before showing.
                        nudgeList = intentData
                        nudgeIndex = -1

                        // This is delivered to this instance, registered here, which starts
                        // showing the sequence.
                        NudgeGlobalCallbackManager.registerListener(this@NudgeFlowManager)
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback("NEXT_NUDGE",null))
                    }
                }
            }
        }


    }
}
