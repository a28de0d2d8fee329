/*
 * Identifies the user to the Nudge SDK from a Flutter method call. It reads name, email, phone
 * number and referral code from the call's arguments, each possibly null.
 */
package com.zenmevan.nudgecore_v2

import com.zenmevan.nudgecorev2.core.Nudge
import io.flutter.plugin.common.MethodCall

internal class UserIdentifierBlock(
    private val call: MethodCall,
    private val extId: String,
    private val plugin: NudgecoreV2Plugin
) {
    suspend fun execute() {
        val instance = Nudge.getInstance()
        val name = call.argument<String>("name")
        val email = call.argument<String>("email")
        val phoneNumber = call.argument<String>("phoneNumber")
        val referralCode = call.argument<String>("referralCode")
        // Properties run through the plugin's modifyProps only when present; otherwise null is
        // passed.
        val properties = call.argument<Map<String, Any>>("properties")?.let { plugin.modifyProps(it) }
        instance.userIdentifier(extId, name, email, phoneNumber, properties, referralCode)
    }
}
