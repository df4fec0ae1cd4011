/*
 * Maps a plugin to its id wherever a plugin-to-key function is expected.
 */
package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

/**
 * 行级 key：插件 id。
 */
internal object PluginIdSelector : (ScreenPlugin) -> Any {
    override fun invoke(it: ScreenPlugin): Any = it.id
}
