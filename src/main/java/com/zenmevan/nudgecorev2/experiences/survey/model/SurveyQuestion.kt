package com.zenmevan.nudgecorev2.experiences.survey.model

/**
 * Gson model of a survey widget's props. uiType holds the SURVEY_WIDGETS value that picks the
 * question view; maxValue is the highest rating. Every field has a default, so Gson uses the
 * no-argument constructor and absent keys keep these defaults.
 */
class SurveyQuestion(
    val uiType: Int? = null,
    val question: Text = Text(),
    val description: Text = Text(),
    val image: Image? = null,
    val optionProps: OptionProps? = null,
    val options: List<String> = emptyList(),
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val hasCta: Boolean? = null,
    val maxValue: Int? = null,
    val asset: String = "",
    val roundness: Int? = null,
    val bgObjectFit: String? = null
)

class Text(
    val text: String? = null,
    val fontSize: Int? = null,
    val fontColor: String? = null,
    val ff: String? = null,
    val fv: String? = null,
    val alignment: String? = null,
    val padding: Spacing? = null,
    val margin: Spacing? = null
)

class Image(
    val asset: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val roundness: Int? = null,
    val padding: Spacing? = null,
    val margin: Spacing? = null,
    val border: Spacing? = null,
    val hasBorder: Boolean? = null,
    val borderColor: String? = null,
    val borderOpacity: Int? = null,
    val horiAlignment: String? = null,
    val verAlignment: String? = null
)

class OptionProps(
    val roundness: Int? = null,
    val color: String? = null,
    val selColor: String? = null,
    val fontColor: String? = null,
    val selFontColor: String? = null,
    val fontSize: Int? = null,
    val lineHeight: Int? = null,
    val borderColor: String? = null,
    val borderOpacity: Int? = null,
    val border: Spacing? = null,
    val ff: String? = null,
    val fv: String? = null
)

class Spacing(val left: Int? = null, val top: Int? = null, val right: Int? = null, val bottom: Int? = null)
