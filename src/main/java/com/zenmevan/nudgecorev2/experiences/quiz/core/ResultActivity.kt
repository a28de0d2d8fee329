/*
 * Shows the quiz result screen with the name and code of the first reward in the campaign that
 * QuizScreenActivity passes as campaignData. Leaving by back or the home button sends a dismiss
 * event whose campaign_id is the id QuizTriggerHandler stored last, not one taken from this
 * intent. The rewards button opens RewardActivity.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenmevan.nudgecorev2.databinding.ResultBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeQuizCallback
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizCampaign
import org.json.JSONArray

class ResultActivity : AppCompatActivity() {

    override fun onBackPressed() {
        val data = HashMap<String,Any>()
        data["campaign_id"] = QuizTriggerHandler.CampaignIdHolder.getCampaignId()
        val event = NudgeQuizCallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,data)
        NudgeGlobalCallbackManager.dispatchEvent(event)
        finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ResultBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvMyRewards.setOnClickListener { startActivity(Intent(this, RewardActivity::class.java)) }
        binding.tvBackToHome.setOnClickListener { onBackPressed() }
        // The first reward of the campaign QuizScreenActivity passes on, if any.
        val reward = JSONArray(Gson().fromJson(intent.getStringExtra("campaignData"), QuizCampaign::class.java).taskRewards).optJSONObject(0)
        binding.tvRewards.text = reward?.optString("name")
        binding.tvCouponCode.text = reward?.optString("code")
    }
}
