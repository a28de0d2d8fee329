/*
 * Walks through a quiz campaign page by page, with responseCount as the 1-based page that the
 * click handlers, logState and showResponse all share. The intent's state extra picks the mode. A
 * value of 0 is answer mode: it shows four option views filled from the current task template. Any
 * other value is response mode: it shows two labelled options and reads userResponse as
 * QuizResponse JSON. campaignData is parsed once in onCreate, and the same QuizCampaign goes to
 * both button handlers. The raw text is kept so that answer mode can pass it unchanged to
 * ResultActivity, and the next button switches to the campaign's rewardButton text on the last
 * page.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.databinding.QuizScreenBinding
import com.zenmevan.nudgecorev2.experiences.quiz.components.OptionTextView
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizCampaign
import com.zenmevan.nudgecorev2.experiences.quiz.models.QuizResponse
import com.zenmevan.nudgecorev2.utility.DebugLogger

class QuizScreenActivity : AppCompatActivity() {

    /**
     * The four option views are created in onCreate and must exist before logState runs, because
     * it writes into all four.
     */
    lateinit var nudgeOptionOne: OptionTextView
    lateinit var nudgeOptionTwo: OptionTextView
    lateinit var nudgeOptionThree: OptionTextView
    lateinit var nudgeOptionFour: OptionTextView
    /**
     * Labels that are placed above the two options in response mode only.
     */
    lateinit var respondedScreenTv1: TextView
    lateinit var respondedScreenTv2: TextView
    var imageArray = ArrayList<Uri?>()
    /**
     * 1-based page index that starts on the first task template; in answer mode it runs from 1 up
     * to taskTemplates.size, while in response mode the previous button can take it below 1, which
     * showResponse handles with the back label.
     */
    var responseCount = 1
    lateinit var binding: QuizScreenBinding
    /**
     * Raw campaign JSON kept exactly as received, so ResultActivity gets the same text this screen
     * parsed.
     */
    var campaignData: String = ""

    companion object {
        /**
         * In answer mode it opens the result screen from the last page, otherwise steps one page
         * forward and relabels the next button on reaching the last page. In response mode it
         * steps one page forward and refreshes the buttons. userResponses must hold QuizResponse
         * JSON.
         */
        private fun onPrimaryClick(
            respondedScreenData: Int,
            nudgeQuizCampaign: QuizCampaign,
            quizScreenActivity: QuizScreenActivity,
            userResponses: String?,
            view: View
        ) {
            if (respondedScreenData == 0) {
                // Already on the last page: for example, with 3 templates a click at responseCount
                // 3 opens the results and leaves the count at 3.
                if (quizScreenActivity.responseCount == nudgeQuizCampaign.taskTemplates!!.size) {
                    quizScreenActivity.startActivity(Intent(quizScreenActivity, ResultActivity::class.java).putExtra("campaignData", quizScreenActivity.campaignData))
                    return
                }
                // Advance first, then refill the page for the new index.
                quizScreenActivity.responseCount++
                quizScreenActivity.logState(quizScreenActivity.responseCount, nudgeQuizCampaign)
                // On reaching the final page, for example going from 2 to 3 of 3, the button shows
                // the reward text in upper case.
                if (quizScreenActivity.responseCount == nudgeQuizCampaign.taskTemplates.size) {
                    quizScreenActivity.binding.btnNext?.text = nudgeQuizCampaign.rewardButton?.uppercase()
                }
            } else {
                quizScreenActivity.responseCount++
                val jsonObject = Gson().fromJson(userResponses, QuizResponse::class.java)
                quizScreenActivity.showResponse(jsonObject.userResponse, nudgeQuizCampaign)
            }
        }

        /**
         * Previous-button handler: it is ignored in answer mode, and in response mode it steps one
         * page back and refreshes the buttons.
         */
        private fun onSecondaryClick(
            respondedScreenData: Int,
            quizScreenActivity: QuizScreenActivity,
            userResponses: String?,
            nudgeQuizCampaign: QuizCampaign,
            view: View
        ) {
            if (respondedScreenData == 0) {
                return
            }
            // The count can reach 0, for which showResponse sets the next button to the back name.
            quizScreenActivity.responseCount--
            val jsonObject = Gson().fromJson(userResponses, QuizResponse::class.java)
            quizScreenActivity.showResponse(jsonObject.userResponse, nudgeQuizCampaign)
        }
    }

    /** Logs the page and fills it: progress circles, then the question and options of task template [state]. */
    fun logState(state: Int, campaign: QuizCampaign) {
        DebugLogger.debugLog("", state.toString())
        DebugLogger.debugLog("", campaign.taskTemplates?.size.toString())
        // Both the circle total and the progress come from the template count and the 1-based
        // state.
        binding.circularProgress.setTotalCircles(campaign.taskTemplates!!.size)
        binding.circularProgress.setProgress(state)
        // state is 1-based, so page 1 reads taskTemplates[0]; a template that is not a Map makes
        // this cast throw.
        val template = campaign.taskTemplates[state - 1] as Map<*, *>
        binding.tvQuizQuestion.text = template["question"]?.toString()
        // Options that are missing or not a list count as none.
        val options = template["options"] as? List<*> ?: emptyList<Any>()
        // Options fill the views in order, and views past the option count get an empty string;
        // for example, two options leave the third and fourth views blank.
        listOf(nudgeOptionOne, nudgeOptionTwo, nudgeOptionThree, nudgeOptionFour).forEachIndexed { i, option ->
            option.optionValue = options.getOrNull(i)?.toString() ?: ""
            option.text = option.optionValue
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = QuizScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 0, which is also the default when the extra is missing, selects answer mode; any other
        // value selects response mode.
        val respondedScreenData = intent.getIntExtra("state", 0)
        val userResponses =
            intent.getStringExtra("userResponse")
        campaignData = intent.getStringExtra("campaignData").toString()
        nudgeOptionOne = OptionTextView(this)
        nudgeOptionTwo = OptionTextView(this)
        nudgeOptionThree = OptionTextView(this)
        nudgeOptionFour = OptionTextView(this)
        // One LayoutParams object, with vertical margins and centred gravity, is shared by both
        // response labels.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )


        layoutParams.setMargins(0, 20, 0, 20)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        respondedScreenTv1 = TextView(this)
        respondedScreenTv1.text = " Your Response"
        respondedScreenTv1.textSize = 16f
        respondedScreenTv1.setTextColor(Color.parseColor("#495E10"))


        respondedScreenTv2 = TextView(this)
        respondedScreenTv2.textSize = 16f
        respondedScreenTv2.text = " Correct Answer"
        respondedScreenTv2.setTextColor(Color.parseColor("#495E10"))


        respondedScreenTv1.layoutParams = layoutParams
        respondedScreenTv2.layoutParams = layoutParams

        // Parsed once; both click handlers capture this same object.
        val nudgeQuizCampaign = Gson().fromJson(campaignData, QuizCampaign::class.java)

        binding.btnNext.setOnClickListener {
            onPrimaryClick(
                respondedScreenData,
                nudgeQuizCampaign,
                this@QuizScreenActivity,
                userResponses,
                it
            )
        }
        binding.btnPrev.setOnClickListener {
            onSecondaryClick(
                respondedScreenData,
                this@QuizScreenActivity,
                userResponses,
                nudgeQuizCampaign,
                it
            )
        }



        // Answer mode adds only the four option views, then fills the first page.
        if (respondedScreenData == 0) {
            binding.llOptionView.addView(nudgeOptionOne)
            binding.llOptionView.addView(nudgeOptionTwo)
            binding.llOptionView.addView(nudgeOptionThree)
            binding.llOptionView.addView(nudgeOptionFour)

            logState(responseCount, nudgeQuizCampaign)

            // A campaign with one template is already on its last page, so the button shows the
            // reward text from the start.
            if (responseCount == nudgeQuizCampaign.taskTemplates!!.size) {
                binding.btnNext?.text = nudgeQuizCampaign.rewardButton?.uppercase()

            }
        } else {

            // Response mode puts each label above its option, and only two of the four option
            // views are added.
            binding.llOptionView.addView(respondedScreenTv1)
            binding.llOptionView.addView(nudgeOptionOne)
            binding.llOptionView.addView(respondedScreenTv2)
            binding.llOptionView.addView(nudgeOptionTwo)

            val response = Gson().fromJson(userResponses, QuizResponse::class.java)

            showResponse(response.userResponse, nudgeQuizCampaign)
        }
    }

    // Updates the navigation buttons for the current response page
    fun showResponse(response: String, campaign: QuizCampaign) {
        // The response argument is not read; only responseCount and the campaign decide the label.
        // Below 1 it shows back's name, and on the last page (for example 3 of 3) it shows the
        // reward text; otherwise the label is left as it was.
        if (responseCount < 1) {
            binding.btnNext?.text = campaign.back?.name
        } else {
            if (responseCount == campaign.taskTemplates!!.size) {
                binding.btnNext?.text = campaign.rewardButton?.uppercase()
            }
        }
    }

}
