/*
 * Provides static entry points that forward initialisation, user identification, event tracking,
 * sign-out and lead submission to the NudgeCore SDK, with the platform string fixed to Flutter.
 * Property maps are normalised by modifyProps before the SDK sees them. Lead results are logged
 * and then passed to the caller's success or failure lambda.
 */
package com.zenmevan.nudgecore_v2

import android.util.Log
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.models.enums.Region
import kotlin.jvm.JvmStatic

object NudgeFlutter {

    @JvmStatic
    fun initialise(apiKey: String, debugMode: Boolean, region: Region) {
        NudgeCore.initialize(null,apiKey, debugMode,null,null, "Flutter", region)
    }

    @JvmStatic
    fun identify(extId: String, name: String?, email: String?, phoneNumber: String?, referralCode: String?, properties: Map<String, Any>?) {
        // The SDK call takes properties before referralCode, which is the reverse of this method's
        // parameter order.
        Nudge.getInstance().userIdentifier(extId, name, email, phoneNumber, properties?.let { modifyProps(it) }, referralCode)
    }

    @JvmStatic
    fun track(event: String, properties: Map<String, Any>?) {
        Nudge.getInstance().track(event, properties?.let { modifyProps(it) });
    }

    @JvmStatic
    fun signOut(){
        Nudge.getInstance().userSignOut()
    }

    @JvmStatic
    fun addLeads(leads: List<Nudge.NudgeReferralLead>, onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        // Each response callback logs its result and then calls the matching lambda.
        Nudge.getInstance().addLeads(leads, object : Nudge.NudgeResponse {
            override fun onSuccess(response: String) {
                Log.d("Lead Api Success", response)
                onSuccess.invoke(response)
            }
            override fun onFailure(error: String) {
                Log.d("Lead Api Failure", error)
                onFailure.invoke(error)
            }
        })
    }

    // Whole numbers become Int; other non-primitive values become strings
    private fun modifyProps(props: Map<String, Any>): HashMap<String, Any> {
        // For example, 3.0 becomes 3 while 2.5 stays 2.5; a value outside Int range such as
        // 5000000000L fails the equality check because toInt wraps, so it stays unchanged, and
        // lists or maps become their string form.
        return hashMapOf<String, Any>().also { newMap ->
            props.forEach { (key, value) ->
                newMap[key] = when (value) {
                    is Number -> if (value.toDouble() == value.toInt().toDouble()) value.toInt() else value
                    is String -> value
                    is Boolean -> value
                    else -> value.toString()
                }
            }
        }
    }
}
