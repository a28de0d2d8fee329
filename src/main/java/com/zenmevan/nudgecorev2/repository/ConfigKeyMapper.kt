/*
 * Expands compact configuration JSON into full property names and readable enum values, and lays
 * variant component data over a base component. translate walks a JSONObject tree recursively,
 * renaming each key through the keyNames table and, for a few layout keys, replacing coded width,
 * height, alignment, orientation, object-fit and tooltip-position values with words. toJsonObject
 * turns an org.json object into a Gson tree by serialising it and parsing the string. mergeVariant
 * copies a base object and overlays a second one, merging props-like keys entry by entry and, for
 * variants, keeping only a fixed set of keys.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.UuidGenerator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only lookup tables that the code here never modifies, so calls share no changing state.
 */
internal object ConfigKeyMapper {
    // Short config keys mapped to their full property names
    private val keyNames = hashMapOf("api"  to  "api" ,
        "a"  to  "asset" ,
        "sa"  to  "sAsset" ,
        "ba"  to  "bgAsset" ,
        "ra"  to  "reAsset" ,
        "aa"  to  "spotlightArrowAsset" ,
        "ti"  to  "thumbnail_image" ,
        "ct"  to  "clickType" ,
        "tg"  to  "target" ,
        "sidx"  to  "sIndex" ,
        "q"  to  "question" ,
        "o"  to  "options" ,
        "u"  to  "duration" ,
        "so"  to  "skipOption" ,
        "sc"  to  "skip_cnds" ,
        "co"  to  "correctOptions" ,
        "mv"  to  "maxValue" ,
        "pt"  to  "promTh" ,
        "inp"  to  "inputType" ,
        "req"  to  "isRequired" ,
        "dt"  to  "detTh" ,
        "ui"  to  "uiType" ,
        "aci"  to  "app_component_ids" ,
        "ut"  to  "ui_trigger" ,
        "t"  to  "type" ,
        "wi"  to  "widgets" ,
        "ff"  to  "ff" ,
        "fv"  to  "fv" ,
        "pi"  to  "page_id" ,
        "tit"  to  "title" ,
        "v"  to  "text" ,
        "s"  to  "sections" ,
        "!"  to  "margin" ,
        "#"  to  "top" ,
        "$"  to  "bottom" ,
        "svc"  to  "showVideoControls" ,
        "dF"  to  "draggableFloater" ,
        "riv"  to  "riveEvents" ,
        "Ck"  to  "clicks" ,
        "sxb"  to  "showExpandedButton" ,
        "%" to  "left" ,
        "&" to  "right" ,
        "("  to  "padding" ,
        ")"  to  "width" ,
        "*"  to  "height" ,
        "+"  to  "constWidth" ,
        ","  to  "constHeight" ,
        "-W"  to  "constWidthW" ,
        "-H"  to  "constHeightW" ,
        "-"  to  "hasBg" ,
        "img" to  "image" ,
        "oPr" to  "optionProps" ,
        "sC"  to  "selColor" ,
        "sFC"  to  "selFontColor" ,
        "."  to  "bgColor" ,
        "/"  to  "bgOpacity" ,
        "0"  to  "horiAlignment" ,
        "1"  to  "verAlignment" ,
        "2"  to  "hasBorder" ,
        "3"  to  "borderWidth" ,
        "4"  to  "borderColor" ,
        "5"  to  "borderOpacity" ,
        "6"  to  "roundness" ,
        "7"  to  "border" ,
        ":"  to  "transition" ,
        ";" to  "orientation" ,
        "<"  to  "bgObjectFit" ,
        "="  to  "bgHeight" ,
        ">"  to  "bgWidth" ,
        "?"  to  "bgLeft" ,
        "@"  to  "bgTop" ,
        "A"  to  "horiContentAlignment" ,
        "B"  to  "verContentAlignment" ,
        "C"  to  "dOpen" ,
        "n"  to  "name" ,
        "E"  to  "parent" ,
        "F"  to  "autoDimension" ,
        "pr"  to  "props" ,
        "J"  to  "previewState" ,
        "K"  to  "pType" ,
        "L"  to  "gap" ,
        "M"  to  "arrowColor" ,
        "N"  to  "endData" ,
        "O"  to  "size" ,
        "P"  to  "color" ,
        "R"  to  "barColor" ,
        "S"  to  "barBgColor" ,
        "T"  to  "curCount" ,
        "U"  to  "maxCount" ,
        "V"  to  "dataSource" ,
        "W"  to  "description" ,
        "X"  to  "primaryColor" ,
        "Y"  to  "secondaryColor" ,
        "["  to  "cta" ,
        "]"  to  "link" ,
        "^"  to  "showToast" ,
        "_"  to  "toastMessage" ,
        "`"  to  "copyText" ,
        "b"  to  "shareText" ,
        "c"  to  "heading" ,
        "d"  to  "button" ,
        "e"  to  "wc" ,
        "f"  to  "modal" ,
        "g"  to  "si" ,
        "h"  to  "spans" ,
        "i"  to  "customHtml" ,
        "j"  to  "hasSysClr" ,
        "k"  to  "sysClr" ,
        "l"  to  "subHeading" ,
        "hp" to "hasProgress",
        "pco" to "progressColorOn",
        "pcf" to "progressColorOff",
        "as" to "autoScroll",
        "asd" to "autoScrollDuration",
        "ho" to "hasLoop",
        "m" to "optionsStyle",
        "fc" to "fontColor",
        "p" to "fontSize",
        "r" to "lineHeight",
        "u" to "duration",
        "rl" to "rules",
        "ul" to "url",
        "ta" to "tag",
        "{" to "v",
        "|" to "bgOverlay",
        "}" to "overlayColor",
        "~" to "overlayOpacity",
        "ka" to "contentX",
        "kb" to "contentY",
        "kc" to "spotlightAutoDimension",
        "kd" to "spotlightArrowWidth",
        "ke" to "spotlightArrowHeight",
        "kf" to "coachColor",
        "kg" to "coachRadius",
        "kh" to "tooltipPosition",
        "ki" to "tooltipArrow",
        "kj" to "loop",
        "kk" to "hasCustomHtml",
        "km" to "objectFit",
        "kmw" to "objectFitW",
        "ko" to "gradient",
        "kp" to "hasGradientAnimation",
        "kq" to "hasShare",
        "kr" to "subTitle",
        "ks" to "shape",
        "dO" to "dismissOutside",
        "iTg" to "interactiveTarget",
        "dTg" to "dismissTarget",
        "kt" to "hasCTA",
        "ku" to "element",
        "kv" to "isPositionBased",
        "kw" to "component",
        "kx" to "spotlightArrowX",
        "ky" to "spotlightArrowY",
        "kz" to "alignment",
        "id" to "id",
        "ed" to "endDate",
        "lt" to "lineThickness",
        "lc" to "lineColor",
        "ls" to "lineStyle",
        "hl" to "hasLines",
        "ci" to "component_id",
        "x" to "x",
        "y" to "y",
        "xw" to "xw",
        "yw" to "yw",
        "rn" to "range",
        "ac" to "action",
        "ii" to "imageId",
        "vs" to "visibility",
        "th" to "thumbnailHeight",
        "tw" to "thumbnailWidth",
        "tr" to "thumbnailRoundness",
        "is" to "itemSpacing",
        "tcg" to "trayItemContentGap",
        "titp" to "titleFontSize",
        "krp" to "subTitleFontSize",
        "ev" to "event",
        "fp" to "fragmentPath",
        "cr" to "closeRoot",
        "cp"  to  "current_page",
        "oc"  to  "onClicks",
        "fns"  to  "functions",
        "fn"  to  "function",
        "vw"  to  "views",
        "ds"  to  "defaultState",
        "w"  to  "w",
        "rid"  to  "rid",
        "sh"  to  "show",
        "ref"  to  "ref",
        "pw"  to  "pw",
        "pw_1"  to  "pw_1",
        "pw_2"  to  "pw_2",
        "pw_3"  to  "pw_3",
        "pw_4"  to  "pw_4",
        "ptid"  to  "parent_task_id",
        "pvid"  to  "prev_task_id",
        "cv_cnd"  to  "comp_vars_cnd",
        "comp_cnd"  to  "completion_cnd",
        "last_editor"  to  "last_updated_by",
        "ev_trigger"  to  "event_trigger",
        "u_trigger"  to  "user_trigger",
        "freq"  to  "frequency",
        "tz"  to  "timezone",
        "st_cnt"  to  "sub_tasks_count",
        "roots"  to  "root",
        "ref_rw"  to  "referrer_rewards",
        "rw"  to  "rewards",
        "rw_dep"  to  "rewards_dep",
        "def_root"  to  "default_root",
        "vars"  to  "vars",
        "gvars"  to  "gvars",
        "min_qty"  to  "min_val",
        "max_qty"  to  "max_val",
        "it"  to  "items",
        "lb"  to  "label",
        "val"  to  "value",
        "sval" to "selectedValue",
        "sk" to "selectedKey",
        "shPB" to "show_pb",
        "tgR" to "targetRoundness",
        "eVC" to "showExpandedVideoControls")
    /**
     * These codes are applied to values, not keys, and only when the expanded key is "height"; the
     * key "f" itself still maps to "modal" through keyNames.
     */
    private val heightValues = hashMapOf("hc" to  "hugContent" ,
        "f"  to  "fullHeight" ,
        "fi"  to  "fixed")
    private val widthValues = hashMapOf("hc" to  "hugContent" ,
        "f"  to  "fullWidth" ,
        "fi"  to  "fixed")
    /**
     * Codes must be Kotlin Ints; a Long, Double or String value, or a number outside 1 to 3, gets
     * no match and is kept as it is.
     */
    private val verAlignValues = hashMapOf(1 to  "center" ,
        2  to  "top" ,
        3  to  "bottom")
    private val horiAlignValues = hashMapOf(1 to  "center" ,
        2  to  "left" ,
        3  to  "right")
    private val orientationValues = hashMapOf(1 to  "horizontal" ,
        2  to  "vertical")
    private val objectFitValues = hashMapOf(1 to  "cover" ,
        2  to  "contain",
        3  to  "custom")
    /**
     * Tooltip positions use codes 1 to 4, unlike the three-entry alignment tables.
     */
    private val tooltipPositionValues = hashMapOf(
        1 to "top",
        2 to "bottom",
        3 to "left",
        4 to "right")

    /**
     * Starts with no parent key, so every top-level key is renamed; the input is not modified
     * because each level builds a new JSONObject or JSONArray.
     */
    fun translate(obj: JSONObject): Any {
        return translateNode(obj, null)
    }

    // Expands short keys and coded enum values recursively; children of "fwi" keep their keys
    private fun translateNode(obj: Any, key: String?): Any {
        when (obj) {
            is JSONObject -> {
                val result = JSONObject()
                obj.keys().forEach { key2 ->
                    val newKey = if (key == "fwi") key2  else keyNames.get(key2) ?: key2
                    val item = obj.get(key2)
                    // The replacement is chosen by the expanded key; null means no coded match,
                    // either because the value has the wrong type or because the code is not in
                    // the table.
                    val newVal = when (newKey) {
                        "width" -> {
                            // Example: {")":"f"} becomes {"width":"fullWidth"}, while {")":120}
                            // gives null here and keeps 120.
                            if (item is String) widthValues.get(item) else null
                        }
                        "height" -> {
                            if (item is String) heightValues.get(item) else null
                        }
                        "horiAlignment", "horiContentAlignment",  "alignment", "tooltipArrow"-> {
                            if (item is Int) horiAlignValues.get(item)
                            else null
                        }
                        "verAlignment", "verContentAlignment" -> {
                            if (item is Int) verAlignValues.get(item)
                            else null
                        }
                        "bgObjectFit", "objectFit" -> {
                            if (item is Int) objectFitValues.get(item)
                            else null
                        }
                        "orientation" -> {
                            if (item is Int) orientationValues.get(item)
                            else null
                        }
                        "tooltipPosition" -> {
                            if (item is Int) tooltipPositionValues.get(item)
                            else null
                        }
                        else -> null
                    }
                    // Unmatched values recurse, so nested objects and arrays are translated and
                    // primitives come back unchanged. If a short key and its full name both
                    // appear, such as "t" and "type", both write "type" and the one visited later
                    // wins.
                    result.put(newKey, newVal ?: translateNode(item, newKey))
                }
                return result
            }

            is JSONArray -> {
                val arr = JSONArray()
                for (i in 0 until obj.length()) {
                    // Array elements inherit the array's key, so objects inside an "fwi" array
                    // keep their raw keys; coded values sitting directly in an array are never
                    // converted, because conversion only happens for object entries.
                    arr.put(translateNode(obj.get(i), key))
                }
                return arr
            }
            else -> {
                return obj
            }
        }
    }
    /**
     * Goes through a full string round trip, so the cost grows with the size of the object.
     */
    fun toJsonObject(any: JSONObject): JsonObject = JsonParser.parseString(any.toString()).asJsonObject

    /**
     * json1 is the base and is copied through its string form, so neither the caller's base nor
     * its nested objects are changed; json2's values are written onto the copy. The names checked
     * below are expanded forms such as ui_trigger, so a variant in short-key form would have those
     * keys dropped.
     */
    fun mergeVariant(json2: JSONObject, json1: JSONObject, isVarient: Boolean = false, varientIndex: Int = 0): JSONObject {
        var remoteComp = JSONObject(json1.toString())
        json2.keys().forEach { key2 ->
            val item = json2.get(key2)
            // Props-like keys are merged one entry at a time instead of being replaced.
            // getJSONObject throws JSONException if either side is not an object. Nested objects
            // are merged by a call without isVarient, which keeps all of their keys. Example: base
            // {"color":"red","size":{"w":1,"h":2}} with variant {"size":{"w":5}} gives
            // {"color":"red","size":{"w":5,"h":2}}.
            if (key2 == "props" || key2.startsWith("pr_")) {
                if (remoteComp.has(key2)) {
                    // This object is taken from the copy, so the puts below change the copy and
                    // not json1.
                    val remoteProps = remoteComp.getJSONObject(key2)
                    val variantProps = json2.getJSONObject(key2)
                    variantProps.keys().forEach { key3 ->
                        val remoteProp = remoteProps.opt(key3)
                        val variantProp = variantProps.get(key3)
                        remoteProps.put(key3, if (remoteProp is JSONObject && variantProp is JSONObject) mergeVariant(variantProps.getJSONObject(key3), remoteProp) else variantProps.get(key3))
                    }
                } else {
                    // With no base entry to merge into, the variant's props object is inserted
                    // whole.
                    remoteComp.put(key2, item)
                }
            } else {
                // A variant only carries over these keys and its id
                if (isVarient && !(key2.equals("vars") || key2.equals("ui_trigger") || key2.equals("api") ||
                            key2.equals("app_component_ids") || key2.equals("name") || key2.equals("type") ||
                            key2.equals("id"))) {
                    // Skips only this key and goes on to the next one, like continue in a loop.
                    return@forEach
                }
                // A variant's id does not replace the base id; it is stored as variant_id together
                // with its index and an ikey from UuidGenerator.generateUuid(). When not merging a
                // variant, id is copied over like any other key.
                if (isVarient && key2.equals("id")) {
                    remoteComp.put("variant_id", item)
                    remoteComp.put("variant_index", varientIndex)
                    remoteComp.put("ikey", UuidGenerator.generateUuid())
                } else {
                    remoteComp.put(key2, item)
                }
            }
        }
        // Runs at the end of every call, including each nested props merge, so one merge can log
        // several times.
        DebugLogger.debugLog("variant Key","end")
        return remoteComp;
    }

}
