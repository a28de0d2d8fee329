package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.models.NudgeSessionData

/** Turns an asset path from the config into a full URL; absolute URLs are kept as they are. */
object AssetUrlBuilder {
    fun build(asset: String): String =
        if (asset.startsWith("http://") || asset.startsWith("https://")) asset else NudgeSessionData.baseAssetUrl + asset

    fun resolve(asset: String) = build(asset)
    fun buildAssetUrl(asset: String) = build(asset)
    fun buildUrl(asset: String) = build(asset)
}
