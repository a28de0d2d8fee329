/*
 * Gives JsonStringHandler a second name; both types are interchangeable.
 */
package com.zenmevan.nudgecorev2.utility

typealias ResponseCallback = JsonStringHandler
