/*
 * Builds the Android views for Kinesys widgets: text, swipe, button, text input, progress bar,
 * image and share, list item, list, grid paging and select clicks. Most builders run their work
 * through drawn, so a widget that throws is logged and its id is still released through
 * removePending, and the page goes on rendering. The text, swipe, button and input views use the
 * caller's click listener only when the widget's onClicks is non-null. List items and lists pass
 * their child widgets back to KinesysUiBuilder.renderWidgets with a row index, so nested widgets
 * fill their placeholders from their own row. TouchHandler later calls layoutGridItems to add
 * further grid batches.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged
import com.zenmevan.nudgecorev2.Sentinel.model.TextBuilders
import com.zenmevan.nudgecorev2.core.ExceptionFormatter
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ComponentState
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.PropertyTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.kinesysLayoutParams
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Each class here builds one widget's view when constructed (on the main thread), adds it to its
// parent and marks the widget as drawn with removePending.

private fun refOf(listener: View.OnClickListener?) = Ref.ObjectRef<View.OnClickListener?>().apply { element = listener }

/** As the renderers do: a view that fails to build is logged and skipped, and its id drained either way. */
internal inline fun drawn(builder: KinesysUiBuilder, id: String, what: String, build: () -> Unit) {
    // build runs inside the try, so an Exception from any view call is logged with the widget's
    // label. removePending comes after the try and runs in both cases. An Error, which is not an
    // Exception, propagates and skips it.
    try {
        build()
    } catch (e: Exception) {
        DebugLogger.logWithSentinel("KINESYS", ExceptionFormatter.formatException(e, TextBuilders.startBuilder(what)))
    }
    builder.removePending(id)
}

/** Text widget. The listener is attached only when the widget has onClicks. */
object TextUiView {
    fun textView(context: Context, listener: View.OnClickListener?, parent: ViewGroup, builder: KinesysUiBuilder, component: TextComponent, onClicks: JSONObject?) {
        drawn(builder, component.id, "Text Ui ") {
            val view = PropertyTextView(context)
            view.tag = "nudge_${component.id}"
            // takeIf yields null when onClicks is null, so applyProperties gets no listener from
            // here.
            view.applyProperties(component.props, parent, listener.takeIf { onClicks != null })
            parent.addView(view)
        }
    }
}

/** Swipe widget: a horizontal swipe across a third of its width counts as the click. */
object SwipeUiView {
    @SuppressLint("ClickableViewAccessibility")
    fun swipeView(context: Context, listener: View.OnClickListener, parent: ViewGroup, builder: KinesysUiBuilder, component: TextComponent, onClicks: JSONObject?) {
        drawn(builder, component.id, "Swipe Ui ") {
            val view = PropertyTextView(context)
            view.tag = "nudge_${component.id}"
            // The swipe view never gets a tap listener. The touch listener below is its only
            // trigger.
            view.applyProperties(component.props, parent, null)
            if (onClicks != null) {
                // startX is captured by the touch lambda and shared between the DOWN event and the
                // later UP event of one gesture.
                var startX = 0f
                view.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> startX = event.x
                        // The threshold is a third of the current width: on a 300 px view the
                        // finger must travel more than 100 px left or right. Vertical movement is
                        // ignored, and a shorter swipe does nothing.
                        MotionEvent.ACTION_UP -> if (Math.abs(event.x - startX) > v.width / 3f) listener.onClick(v)
                    }
                    // Returning true consumes every event, so the view gets no normal click or
                    // long-press handling.
                    true
                }
            }
            parent.addView(view)
        }
    }
}

/** Button widget, with an optional icon placed before it. */
class ClickRenderer(context: Context, listener: View.OnClickListener, parent: ViewGroup, builder: KinesysUiBuilder, component: TextComponent, icon: View?, onClicks: JSONObject?) {
    init {
        drawn(builder, component.id, "Button Ui ") {
            // The icon is added to parent before the label, so in a LinearLayout it comes first.
            // It is added even when there is no onClicks.
            icon?.let { parent.addView(it) }
            val view = PropertyTextView(context)
            view.tag = "nudge_${component.id}"
            view.applyProperties(component.props, parent, listener.takeIf { onClicks != null })
            parent.addView(view)
        }
    }
}

/** Text input: what is typed is kept in the builder's valueMap under the widget id. */
class TextUpdate(context: Context, component: TextComponent, parent: ViewGroup, builder: KinesysUiBuilder, onClicks: JSONObject?, clickListener: View.OnClickListener? = null) {
    init {
        drawn(builder, component.id, "Text Ui ") {
            val props = component.props
            val input = AppCompatEditText(context)
            input.tag = "nudge_${component.id}"
            input.hint = props.text
            input.setTextColor(ColorParser.parseColor(props.fontColor))
            input.setHintTextColor(Color.GRAY)
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, props.fontSize)
            input.setPadding(props.padding.left, props.padding.top, props.padding.right, props.padding.bottom)
            // Border widths, corner radius and colours come from props. An opacity of 0 is passed
            // when hasBorder or hasBg is false, and BorderDrawable then skips that layer.
            input.background = BorderDrawable(
                props.border.top, props.border.right, props.border.bottom, props.border.left, ColorParser.parseColor(props.borderColor),
                props.roundness.toFloat(), if (props.hasBorder) props.borderOpacity else 0, ColorParser.parseColor(props.bgColor), if (props.hasBg) props.bgOpacity else 0
            )
            input.layoutParams = kinesysLayoutParams(parent, props.width, props.height, props.constWidth, props.constHeight, props.margin, props.horiAlignment, props.verAlignment)
            // A value already in valueMap, for example text typed before a re-render, is restored
            // before the watcher is attached, so restoring it does not write back through
            // doAfterTextChanged.
            builder.valueMap[component.id]?.let { input.setText(it) }
            // Every edit overwrites the entry, and a null Editable is stored as an empty string,
            // so the key stays present once the user has typed.
            input.doAfterTextChanged { builder.valueMap[component.id] = it?.toString() ?: "" }
            // The click listener is attached only when both onClicks and a listener are given.
            if (onClicks != null) clickListener?.let { input.setOnClickListener(it) }
            parent.addView(input)
        }
    }
}

/** Progress bar; its counts may still hold placeholders, filled here with the widget's row. */
class ProgressBarUpdate(
    context: Context, component: ContainerComponent, builder: KinesysUiBuilder, parent: ViewGroup, taskId: String?, index: Int?,
    data: JSONArray?, vars: JSONObject?, meta: JSONObject?, clickListener: View.OnClickListener? = null
) {
    init {
        drawn(builder, component.id, "Progress Bar ") {
            val props = component.props
            // The template texts are saved because the resolved values are written into the shared
            // props object, where applyProgressBarLayout reads them.
            val maxTemplate = props.maxCount
            val curTemplate = props.curCount
            try {
                props.maxCount = TemplateResolver.resolve(taskId, props.maxCount, index, data, vars, meta).first
                props.curCount = TemplateResolver.resolve(taskId, props.curCount, index, data, vars, meta).first
                val bar = ProgressBarView(context)
                bar.tag = "nudge_${component.id}"
                clickListener?.let { bar.setOnClickListener(it) }
                builder.applyProgressBarLayout(parent, props, bar)
            } finally {
                props.maxCount = maxTemplate
                props.curCount = curTemplate
            }
        }
    }
}

class ShareUpdate(context: Context, kinesysComponent: ImageComponent, flexBoxView: ViewGroup, onClick: View.OnClickListener?, kinesysUiBuilder: KinesysUiBuilder) {
    init {
        // refOf wraps the listener in the Ref.ObjectRef holder that ImageRenderer takes. A null
        // listener becomes a null element.
        ImageRenderer(context, kinesysComponent, flexBoxView, refOf(onClick), kinesysUiBuilder).render()
    }
}

/** Image widget; props are the scaled properties from ComponentPropsApplier. */
class ImageCoroutine(props: ImageProperties, context: Context, component: ImageComponent, parent: ViewGroup, listener: View.OnClickListener?, builder: KinesysUiBuilder) {
    init {
        // props is read only for this debug log. Rendering uses the component itself.
        DebugLogger.debugLog("Image", "Rendering ${component.id} ${props.width}x${props.height}")
        ImageRenderer(context, component, parent, refOf(listener), builder).render()
    }
}

/** A grid item or list item: a container whose children are rendered for its own row. */
object ListItemUiView {
    fun listItemView(
        stateIndex: Int, context: Context, parent: ViewGroup, builder: KinesysUiBuilder, component: ContainerComponent, size: Int?,
        currentTask: Int?, localVars: HashMap<String, String>, completion: (() -> Unit)?, buttonClick: AnyClick, textClick: AnyClick,
        imageClick: AnyClick, containerClick: AnyClick, timerClick: AnyClick, swipeClick: AnyClick, customClick: AnyClick6,
        tapHandler: View.OnClickListener?, index: Int?, taskData: JSONObject?, taskStatus: JSONObject?, meta: JSONObject?,
        vars: JSONObject?, enabled: Boolean, isNudge: Boolean, isStreak: Boolean
    ) {
        drawn(builder, component.id, "Listitem Ui ") {
            val view = ContainerView2(context, component.props, parent, tapHandler, enabled)
            view.tag = "nudge_${component.id}"
            // Children go into view.linearContainer before the view joins parent, with the given
            // index, so their placeholders resolve against that row.
            builder.renderWidgets(
                enabled, isNudge, localVars, index, size, taskData, taskStatus, component.widgets, meta, completion, context, view.linearContainer, vars,
                buttonClick, textClick, imageClick, containerClick, timerClick, swipeClick, customClick, currentTask, isStreak, stateIndex, false
            )
            parent.addView(view)
        }
    }
}

/** List: the child widgets are rendered once per data row, each row with its own index. */
class ListRenderJob(
    context: Context, component: ContainerComponent, parentContainer: ViewGroup, clickListener: View.OnClickListener?, isAnim: Boolean,
    variantComponents: JSONArray?, kinesysUiBuilder: KinesysUiBuilder, tempId: String, storageVarsJson: HashMap<String, String>,
    attributesJson: JSONObject?, settingsJson: JSONObject?, experienceVars: JSONObject?, parentContainerIndex: Int?,
    onButtonClick: Function5<*, *, *, *, *, Unit>, onTextClick: Function5<*, *, *, *, *, Unit>, onImageClick: Function5<*, *, *, *, *, Unit>,
    onContainerClick: Function5<*, *, *, *, *, Unit>, onTimerClick: Function5<*, *, *, *, *, Unit>, onSwipeClick: Function5<*, *, *, *, *, Unit>,
    isExperienceEnabled: Boolean, isInteractionEnabled: Boolean, onDismissNudge: (() -> Unit)?, nudgeVariables: JSONObject?,
    onBind: Function6<*, *, *, *, *, *, Unit>, isParentAnimated: Boolean, index: Int
) {
    init {
        drawn(kinesysUiBuilder, component.id, "List Ui ") {
            // Runs before any row is rendered, with variantComponents, the builder's componentJSON
            // and isParentAnimated.
            KinesysUiBuilder.addCompVarsToData(variantComponents, kinesysUiBuilder.componentJSON, isParentAnimated)
            val view = ContainerView2(context, component.props, parentContainer, clickListener, isInteractionEnabled)
            view.tag = "nudge_${component.id}"
            // A null variantComponents gives 0 rows, and the empty container is still added to
            // parentContainer.
            val rows = variantComponents?.length() ?: 0
            DebugLogger.debugLog("List", "$rows rows for ${component.id} of $tempId")
            // Each row renders the full widget list into the same linearContainer, with row as the
            // index and rows as the size. For example, 3 rows of 2 widgets render those 2 widgets
            // three times, in row order.
            for (row in 0 until rows) {
                kinesysUiBuilder.renderWidgets(
                    isInteractionEnabled, isExperienceEnabled, storageVarsJson, row, rows, attributesJson, settingsJson, component.widgets,
                    experienceVars, onDismissNudge, context, view.linearContainer, nudgeVariables, onButtonClick.anyArgs(), onTextClick.anyArgs(),
                    onImageClick.anyArgs(), onContainerClick.anyArgs(), onTimerClick.anyArgs(), onSwipeClick.anyArgs(), onBind.anyArgs(),
                    parentContainerIndex, isParentAnimated, index, isAnim
                )
            }
            // The slide animation is set on the view before the view is added to parentContainer.
            if (component.props.hasTransition) view.animation = kinesysUiBuilder.createSlideAnimation(component.props.transition, parentContainer)
            parentContainer.addView(view)
        }
    }
}

/** Grid paging: lifting the finger renders the next batch of items while items are left. */
class TouchHandler(
    private val view: View, private val state: ComponentState, private val builder: KinesysUiBuilder, private val flag: Boolean,
    private val componentRoot: ContainerComponent, private val attributes: HashMap<String, String>, private val textIndex: Int?,
    private val nInteractions: JSONObject?, private val vars: JSONObject?, private val component: ContainerComponent,
    private val user: JSONObject?, private val context: Context, private val json: JSONObject?, private val visibleItems: Int,
    private val baseIndex: Int?, private val callback: AnyClick, private val callback2: AnyClick, private val callback3: AnyClick,
    private val callback4: AnyClick, private val callback5: AnyClick, private val callback6: AnyClick, private val fixedRange: IntRange?,
    private val externalInitiated: Boolean, private val span: Int?, private val startingIndex: Int?
) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // total is fixedRange.last when a range is given. Otherwise it is the length of the users
        // array in user, and 0 when that is missing.
        val total = fixedRange?.last ?: user?.optJSONArray("users")?.length() ?: 0
        // Only ACTION_UP starts a batch, and only while currentIndex is below total. With 10 users
        // and currentIndex 6, the batch starts at 6; at 10 nothing happens.
        if (event.action == MotionEvent.ACTION_UP && state.currentIndex < total) {
            DebugLogger.debugLog("GridWidgets", "next batch of ${componentRoot.id} from ${state.currentIndex} ($textIndex)")
            builder.layoutGridItems(
                flag, attributes, state.currentIndex, nInteractions, vars, component, state, user, context, json, visibleItems, baseIndex,
                callback, callback2, callback3, callback4, callback5, callback6, null, externalInitiated, span, component.props.orientation, startingIndex
            )
            // requestLayout makes the grid measure again with the items just added.
            view.requestLayout()
        }
        // Returning false leaves the event unconsumed, so the view's own scrolling and click
        // handling still receive it.
        return false
    }
}

/** Select: a choice is handled like a container click. */
class SelectClickHandler(
    private val type: String, private val target: String, private val vars: JSONObject?, private val taskId: String, private val index: Int?,
    private val data: JSONArray?, private val dataVars: JSONObject?, private val meta: JSONObject?, private val localVars: HashMap<*, *>,
    private val function: String?, private val fwi: JSONObject?, private val builder: KinesysUiBuilder, private val json: com.google.gson.JsonObject,
    private val rootId: String, private val taskName: String, private val rootName: String, private val onClicks: JSONObject?,
    private val onSelect: Function5<*, *, *, *, *, Unit>, private val component: ContainerComponent, private val position: Int
) : (View) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(view: View) = KinesysUiBuilder.handleContainerClick(
        type, target, vars, taskId, index, data, dataVars, meta, localVars as HashMap<String, String>, function, json, builder, rootId, fwi,
        taskName, rootName, onClicks, onSelect.anyArgs(), component, position, view
    )
}
