package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.support.SdkTestSupport.server
import com.zenmevan.nudgecorev2.support.SdkTestSupport.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** What a host's onResult got, as "ok:<response>" / "fail:<error>". */
class ResultLog : Nudge.NudgeResponse {
    val all = CopyOnWriteArrayList<String>()
    override fun onSuccess(response: String) { all.add("ok:$response") }
    override fun onFailure(error: String) { all.add("fail:$error") }
}

val coreData = File("src/test/resources/campaigns/core.json")

/** Identifies the user as a host does and waits for the uid the server gave and keeps for them. */
fun identify(externalId: String, name: String? = null): String {
    Nudge.getInstance().userIdentifier(externalId, name = name)
    waitUntil { FontRepository.getInstance()?.userDetails()?.let { it.externalId == externalId && it.uid?.let { uid -> server.users[uid] }?.optString("client_ext_id") == externalId } == true }
    return FontRepository.getInstance()!!.userDetails()!!.uid!!
}
