/*
 * Turns a JSON array of label/value objects into spinner rows and builds each row in code rather
 * than from the standard layout resource. getView shows only the styled label. getDropDownView
 * adds a checkbox that is ticked for the row at selectedIndex. getView sets selectedIndex from the
 * parent spinner's selection before it draws, and selectItem sets it directly, so the closed
 * spinner and the open list show the same row.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonArray
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger

class LabeledSpinnerAdapter(
    context: Context,
    jsonArray: JsonArray,
    backgroundColor: String,
    private val containerProps: ContainerProperties
) : ArrayAdapter<Pair<String, String>>(context, android.R.layout.simple_spinner_item) {

    /**
     * Each element must be an object with "label" and "value" strings. A non-object element or a
     * missing key throws while the adapter is built. Order and duplicates are kept as in the
     * array.
     */
    private val items = jsonArray.map { element ->
        val obj = element.asJsonObject
        obj["label"].asString to obj["value"].asString
    }
    /**
     * -1 ticks no row until getView or selectItem sets a position.
     */
    private var selectedIndex: Int = -1

    init {
        // Fills the ArrayAdapter's own list so its count matches items, but every row is still
        // drawn from items by createItemView.
        addAll(items)
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }


    private fun createItemView(position: Int, isDropDown: Boolean): LinearLayout {
        return LinearLayout(context).apply layout@{
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            if (isDropDown) {
                setPadding(20, 20, 20, 20) // add padding in dropdown
            }

            gravity = Gravity.CENTER_VERTICAL

            // Add CheckBox if it's for dropdown
            if (isDropDown) {
                DebugLogger.debugLog("isDropdown", "true $position $selectedIndex")
                val checkBox = CheckBox(context).apply {
                    isChecked = position == selectedIndex
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // With the checkbox unable to take focus or clicks, a tap anywhere on the row
                    // reaches the spinner, which picks the item.
                    isClickable = false // Let parent handle full-row clicks
                }
                addView(checkBox)
            }

            // Text part
            AppCompatTextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                // The custom typeface is used only when both ff and fv are set, under the key ff +
                // "_" + fv. For example, "Inter" and "Bold" give "Inter_Bold". A null lookup keeps
                // the default typeface.
                if(containerProps.ff!=null&&containerProps.fv!=null){
                    DebugLogger.debugLog("FontText","Calling Save8")
                    val fontKey : String = containerProps.ff + "_" + containerProps.fv // Dynamic key
                    val typeface : Typeface? = FontRepository.getInstance()?.getTypeface(fontKey,context);

                    if (typeface != null){
                        DebugLogger.debugLog("FontText","Calling Save7")
                        this@apply.typeface = typeface
                        this@apply.invalidate()
                    }

                }

                setTextColor(ColorParser.parseColor(containerProps.fontColor))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, containerProps.fontSize)
                lineHeight = containerProps.lineHeight
                text = items[position].first
                // Drop-down rows always get a white background and black text, which replaces
                // containerProps.fontColor.
                if (isDropDown) {
                    this@layout.setBackgroundColor(Color.WHITE)
                    setTextColor(Color.BLACK)
                }
            }.also { addView(it) }
        }
    }

    /**
     * Position must index into items or this throws; returns the value half of the pair, not the
     * label.
     */
    fun selectItem(position: Int): String {
        selectedIndex = position
        notifyDataSetChanged() // refresh spinner to show latest item
        return items[position].second
    }


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position = position, isDropDown = true)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The drop-down tick follows the parent spinner's selected position; for any other parent
        // it follows the item last shown here.
        selectedIndex = (parent as? AdapterView<*>)?.selectedItemPosition ?: position
        return createItemView(position = position, isDropDown = false)
    }



}
