/*
 * Top-level areas for checkpoints and errors; CheckpointManager stores only each entry's short
 * code string.
 */
package com.zenmevan.nudgecorev2.Sentinel.category

enum class SentinelCategory(val code: String) {
    ApiValidation("AV"),
    Storage("ST"),
    Screenshot("SS"),
    UnhandledError("UER"),
    Callback("CB"),
    PAGEBUILDER("PB")
}
