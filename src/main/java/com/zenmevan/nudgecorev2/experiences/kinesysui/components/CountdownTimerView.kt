package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.ColorParser
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * A custom Android view that implements a countdown timer with customizable appearance and behavior.
 *
 * This view displays a countdown timer until a specified end time, with an optional title.
 * It also handles broadcasting a local intent when the countdown completes.
 *
 * @property hours Remaining hours (for display purposes).
 * @property minutes Remaining minutes (for display purposes).
 * @property seconds Remaining seconds (for display purposes).
 * @property footerLayout LinearLayout at the bottom containing Hour, Minute, and Second labels.
 * @property textViewHour TextView for displaying "Hour" label.
 * @property textViewMinute TextView for displaying "Minute" label.
 * @property textViewSecond TextView for displaying "Second" label.
 * @property timeTextView TextView showing the current time in HH:MM:SS format.
 * @property titleView TextView showing the optional title for the countdown.
 */class CountdownTimerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var hours: Long = 0
    private var minutes: Long = 0
    private var seconds: Long = 0

     val footerLayout: LinearLayout
     var textViewHour: TextView
     var textViewMinute: TextView
     var textViewSecond: TextView
     val timeTextView: TextView
     private var titleView: TextView

    private var endTimeMillis: Long = 0
    private var clickListener: OnClickListener? = null
    private var activeTimer: CountDownTimer? = null
    private var activeTimerColor: String = "dark"
    private var resumeOnAttach = false
    private var backgroundColor: Int = Color.BLACK
    private var backgroundOpacity: Float = 1f// Countdown timer properties
    private var title: String = "Countdown Timer" // Optional title
    companion object {
        /**
         * Shared by every instance. startCountdown sets it to true for "dark", and nothing here
         * sets it back to false. While it is true, the separators keep the time text colour that
         * startCountdown sets for each instance.
         */
        var darkMode=false
        fun createBackgroundDrawable(backgroundColor: String, opacity: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 20f
                setColor(ColorParser.parseColor(backgroundColor))
                // opacity is a transparency percentage, so 0 gives alpha 255 (opaque) and 100
                // gives 0. For example, 30 gives (70 * 255) / 100 = 178 after integer division.
                // Values outside 0..100 are not clamped here.
                alpha = ((100 - opacity) * 255) / 100
            }
        }

        /**
         * Spans every character except spaces and colons with textcolor. The separators keep the
         * TextView's own colour, which is forced to black unless darkMode is set.
         */
        fun setSpannedText(textView: TextView, text: String, textcolor: Int) {
            val spannableStringBuilder = SpannableStringBuilder(text)

            text.forEachIndexed { index, char ->
                if (char != ' ' && char != ':') {
                    spannableStringBuilder.setSpan(AlphaColorSpan(textcolor), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            textView.text = spannableStringBuilder
            if (!darkMode) {
                textView.setTextColor(Color.BLACK)
            }
        }

    }
    init {
        orientation = VERTICAL
        // setBackgroundColor is overridden to only store the value. This call therefore just
        // stores opaque black (alpha 1 * 255) and does not paint the view. The visible background
        // comes from the background drawable set in configure.
        setBackgroundColor(
            Color.argb(
                (backgroundOpacity * 255).toInt(),
                Color.red(backgroundColor),
                Color.green(backgroundColor),
                Color.blue(backgroundColor)
            )
        )
        // Three children with weight 1 each and a width of 0 split the footer into equal thirds.
        footerLayout = LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setPadding(0, 30, 0, 0)
            orientation= HORIZONTAL
            weightSum=3f
        }
        // Hour label
        textViewHour = TextView(context).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f // Equal width
            )
            text = "Hour"
            textSize = 10f
            setTextColor(Color.WHITE)
            gravity= Gravity.START


        }

        // Minute label
        textViewMinute = TextView(context).apply {
            layoutParams = LayoutParams(

                0,
                LayoutParams.WRAP_CONTENT,
                1f // Equal width
            )
            text = "Minute"
            textSize = 10f
            setTextColor(Color.WHITE)
            setPadding(30,0,0,0)  // Space between labels
            gravity= Gravity.START


        }

        // Second label
        textViewSecond = TextView(context).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f // Equal width
            )
            text = "Second"
            setPadding(30,0,0,0)  // Space between labels
            textSize = 10f
            setTextColor(Color.WHITE)
            gravity= Gravity.START


        }
        titleView = TextView(context).apply {
            text = title
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.LEFT

        }

        // Time TextView
        timeTextView = TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        // Add views to the layout

        addView(titleView)
        addView(timeTextView)
        footerLayout.addView(textViewHour)
        footerLayout.addView(textViewMinute)
        footerLayout.addView(textViewSecond)
        addView(footerLayout)
        // Padding scales with the session factors. For example, a widthScale of 1.5 gives 60 px on
        // the left and right.
        val margin = (40 *  NudgeSessionData.widthScale).toInt()
        val margintop = (48.5 *  NudgeSessionData.heightScale).toInt()
        val marginbottom = (20.5 *  NudgeSessionData.heightScale).toInt()

        setPadding(margin, margintop, margin, marginbottom)

        // Forward clicks to the stored listener
        super.setOnClickListener {
            clickListener?.onClick(it)
        }
        isClickable = false
    }

    /**
     * Starts the countdown timer.
     *
     * @param color Color scheme to use ("dark" or other).
     */
    fun startCountdown(color:String) {
        // Any value other than "dark" gives black text but leaves the shared darkMode as it was.
        var textcolor=Color.BLACK
        activeTimer?.cancel()
        activeTimer = null
        activeTimerColor = color
        if(color == "dark"){
            darkMode=true
            textcolor=Color.WHITE
        }
        else{
            textcolor=Color.BLACK
        }
        timeTextView.setTextColor(textcolor)
        DebugLogger.debugLog("Timer", "End Timer $endTimeMillis")

        val currentTimeMillis = System.currentTimeMillis()
        val timeLeftMillis = endTimeMillis - currentTimeMillis

        // A zero or negative remainder skips the timer entirely. This includes an end time of 0,
        // and in that case the zero display and the broadcast happen at once.
        if (timeLeftMillis > 0) {
            // Initialize and start the countdown timer
            val countDownTimer = object : CountDownTimer(timeLeftMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Convert milliseconds to hours, minutes, seconds
                    hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                    minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                    seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60

                    // Update the timer TextView with the current time
                    var str = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    // Puts a space between every character, so "01:02:05" becomes "0 1 : 0 2 : 0
                    // 5". setSpannedText relies on these spaces and colons to skip them.
                    str=str.toCharArray().joinToString(" ")
                    setSpannedText(timeTextView,str,textcolor)

                }

                override fun onFinish() {
                    activeTimer = null
                    // Set all countdown values to zero
                    hours = 0L
                    minutes = 0L
                    seconds = 0L

                    // Update the timerTextView to display "00:00:00"
                    var str= String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    str=str.toCharArray().joinToString(" ")
                    setSpannedText(timeTextView,str,textcolor)

                    // Delivered only to receivers registered for "timerCompleted" through
                    // LocalBroadcastManager in this process.
                    val intent = Intent("timerCompleted")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
            }

            activeTimer = countDownTimer
            countDownTimer.start()
        } else {
            // If the endTimeMillis has already passed, set all countdown values to zero
            hours = 0L
            minutes = 0L
            seconds = 0L

            // Update the timerTextView to display "00:00:00"
            var str= String.format("%02d:%02d:%02d", hours, minutes, seconds)
            str=str.toCharArray().joinToString(" ")
            setSpannedText(timeTextView,str,textcolor)

            val intent = Intent("timerCompleted")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Stores the background color; it is not applied to the view.
     *
     * @param color The background color to store.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    /**
     * Stores the opacity of the background color.
     *
     * @param opacity A value between 0.0 (transparent) and 1.0 (opaque).
     */
    fun setBackgroundOpacity(opacity: Float) {
        backgroundOpacity = opacity
        // Passes the stored colour back unchanged; the opacity is only stored and never combined
        // with it here.
        setBackgroundColor(backgroundColor)
    }

    /**
     * Sets a uniform padding for all sides of the view.
     *
     * @param margin The padding value in pixels.
     */
    fun setMargin(margin: Int) {
        // Despite the name, this sets inner padding, not layout margins.
        setPadding(margin, margin, margin, margin)
    }

    /**
     * Sets the end time for the countdown.
     *
     * @param endTimeMillis The end time in milliseconds since epoch.
     */
    fun setEndTime(endTimeMillis: Long) {
        this.endTimeMillis = endTimeMillis
        // Always starts with "dark", which sets the shared darkMode to true and uses white digits.
        startCountdown("dark")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        activeTimer?.let {
            it.cancel()
            activeTimer = null
            resumeOnAttach = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (resumeOnAttach) {
            resumeOnAttach = false
            startCountdown(activeTimerColor)
        }
    }

    /**
     * Stores the click listener and makes the view clickable when one is set.
     *
     * @param listener The click listener to store.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        this.clickListener = listener
        isClickable = listener != null
    }

    /**
     * Sets the title of the countdown timer.
     *
     * @param title The title text to display.
     */
    fun setTitle(title: String) {
        this.title = title
        titleView.text = title
    }

    /**
     * Configures the view and its child views according to the provided properties.
     *
     * @param props The timer properties model.
     * @param parent The parent view group.
     * @param clickListener Optional click listener to attach to the view.
     * @throws ParseException If the end date cannot be parsed.
     */
    @Throws(ParseException::class)
    fun configure(props: TimerProps, parent: ViewGroup, clickListener: View.OnClickListener?) {

        // Update screen scale factors
        ScaleUtils.updateScaleFactors(context)
        var textsize=0.0
        var timersize=0.0
        var titlesize=0.0
        // Only "medium" and "large" have their own sizes. "fullWidth", "fullHeight" and any other
        // value use the default set.
        when(props.size){
            "medium"->{
                titlesize=46.2
                timersize=71.4
                textsize=29.4
            }
            "large"->{
                titlesize=33.6
                timersize=84.0
                textsize=33.6

            }
            else->{
                titlesize=37.8
                timersize=58.8
                textsize=25.2

            }
        }
        // toInt truncates, so 46.2 becomes 46 and 71.4 becomes 71. This value comes from titlesize
        // and is the one applied to titleView further down.
        val scaledTextSize = ScaleUtils.scaleFontSize(titlesize.toInt(), context)

        val scaledTitle = ScaleUtils.scaleFontSize(textsize.toInt(), context)
        val scaledTimer = ScaleUtils.scaleFontSize(timersize.toInt(), context)



        timeTextView.textSize = scaledTimer.toFloat()


        val width: Int
        var height: Int
        // -1 leaves the gravity unspecified
        var gravity: Int = -1




        // Each branch assigns height and yields width. The gravity set here is replaced by the
        // alignment gravity computed inside the LayoutParams block.
        width = when {
            parent is FrameLayout -> {
                if (props.size == "fullHeight") {
                    gravity=Gravity.CENTER_HORIZONTAL
                    height=ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    height=ViewGroup.LayoutParams.WRAP_CONTENT
                }
                if (props.size == "fullWidth") {
                    gravity=Gravity.CENTER_HORIZONTAL
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }


            parent is LinearLayout -> {
                // In a vertical parent, height always wraps and only "fullWidth" stretches the
                // width.
                if (parent.orientation == VERTICAL) {
                    height=ViewGroup.LayoutParams.WRAP_CONTENT
                    if(props.size == "fullHeight") gravity=Gravity.CENTER_HORIZONTAL
                    if(props.size == "fullWidth") ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else {
                    // In a horizontal parent, width always wraps and only "fullHeight" stretches
                    // the height.
                    if(props.size =="fullHeight") {
                        height=ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    else {

                        height= ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    if(props.size =="fullWidth") gravity=Gravity.CENTER_HORIZONTAL
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            else -> {
                height=ViewGroup.LayoutParams.WRAP_CONTENT
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }



        // FrameLayout parents get FrameLayout.LayoutParams; all other parents get LinearLayout.LayoutParams.
        when (parent) {
            is FrameLayout -> {
                val layoutParams = FrameLayout.LayoutParams(
                    width, height
                ).apply {
                    setMargins(
                        props.margin.left,
                        props.margin.top,
                        props.margin.right,
                        props.margin.bottom
                    )
                    if (props.hasAction) {
                        clickListener?.let { setOnClickListener(it) }
                    }
                    // Alignment logic
                    val horiGravity = when (props.horiAlignment) {
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> 0
                    }

                    val verGravity = when (props.verAlignment) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> 0
                    }

                    // An unknown alignment adds 0, so "left" with "bottom" gives START | BOTTOM,
                    // and two unknown values give no gravity.
                    this.gravity = horiGravity or verGravity
                }

                layoutParams.let { setLayoutParams(it) }

                // Without hasBg, only "light" or "dark" set a background and label colours. Any
                // other value keeps the white labels and whatever background was already there.
                if (props.hasBg) {
                    background = createBackgroundDrawable(props.bgColor, props.bgOpacity)
                } else {
                    when (props.color) {
                        "light" -> {
                            background = createBackgroundDrawable("#ffffff", 0)
                            titleView.setTextColor(Color.BLACK)
                            textViewHour.setTextColor(Color.BLACK)
                            textViewMinute.setTextColor(Color.BLACK)
                            textViewSecond.setTextColor(Color.BLACK)

                        }

                        "dark" -> {
                            background = createBackgroundDrawable("#000000", 0)
                            titleView.setTextColor(Color.WHITE)
                            textViewHour.setTextColor(Color.WHITE)
                            textViewMinute.setTextColor(Color.WHITE)
                            textViewSecond.setTextColor(Color.WHITE)

                        }
                    }
                }
            }
            else -> {
                val layoutParams = LinearLayout.LayoutParams(
                    width, height
                ).apply {
                    setMargins(
                        props.margin.left,
                        props.margin.top,
                        props.margin.right,
                        props.margin.bottom
                    )
                    if (props.hasAction) {
                        clickListener?.let { setOnClickListener(it) }
                    }

                    // Alignment logic
                    val horiGravity = when (props.horiAlignment) {
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> 0
                    }

                    val verGravity = when (props.verAlignment) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> 0
                    }

                    this.gravity = horiGravity or verGravity
                }

                layoutParams.let { setLayoutParams(it) }

                if (props.hasBg) {
                    background = createBackgroundDrawable(props.bgColor, props.bgOpacity)
                } else {
                    when (props.color) {
                        "light" -> {
                            background = createBackgroundDrawable("#ffffff", 0)
                            titleView.setTextColor(Color.BLACK)
                            textViewHour.setTextColor(Color.BLACK)
                            textViewMinute.setTextColor(Color.BLACK)
                            textViewSecond.setTextColor(Color.BLACK)

                        }

                        "dark" -> {
                            background = createBackgroundDrawable("#000000", 0)
                            titleView.setTextColor(Color.WHITE)
                            textViewHour.setTextColor(Color.WHITE)
                            textViewMinute.setTextColor(Color.WHITE)
                            textViewSecond.setTextColor(Color.WHITE)

                        }
                    }
                }
            }
        }

        // The title set through setTitle is overwritten by props.text.
        this.title = props.text
        titleView.textSize = scaledTextSize.toFloat() // Scale text size
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply{
            setMargins(
                0,
                0,
                0,
                ScaleUtils.scaleHeight(32,context,false)
            )
        }
        titleView.text=this.title
        val endDateString = props.endDate
        DebugLogger.debugLog("props.endDate", props.endDate)

        // 'Z' is a literal here, so the zone must be set to UTC explicitly, or the string would be
        // read in device time. Input without exactly three millisecond digits throws
        // ParseException.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // A fallback of 0 lies in the past, so startCountdown shows zeros and broadcasts at once.
        endTimeMillis = dateFormat.parse(endDateString)?.time ?: 0L

        startCountdown(props.color)
    }
}
