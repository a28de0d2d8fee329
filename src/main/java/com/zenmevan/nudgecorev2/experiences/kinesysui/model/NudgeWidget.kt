package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/** Widget kinds by their integer "type" in the widget JSON. */
enum class NudgeWidget(val value: Int) {
    Text(1), TextInput(2), Swipe(3), Countdown(4), Button(5), Image(6), ShareButton(7), CopyButton(8),
    RiveWidget(9), Container(10), EmptyState(11), CarouselSlide(12), StepItem(13), ListItem(14), Step(15),
    List(16), StepContainer(17), GridContainer(18), GridItem(19), ScrollContainer(20), ProgressBar(21),
    ScratchCard(22), Select(23), Carousel(24), CustomHTML(25)
}
