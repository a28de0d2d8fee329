package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.zenmevan.nudgecorev2.databinding.RewardBinding

class RewardActivity : AppCompatActivity() {

    /**
     * Closes this screen only: the quiz screen that opened it is shown again and sends the quiz's
     * dismiss event when it is left.
     */
    override fun onBackPressed() {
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
