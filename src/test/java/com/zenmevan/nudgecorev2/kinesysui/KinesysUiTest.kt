/*
 * Renders one root of the kinesys campaign through KinesysUiBuilder.generateUi into a vertical
 * page inside the test host. It then inspects the resulting views by their "nudge_<id>" tags, by
 * drawn pixels, and by what the CTA handler and the SDK's callbacks record. render fixes the task
 * rows, subtask states and extras that every test sees, so placeholders resolve to known values
 * such as "Ann". Each test renders first, then waits on the main looper for images, clicks or
 * redraws before asserting.
 */
package com.zenmevan.nudgecorev2.kinesysui

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.TaskCta
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BackgroundTargetView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.CountdownTimerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.CustomHtmlView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport
import com.zenmevan.nudgecorev2.support.SdkTestSupport.recorder
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import com.zenmevan.nudgecorev2.support.TestHostActivity
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Widget JSON of campaigns/kinesys.json rendered with generateUi into a view group of the host's screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class KinesysUiTest {
    /**
     * Holds "id type target" lines added by the shared CTA handler, in click order; tests wait on
     * the last one.
     */
    private val clicks = CopyOnWriteArrayList<String>()
    /**
     * Counts onUIRendered calls; render waits for at least one.
     */
    private var rendered = 0
    private lateinit var page: LinearLayout
    private lateinit var act: TestHostActivity

    private fun render(rootId: String, localVars: HashMap<String, String> = HashMap()) {
        // Starts the SDK on the kinesys campaign file. The fake server must then hold exactly one
        // campaign, and the root id must match exactly one root, or single() throws.
        act = SdkTestSupport.start(File("src/test/resources/campaigns/kinesys.json"))
        val cmp = server.campaigns.single()
        val roots = cmp.getJSONArray("root")
        val root = (0 until roots.length()).map { roots.getJSONObject(it) }.single { it.getString("id") == rootId }
        ScaleUtils.updateScaleFactors(act) // as the SDK's screens do before rendering
        page = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        act.findViewById<ViewGroup>(0x7f0a9001).addView(page)
        // One handler serves every click kind and ignores its last two arguments, so all CTA types
        // land in clicks alike.
        val cta: TaskCta = { id, type, target, _, _ -> clicks.add("$id $type $target") }
        val ui = KinesysUiBuilder()
        // Only the first variant's widgets are rendered. Subtask s1 has state 1 and s2 has state
        // 2, and extras supply name and users. customData carries the test's local vars, and the
        // root's fwi object is the template data.
        ui.generateUi(
            JSONObject().put("widgets", root.getJSONArray("variants").getJSONObject(0).getJSONArray("widgets")).toString(), act, page,
            taskData = JSONObject("""{"data":[{"id":"s1","title":"one"},{"id":"s2","title":"two"}]}"""),
            taskStatus = JSONObject("""{"subTasks":{"s1":{"state":1},"s2":{"state":2}}}"""),
            extras = JSONObject("""{"name":"Ann","users":[{"name":"U1","status":1},{"name":"U2","status":2}]}"""),
            buttonClickHandler = cta, textClickHandler = cta, imageClickHandler = cta, containerClickHandler = cta,
            timerClickHandler = cta, swipeClickHandler = cta, customData = localVars, _rootId = rootId, _rootName = root.getString("name"),
            _taskId = cmp.getString("id"), _taskName = cmp.getString("name"), onUIRendered = { rendered++ },
            templateData = root.getJSONObject("fwi"), rootJson = root
        )
        // Rendering counts as done once the render callback has fired and the builder has no
        // components left in componentList.
        waitUntil { rendered > 0 && ui.componentList.isEmpty() }
    }

    /** Lets the clock run too (Picasso delivers its images after a delay). */
    private fun advance() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Walks depth-first with the parent before its children, so first() finds the outermost match
     * in layout order.
     */
    private fun tree(v: View = page): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> all(v: View = page) = tree(v).filterIsInstance<T>()
    /**
     * Widgets carry the tag "nudge_" plus their id; first() throws when none is found.
     */
    private inline fun <reified T : View> tagged(id: String) = all<T>().first { it.tag == "nudge_$id" }
    private fun texts(v: View = page) = all<TextView>(v).map { it.text.toString() }
    /**
     * Draws the view at its laid-out size into a bitmap. Reading real colors relies on the native
     * graphics mode set on the class.
     */
    private fun pixel(v: View, x: Int, y: Int) =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(x, y)
    /**
     * Returns the data of the latest component CTA callback, or an empty map, so a lookup before
     * any click reads null instead of failing.
     */
    private fun lastCta() = recorder.events.filterIsInstance<NudgeUICallback>().lastOrNull { it.action == NCM.NUDGE_COMPONENT_CTA_CLICK.name }?.data ?: emptyMap()

    @Test
    fun everyWidgetTypeShowsWithItsPropsApplied() {
        render("root_all")
        // Waits for five loaded images. Each check lets the looper clock run, so delayed image
        // loads get delivered.
        waitUntil { advance(); all<ImageView>().count { it.drawable != null } >= 5 }
        // every widget but the rive one (type 9) is a child of the page
        assertEquals(25, page.childCount)
        val t1 = tagged<TextView>("t1")
        assertEquals(Color.parseColor("#CC0000"), t1.currentTextColor)
        assertEquals(Color.BLUE, pixel(t1, 2, t1.height / 2))
        assertEquals(Color.parseColor("#FFEE88"), pixel(t1, 10, t1.height - 8))
        assertEquals(Gravity.CENTER_HORIZONTAL, (tagged<View>("sw1").layoutParams as LinearLayout.LayoutParams).gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals("Type here", tagged<EditText>("in1").hint)
        assertTrue(all<CountdownTimerView>().single().timeTextView.text.contains(":"))
        val b1 = tagged<TextView>("b1")
        assertEquals("Press" to Color.WHITE, b1.text.toString() to b1.currentTextColor)
        assertEquals(Color.parseColor("#3366FF"), pixel(b1, 1, b1.height - 1))
        assertEquals(ScaleUtils.scaleWidth(200, act, false), all<ImageView>().first { it.drawable != null }.width)
        assertTrue(server.calls.map { it.path }.containsAll(listOf("assets/hero.png", "assets/share.png", "assets/copy.png", "assets/thumb.png")))
        val c1 = tagged<ViewGroup>("c1")
        assertEquals(Color.parseColor("#DDFFDD"), pixel(c1, c1.width - 2, 2))
        assertEquals(listOf("In container"), texts(c1))
        assertEquals(mapOf("es" to "Empty state", "cs" to "Slide", "si" to "Step item", "li" to "List item", "st" to "Step"),
            listOf("es", "cs", "si", "li", "st").associateWith { texts(tagged<ViewGroup>(it)).single() })
        assertEquals(2, texts(tagged<ViewGroup>("ls")).size)
        assertEquals(2, texts(tagged<ViewGroup>("sc")).size)
        assertEquals(2, texts(tagged<ViewGroup>("gr")).size)
        val scr = tagged<ViewGroup>("scr")
        assertEquals(listOf("Scrolling") to true, texts(scr) to (scr.parent is HorizontalScrollView))
        val bar = tagged<ProgressBarView>("pb1")
        assertEquals(listOf(10, 4, Color.parseColor("#00AA00")), listOf(bar.maxProgress, bar.currentProgress, bar.filledColor))
        // The scratch card is found by its tag's class name, ScratchCover. That tag is a View
        // whose visibility is checked along with the card's one text.
        val card = tree().first { it.tag?.javaClass?.simpleName == "ScratchCover" } as ViewGroup
        assertEquals("You won!" to View.VISIBLE, texts(card).single() to (card.tag as View).visibility)
        assertEquals(2, all<Spinner>().single().adapter.count)
        // The background-target view fills in later, so the test waits for its "Page one" text
        // instead of asserting at once.
        waitUntil { texts(all<BackgroundTargetView>().single()).contains("Page one") }
        assertEquals(1, all<WebView>(all<CustomHtmlView>().single()).size)
        assertEquals(1, all<PlayerView>().size)
    }

    @Test
    fun ctaClicksReachTheListenersAndTheHostWithTheirTypeAndTarget() {
        SdkTestSupport.start(File("src/test/resources/campaigns/kinesys.json"))
        Nudge.getInstance().userIdentifier("ext-kinesys")
        // Identifies a user and waits until the repository reports a uid, before render starts the
        // SDK on the same file again.
        waitUntil { FontRepository.current()?.userDetails()?.uid != null }
        render("root_clicks")
        // Each line is "id type target", with targets filled from extras (name "Ann"). "b_close
        // CLOSE " ends in a space, so split gives an empty target, which must match the callback's
        // TARGET.
        val expected = listOf(
            "b_close CLOSE ", "b_event EVENT evt_Ann", "b_deep DEEP_LINK app://offer/Ann", "b_ext EXTERNAL_URL https://example.com/a",
            "b_root ROOT root_all", "b_next NEXT_NUDGE cmp_next", "b_cb CB cb_1", "b_streak STREAK_REPAIR streak_1",
            "b_submit SUBMIT_FORM form_1", "t_text EVENT text_tap", "c_box CLOSE box"
        )
        for (line in expected) {
            val (id, type, target) = line.split(" ")
            tagged<View>(id).performClick()
            // The host handler and the SDK callback arrive separately, so the loop waits until
            // both show this widget before reading the callback data.
            waitUntil { clicks.lastOrNull() == line && lastCta()["WIDGET_ID"] == id }
            val data = lastCta()
            assertEquals(listOf(type, target, id, "cmp_kinesys", "root_clicks"),
                listOf(data["CLICK_TYPE"], data["TARGET"], data["WIDGET_ID"], data["CAMPAIGN_ID"], data["DISPLAY_ID"]))
        }
        assertEquals("close button", recorder.events.filterIsInstance<NudgeUICallback>().first { it.data?.get("WIDGET_ID") == "b_close" }.data!!["WIDGET_NAME"])
        // the submit's secondary EVENT click is tracked
        waitUntil { server.events.any { it.optString("name") == "form_sent" } }
        // share: the host hears of the share intent, then the chooser opens with the share text
        waitUntil { all<ImageView>().size == 3 }
        // In tree order, the share image comes first, then the deep-link image, then the submit
        // image.
        val images = all<ImageView>()
        images[0].performClick()
        waitUntil { clicks.lastOrNull() == "sh_share CB SHARE_INTENT" }
        // The next started activity is the chooser; the share intent rides inside its
        // EXTRA_INTENT.
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals("Join Ann", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        images[1].performClick()
        assertEquals("app://img/Ann", shadowOf(act).nextStartedActivity.dataString)
        // SUBMIT_FORM keeps the value, filled at the click with what was typed, under its onClickTag and redraws the page with the template pr_<function>
        tagged<EditText>("in_nick").setText("Zed")
        images[2].performClick()
        waitUntil { texts() == listOf("You chose: Zed for Ann") }
    }

    @Test
    fun copyTapPutsTheTextOnTheClipboardAndTellsTheHost() {
        render("root_copy")
        // The page's only image is the copy widget, whose target "CODE-Ann" is filled from extras.
        all<ImageView>().single().performClick()
        waitUntil { clicks.lastOrNull() == "cp COPY_INTENT CODE-Ann" && lastCta()["WIDGET_ID"] == "cp" }
        assertEquals("CODE-Ann", act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun placeholdersAndStateTemplatesComeFromTaskStatusDataAndVars() {
        // The local var nick is "Al"; the unknown X source in the nick text is left as written.
        render("root_all", hashMapOf("nick" to "Al"))
        assertEquals("Hello Ann", tagged<TextView>("t1").text.toString())
        assertEquals("Nick Al{{X.y}}", tagged<TextView>("nick").text.toString())
        val rows = all<TextView>(tagged<ViewGroup>("ls"))
        assertEquals(listOf("Row one" to Color.BLACK, "Row two" to Color.parseColor("#00AA00")), rows.map { it.text.toString() to it.currentTextColor })
        // The scrolling list repeats once per taskData row, filling in each row's id.
        assertEquals(listOf("Task s1", "Task s2"), texts(tagged<ViewGroup>("sc")))
        val users = all<TextView>(tagged<ViewGroup>("gr"))
        assertEquals(listOf("User U1" to Color.BLACK, "User U2" to Color.BLUE), users.map { it.text.toString() to it.currentTextColor })
        // the step reads its state from row 1 (dataSource "D:1"): state 2 takes pr_2's background
        val step = tagged<ViewGroup>("st")
        assertEquals(Color.GREEN, pixel(step, step.width - 2, 2))
    }

    @Test
    fun unknownAndBrokenWidgetsAreSkippedAndTheRestRenders() {
        render("root_skip")
        // Of the root's widgets, only the box and the "still here" text render; the unknown and
        // broken ones leave no child behind.
        waitUntil { texts() == listOf("still here") && page.childCount == 2 }
        assertEquals("nudge_box", page.getChildAt(0).tag)
    }
}
