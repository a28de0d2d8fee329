package com.zenmevan.nudgecorev2.utility

/** Time-ordered ids (UUIDv7) for trace spans, events and file names. */
object IdGenerator {
    fun generateId(): String = UuidGenerator.generateUuid()

    fun generate(): String = generateId()
}
