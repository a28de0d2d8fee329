/*
 * Signs the user out by clearing repository state, the session maps, the local block store and the
 * nudge DAO's rows. It then reports the result on the main thread through the optional callback.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.localDB.AppDatabase
import com.zenmevan.nudgecorev2.localDB.LocalBlockStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun userSignOut( onResult: Nudge.NudgeResponse?){

        try {
            // Each call is skipped when getInstance returns null, so sign-out can still report
            // success without a repository.
            FontRepository.getInstance()?.setUserDetails(null)
            FontRepository.getInstance()?.clearSessionState()
            FontRepository.getInstance()?.clearCachedState()
            FontRepository.getInstance()?.clearStoredState()
            FontRepository.getInstance()?.setCachedCount(null)

            NudgeSessionData.uiTrigger = HashMap()
            NudgeSessionData.appComponents = HashMap()
            NudgeSessionData.applicationContext?.let { LocalBlockStore(it).clear() }
            // The database is opened from context, while the block store uses applicationContext,
            // so a null context leaves the table untouched.
            val db = NudgeSessionData.context?.let {
                AppDatabase.getInstance(
                    it)
            }
            db?.nudgeDao()?.deleteAll()
            // This separate IO coroutine is not awaited, so the log of the stored details may run
            // after the callback.
            CoroutineScope(Dispatchers.IO).launch {
                NudgeSessionData.applicationContext?.let { DebugLogger.debugLog("Nudge User Details", LocalBlockStore(it).getUserDetails().toString()) }
            }

            // Any exception in the steps above skips straight to onFailure instead.
            withContext(Dispatchers.Main) {
                DebugLogger.infoLog(NudgeLoggerEnum.USER_SIGNOUT.toString(), "Successful")
                onResult?.onSuccess("User Sign-out Successful")
            }
        }catch (e: Exception) {
            DebugLogger.errorLog("" , NudgeLoggerEnum.USER_SIGNOUT.toString() + ": Failed", e)
            withContext(Dispatchers.Main) {

                onResult?.onFailure("User Sign-out Failed")

            }
        }
    }
