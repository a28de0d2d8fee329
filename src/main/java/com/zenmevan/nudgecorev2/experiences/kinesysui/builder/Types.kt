package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties

/** Host click callback: (componentId, clickType, target, index, closeRoot). */
typealias TaskCta = (String, String, String, Int, Boolean) -> Unit

/** Edits a copy of a text's properties, see PropertyTextView.updateProperties. */
typealias PropertiesModifier = (TextProperties) -> Unit

/** Form-question interaction attached to a click (onClicks.fwi). */
data class AssociatedFWI(val question_id: String, val question_schema_id: String, val choice_id: String, val choice_schema_id: String)

data class InteractionObject(val target: String)

data class LogInteraction(val action: InteractionObject)

/** Keys of KinesysUiBuilder.userEvent. */
object EventConstants {
    const val EVENT_DISMISS = "EVENT_DISMISS"
    const val EVENT_CLICK = "EVENT_CLICK"
    const val EVENT_ACTION_1 = "EVENT_ACTION_1"
}

/** Set while a Kinesys page is on screen; cleared before a submitted form renders its next template. */
object SentinelUiBuilder {
    @Volatile
    var nudgeStarted = false
}

/** Widget click callbacks as renderWidgets passes them on. */
typealias AnyClick = (Any?, Any?, Any?, Any?, Any?) -> Unit
typealias AnyClick6 = (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit

/** The host callbacks are invoked with the TaskCta arguments only, so any five-argument callback stands for one. */
@Suppress("UNCHECKED_CAST")
internal fun Function5<*, *, *, *, *, Unit>.anyArgs() = this as AnyClick

@Suppress("UNCHECKED_CAST")
internal fun Function6<*, *, *, *, *, *, Unit>.anyArgs() = this as AnyClick6
