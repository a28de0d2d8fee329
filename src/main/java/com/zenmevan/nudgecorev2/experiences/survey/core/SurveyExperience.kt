/*
 * Hosts one survey question as a fragment and reports its outcome to the campaign's actions. A
 * Factory hands it the whole campaign JSON, the current root's JSON and a unique key, and the
 * instance-state bundle saves and restores them so they outlive recreation. onCreateView inflates
 * the layout and exposes surveyRoot as container for the question view. The close button and
 * onSelectionChanged both update the shared NudgeSessionData counters, then call postAction, which
 * builds one record from rootJson and sends it under the campaign id with a reply callback.
 * fitBitmap and roundBitmap are standalone bitmap helpers.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zenmevan.nudgecorev2.databinding.SurveyBinding
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.experiences.survey.widgets.OnSelectionChangedListener
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.JsonStringHandler
import com.zenmevan.nudgecorev2.utility.getInt
import com.zenmevan.nudgecorev2.utility.getJsonArray
import com.zenmevan.nudgecorev2.utility.getJsonObjectAt
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one survey question. The question view goes into container (surveyRoot); answers and the
 * close button are posted as actions of the campaign, and the reply decides what comes next.
 */
class SurveyExperience : Fragment(), OnSelectionChangedListener {
    /**
     * Set in onCreateView; being lateinit, any read before that throws.
     */
    lateinit var binding: SurveyBinding
    var container: FrameLayout? = null
    /**
     * Must hold JSON with an "id" before any action is posted, because postAction parses it for
     * the campaign id and throws otherwise.
     */
    var completeJson: String = ""
    /**
     * JSON of the root being shown; its "id" keys survey_responses and the root_id of every posted
     * record.
     */
    var rootJson: String = ""
    /**
     * Sent with each postEvent call. Being private, only the Factory and the restored bundle set
     * it.
     */
    private var uniqueKey: String = ""

    enum class ObjectFit { COVER, CONTAIN }

    /**
     * Fields are set after construction rather than through arguments, so a recreated fragment
     * depends on onCreate reading them back from the bundle.
     */
    class Factory {
        fun create(completeJson: String, rootJson: String, uniqueKey: String): SurveyExperience {
            return SurveyExperience().also {
                it.completeJson = completeJson
                it.rootJson = rootJson
                it.uniqueKey = uniqueKey
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on recreation. Saved values win, and the current values stay as defaults for any
        // key the bundle lacks.
        savedInstanceState?.let {
            completeJson = it.getString("completeJson", completeJson)
            rootJson = it.getString("rootJson", rootJson)
            uniqueKey = it.getString("uniqueKey", uniqueKey)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("completeJson", completeJson)
        outState.putString("rootJson", rootJson)
        outState.putString("uniqueKey", uniqueKey)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SurveyBinding.inflate(inflater)
        // Lets the caller add the question view into surveyRoot; the onCreateView parameter of the
        // same name is not used for this.
        this.container = binding.surveyRoot
        // Closing skips the current question; the reply may still lead to another root.
        binding.close.setOnClickListener {
            NudgeSessionData.skippedQuestions++
            postAction(JSONArray(), ACTIONS.DISMISSED.value, DismissResponseCallback(this))
        }
        return binding.root
    }

    override fun onSelectionChanged(answers: JSONArray) {
        // Each call counts as one answer. The answers are copied into survey_responses under the
        // root id, so a later answer for the same root replaces the earlier one, and nothing is
        // stored while survey_responses is null.
        NudgeSessionData.answeredQuestions++
        NudgeSessionData.survey_responses?.put(JSONObject(rootJson).getString("id"), List(answers.length()) { answers.get(it) })
        // A null action makes this an answer record; SurveyResponseCallback handles the reply.
        postAction(answers, null, SurveyResponseCallback(this))
    }

    /**
     * Posts one record for this root: the widget shown is the first of the variant at
     * variant_index. Answer records carry no action.
     */
    private fun postAction(answers: JSONArray, action: String?, handler: JsonStringHandler) {
        // The JSON is parsed on each call, so the fragment keeps only text; a root without "id"
        // throws here.
        val root = JSONObject(rootJson)
        // Example: variants [{widgets:[{id:"w1"}]},{widgets:[{id:"w2"}]}] with variant_index 1
        // give widget_id "w2". A missing index falls back to 0, and any missing step gives "".
        val record = JSONObject()
            .put("root_id", root.getString("id"))
            .put("variant_id", getInt("variant_id", root))
            .put("widget_id", getJsonArray("variants", root)?.getJsonObjectAt(getInt("variant_index", root) ?: 0)
                ?.let { getJsonArray("widgets", it) }?.getJsonObjectAt(0)?.let { getString("id", it) } ?: "")
            .put("answers", answers)
        // Only the dismiss path passes an action, DISMISSED.
        action?.let { record.put("action", it) }
        // With no FontRepository instance the record is not sent and the handler is never called.
        FontRepository.getInstance()?.postEvent(JSONObject(completeJson).getString("id"), JSONArray().put(record), handler, uniqueKey)
    }

    companion object {
        val factory = Factory()

        /**
         * Scales the bitmap into a width x height canvas, centred: COVER fills it and crops,
         * CONTAIN shows all of it and leaves the rest transparent.
         */
        fun fitBitmap(bitmap: Bitmap, width: Int, height: Int, fit: ObjectFit, question: SurveyQuestion): Bitmap {
            // Example: a 200x100 bitmap into 100x100 gives sx 0.5 and sy 1.0. COVER takes 1.0,
            // drawing 200x100 at left -50, so 50 px is cropped on each side. CONTAIN takes 0.5,
            // drawing 100x50 at top 25.
            val sx = width.toFloat() / bitmap.width
            val sy = height.toFloat() / bitmap.height
            val scale = if (fit == ObjectFit.COVER) max(sx, sy) else min(sx, sy)
            val w = bitmap.width * scale
            val h = bitmap.height * scale
            // A new ARGB_8888 bitmap starts fully transparent, which is what keeps CONTAIN's
            // margins clear.
            val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val left = (width - w) / 2
            val top = (height - h) / 2
            Canvas(out).drawBitmap(bitmap, null, RectF(left, top, left + w, top + h), Paint(Paint.FILTER_BITMAP_FLAG))
            return out
        }

        /**
         * Fills a rounded rectangle the bitmap's size with a shader of the bitmap itself, so only
         * the pixels cut off at the corners become transparent. radius is in pixels and is used
         * for both axes.
         */
        fun roundBitmap(bitmap: Bitmap, radius: Float): Bitmap {
            val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            Canvas(out).drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius, radius, paint)
            return out
        }
    }
}
