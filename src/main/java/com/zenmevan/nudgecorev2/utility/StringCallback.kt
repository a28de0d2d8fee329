/*
 * Receives one string on success or one string on failure.
 */
package com.zenmevan.nudgecorev2.utility

interface StringCallback {
    fun onSuccess(response: String)
    fun onFailure(error: String)
}
