/*
 * Satisfies JsonStringHandler with handlers that ignore both success responses and failure
 * messages.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.JsonStringHandler

class EmptyResponseCallback : JsonStringHandler {

        override fun onSuccess(response: String?) {
        }

        override fun onFailure(error: String) {
        }
    }
