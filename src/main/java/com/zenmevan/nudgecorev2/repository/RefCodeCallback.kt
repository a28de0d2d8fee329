/*
 * Stores the ref_code from the response on the saved user details and persists them; failures are
 * ignored.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import com.zenmevan.nudgecorev2.utility.getString
import org.json.JSONObject

class RefCodeCallback(private val repository: FontRepository) : JsonStringCallback {

    override fun onSuccess(response: String) {
        val json = JSONObject(response)
        val refCode = getString("ref_code", json)
        // Without stored user details nothing is saved.
        repository.loadUserDetails()?.run {
            this.refCode = refCode
            repository.saveUserDetails(this)
        }
    }

    override fun onFailure(error: String) {
    }
}
