package com.zenmevan.nudgecorev2.Sentinel.model

/** A log message builder starting with this text. */
fun String.tag(): StringBuilder = TextBuilders.startBuilder(this)
