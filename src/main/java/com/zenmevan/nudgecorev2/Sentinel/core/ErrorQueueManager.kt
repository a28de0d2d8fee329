/*
 * addError takes a message plus a category, subcategory and throwable, any of which may be null.
 */
package com.zenmevan.nudgecorev2.Sentinel.core

import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory

class ErrorQueueManager {
    fun addError(msg: String, cat: SentinelCategory?, subCat: SentinelSubCategory?, error: Throwable?){

    }
}
