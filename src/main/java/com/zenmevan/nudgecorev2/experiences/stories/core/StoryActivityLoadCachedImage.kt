/*
 * Shows a story image in StoryActivity's image view. It prefers the locally stored copy of the
 * asset and loads the remote URL only if that first load fails.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.localDB.LocalImageStore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.DebugLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Loads the cached copy of the asset, falling back to the remote URL
internal suspend fun StoryActivity.loadCachedImage(assetUrl: Ref.ObjectRef<String>){
    // Without a context, the local path is null.
    val localPath= NudgeSessionData.context?.let { LocalImageStore(it).getLocalPath(assetUrl.element) }
    DebugLogger.debugLog("LocalPath",localPath.toString())
    // Glide targets must be set on the main thread, so the load runs in a Main-dispatched
    // coroutine. The suspend function returns without waiting for it.
    CoroutineScope(Dispatchers.Main).launch {


        Glide.with(this@loadCachedImage)
            .load(localPath)
            .error(Glide.with(this@loadCachedImage).load(assetUrl.element))
            .into(binding.storyImagview)
    }
}
