package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.zenmevan.nudgecorev2.databinding.RewardBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeQuizCallback

class RewardActivity : AppCompatActivity() {

    /**
     * Sends a dismiss event carrying the id of the last triggered quiz, as held by
     * QuizTriggerHandler, then closes this screen.
     */
    override fun onBackPressed() {
        val data = HashMap<String,Any>()
        data["campaign_id"] = QuizTriggerHandler.CampaignIdHolder.getCampaignId()
        val event = NudgeQuizCallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,data)
        NudgeGlobalCallbackManager.dispatchEvent(event)
        finish()
        super.onBackPressed()
    }

    /**
     * Holds no value until onCreate sets it to 0.
     */
    var rewardValue = MutableLiveData<Int>()
    var imageArray = ArrayList<Uri?>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = RewardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backtoHome.setOnClickListener { onBackPressed() }
        binding.backtoHomeIcon.setOnClickListener { onBackPressed() }
        rewardValue.value = 0
    }
}
