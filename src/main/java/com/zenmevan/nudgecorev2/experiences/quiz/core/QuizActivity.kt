/*
 * Opens the quiz's landing screen from the extras QuizTriggerHandler puts in the intent.
 * completeJSON is both the source of the campaign id and the QuizCampaign that Gson builds, and
 * the rewards text is stored on that campaign. An open event carrying the campaign id goes out as
 * the screen is created. A dismiss event with the same id goes out when the screen is left by back
 * or the close button. The campaign, rewards included, travels on as JSON to QuizScreenActivity,
 * which passes it in turn to ResultActivity.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.databinding.QuizBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeQuizCallback
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizCampaign
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONArray
import org.json.JSONObject

class QuizActivity : AppCompatActivity() {

    /**
     * Set in onCreate from completeJSON, so the dismiss event sent in onBackPressed carries the
     * same campaign_id as the open event.
     */
    var id: String = ""
    override fun onBackPressed() {
        val data = HashMap<String,Any>()
        data["campaign_id"] = id
        val event = NudgeQuizCallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,data)
        NudgeGlobalCallbackManager.dispatchEvent(event)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = QuizBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val taskDetails = intent.getStringExtra("taskDetails")

        DebugLogger.debugLog("taskDetails", taskDetails.toString())

        val rewards = intent.getStringExtra("rewards")
        val completeJSON = intent.getStringExtra("completeJSON")

        // JSONObject throws when completeJSON is not a JSON object, so this extra must hold one;
        // the id read from it is turned into text with toString.
        id = getString("id", JSONObject(completeJSON)).toString()
        val gson = Gson()
        val detailsJson = runCatching { JSONObject(taskDetails) }.getOrNull()

        val data = HashMap<String,Any>()
        data["campaign_id"] = id
        val event = NudgeQuizCallback(NCM.NUDGE_EXPERIENCE_OPEN.name,data)
        NudgeGlobalCallbackManager.dispatchEvent(event)


        if (rewards != null) {
            DebugLogger.debugLog("rewardsDetails", rewards)
        }
        // rewards is parsed as a JSON array when it holds one; otherwise this is null.
        val rewardsArray = runCatching { JSONArray(rewards) }.getOrNull()
        val quizCampaign = gson.fromJson(completeJSON, QuizCampaign::class.java)
        // The rewards text replaces whatever Gson set on taskRewards, so ResultActivity reads the
        // rewards from the campaign rather than from a separate extra.
        quizCampaign.taskRewards = rewards
        binding.tvGotoQuizPage.setOnClickListener {
            startActivity(Intent(this, QuizScreenActivity::class.java).putExtra("campaignData", gson.toJson(quizCampaign)))
        }
        binding.tvMyRewards.setOnClickListener { startActivity(Intent(this, RewardActivity::class.java)) }
        // Close goes through onBackPressed, so it sends the same dismiss event as the back key.
        binding.btnClose.setOnClickListener { onBackPressed() }
    }
}
