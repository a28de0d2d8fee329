package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonStringCallback
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Callback class to handle API success or failure by resuming the provided continuation.
class ContinuationResultCallback(private val continuation: CancellableContinuation<String>) :
    JsonStringCallback {

    /**
     * Called when the API request fails.
     * Resumes the continuation with a failure result and exception.
     */
    override fun onFailure(error: String) {
        // The suspended caller resumes by throwing an Exception that carries the error text. Each
        // continuation may be resumed only once.
        continuation.resumeWithException(Exception(error))
    }

    /**
     * Called when the API request is successful.
     * Resumes the continuation with a success result containing the response.
     */
    override fun onSuccess(response: String) {
        // A response that is not a JSON object resumes the caller with the parse exception.
        val s = try {
            JSONObject(response).toString()
        } catch (e: Exception) {
            return continuation.resumeWithException(e)
        }
        continuation.resume(s)
    }
}
