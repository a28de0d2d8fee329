package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import com.zenmevan.nudgecorev2.utility.ApiRequests
import com.zenmevan.nudgecorev2.utility.DebugLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Local copies of asset images. A lookup gives the cached File, or the url itself on a miss,
 * while the file is downloaded in the background for later lookups.
 */
class LocalImageStore(private val context: Context) {

    fun getCachedImage(url: String): Any? {
        val dao = AppDatabase.getInstance(context).nudgeDao()
        dao.getPath(url)?.let { File(it) }?.takeIf { it.exists() }?.let { return it }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dir = File(context.cacheDir, "nudge_images").apply { mkdirs() }
                val file = File(dir, url.hashCode().toUInt().toString() + "_" + url.substringAfterLast('/').substringBefore('?'))
                ApiRequests.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@launch
                    file.outputStream().use { body.byteStream().copyTo(it) }
                }
                dao.insert(url, file.absolutePath)
            } catch (e: Exception) {
                DebugLogger.errorLog("LocalImageStore", "Caching $url failed: ${e.message}", e)
            }
        }
        return url
    }

    // The same lookup under the names the experiences call it by.
    fun load(url: String) = getCachedImage(url)
    fun getImage(url: String) = getCachedImage(url)
    fun findLocalImage(url: String) = getCachedImage(url)
    fun fetch(url: String) = getCachedImage(url)
    fun getLocalPath(url: String) = getCachedImage(url)
}
