/*
 * Calls the builders' rules directly, using plain JSON inputs and at most one real view.
 * TemplateResolver covers state variants and placeholders, VariantMergeBlock covers rollout
 * variants and PropertyTextView covers visibility. KinesysUiBuilder.getTaskId covers row state and
 * StateEditor covers form values.
 */
package com.zenmevan.nudgecorev2.kinesysui

import android.view.View
import android.widget.LinearLayout
import com.google.gson.JsonParser
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.StateEditor
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.PropertyTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateResolver
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.VariantMergeBlock
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the widget builders rest on: a text's visibility, state variants, placeholders, campaign variants, the state of a row, form state. */
@RunWith(RobolectricTestRunner::class)
class KinesysRulesTest {
    /**
     * Gives a Gson object, the type that TemplateResolver and getTaskId take; the other inputs are
     * org.json.
     */
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    @Test
    fun templateResolverMergesTheStateVariantAndFillsEachPlaceholderSource() {
        val widget = json("""{"id":"w","props":{"text":"a","fontColor":"#000"},"pr_2":{"props":{"fontColor":"#0f0"}},"widgets":[{"t":"{{V.n}}"}]}""")
        // With "pr_2", the pr_2 block's props are laid over the widget's own: text "a" stays and
        // fontColor becomes "#0f0". A key with no block (pr_3) gives back the very same object.
        val v2 = TemplateResolver.resolve(widget, "pr_2").getAsJsonObject("props")
        assertEquals(listOf("a", "#0f0"), listOf(v2.get("text").asString, v2.get("fontColor").asString))
        assertSame(widget, TemplateResolver.resolve(widget, "pr_3"))

        NudgeSessionData.globalVars["cmp_r"] = hashMapOf("title" to "Gold")
        val rows = JSONArray("""[{"n":"r0"},{"n":"r1"}]""")
        val vars = JSONObject("""{"user":{"name":"Ann"},"n":3,"users":[{"name":"U0"},{"name":"U1"}]}""")
        // The row index is 1. G reads the campaign's global vars, D reads the row ("r1") and V
        // follows a dotted path in vars. On the array users, V picks the element at the row index
        // ("U1"). P reads the page object and L the local map. The unknown Q placeholder stays as
        // written, and the missing D.none becomes empty.
        val (text, type) = TemplateResolver.resolve("cmp_r", "{{G.title}}|{{D.n}}|{{V.user.name}}|{{V.users.name}}|{{P.page}}|{{L.k}}|{{Q.x}}|{{D.none}}",
            1, rows, vars, JSONObject("""{"page":"home"}"""), hashMapOf("k" to "v"))
        assertEquals("Gold|r1|Ann|U1|home|v|{{Q.x}}|" to "String", text to type)
        // A text that is only one placeholder keeps the value's type: n is 3, so the result is "3"
        // with type "Int".
        assertEquals("3" to "Int", TemplateResolver.resolve(null, "{{V.n}}", null, null, vars, null))
        // a widget is filled string by string; its child widgets are left for their own pass
        val filled = TemplateResolver.resolve("cmp_r", json("""{"props":{"text":"{{D.n}}","items":["{{L.k}}"]},"widgets":[{"t":"{{D.n}}"}]}"""), 0, rows, null, null, hashMapOf("k" to "v"))
        assertEquals("""{"props":{"text":"r0","items":["v"]},"widgets":[{"t":"{{D.n}}"}]}""", filled.toString())
    }

    @Test
    fun aVariantKeepsItsNestedOverridesAndARunKeepsTheBucketItDrew() {
        val root = JSONObject("""{"id":"r","props":{"margin":{"left":1,"top":2}},"variants":[{"id":"a","rollout":50,"props":{"text":"A","margin":{"left":5}}},{"id":"b","rollout":50,"props":{"text":"B","margin":{"left":5}}}]}""")
        // Twenty merges use the same run id "run_b". The chosen variant's margin.left of 5 is
        // merged into the root's margin while top 2 is kept. Every run yields the same text, so
        // the 50/50 draw holds for the run.
        val props = (1..20).map {
            val merged = ArrayList<JSONObject>()
            runBlocking { VariantMergeBlock(JSONArray().put(root), merged, "run_b", JSONObject(), null, null, null) }
            merged[0].getJSONObject("props")
        }
        assertEquals("""{"left":5,"top":2}""", props[0].getJSONObject("margin").toString())
        assertEquals(1, props.map { it.getString("text") }.toSet().size)
    }

    @Test
    fun aTextHiddenByItsPropsShowsAgainWhenAnUpdateMakesItVisible() {
        val context = RuntimeEnvironment.getApplication()
        val text = PropertyTextView(context)
        // visibility = false in the props makes the view GONE, and an update setting it to true
        // must bring it back.
        text.applyProperties(TextProperties(text = "Hi", visibility = false), LinearLayout(context), null)
        assertEquals(View.GONE, text.visibility)
        text.updateProperties { it.visibility = true }
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun theStateOfAWidgetComesFromItsRowItsPinnedRowOrTheStreakIndex() {
        val rows = JSONArray("""[{"id":"a"},{"id":"b"},{"id":"c"}]""")
        val status = JSONObject("""{"a":{"state":1},"b":{"state":3}}""")
        val plain = json("""{"props":{}}""")
        val pinned = json("""{"props":{"dataSource":"D:1"}}""")
        // Each result is (state, forced row). Row 1 is "b", with state 3. Row 2 is "c", which has
        // no status, so it gets 1. A fourth argument of 0 reads row "a" and is returned.
        // dataSource "D:1" pins row 1 whatever the index. With the last flag true, the streak
        // index 5 becomes the state.
        assertEquals(Pair(3, null), KinesysUiBuilder.getTaskId(rows, status, 1, null, plain, 1, false))
        assertEquals(Pair(1, null), KinesysUiBuilder.getTaskId(rows, status, 2, null, plain, 1, false))
        assertEquals(Pair(1, 0), KinesysUiBuilder.getTaskId(rows, status, 1, 0, plain, 1, false))
        assertEquals(Pair(3, 1), KinesysUiBuilder.getTaskId(rows, status, 0, null, pinned, 1, false))
        assertEquals(Pair(5, null), KinesysUiBuilder.getTaskId(rows, status, 1, null, plain, 5, true))
    }

    @Test
    fun formStateEvaluatesItsKeyAndEditsArrays() {
        val local = hashMapOf("n" to "4")
        // "{{L.n}}+2*3" becomes 4+2*3, which evaluates with precedence to 10 as a Long. Text that
        // is not arithmetic, such as "pick_4", comes back as a string.
        assertEquals(10L, StateEditor.processAndEvaluate("{{L.n}}+2*3", null, null, null, null, local))
        assertEquals("pick_4", StateEditor.processAndEvaluate("pick_{{L.n}}", null, null, null, null, local))
        // The array is kept as a string in the local map under "tags" and is created on the first
        // add. It goes to ["x"], then ["x",2], and removing "x" leaves [2].
        StateEditor.modifyArray("tags", "x", StateEditor.Modify.ADD, local)
        StateEditor.modifyArray("tags", 2, StateEditor.Modify.ADD, local)
        StateEditor.modifyArray("tags", "x", StateEditor.Modify.REMOVE, local)
        assertEquals("[2]", local["tags"])
    }
}
