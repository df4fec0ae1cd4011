package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.shared.data.remote.ScreenPlugin

/**
 * Builds the market list in a fixed order: a leading item, one row per built-in plugin, then the
 * custom plugins under their own header, then a trailing item.
 */
internal class ScreenMarketScreenLazyColumnContent(
    private val viewModel: ScreenPluginViewModel, private val uiState: State<ScreenMarketUiState>,
    private val deleteTargetIdState: MutableState<String?>,
    private val selectedBuiltinPluginState: MutableState<BuiltinPluginDef?>,
    private val selectedPluginState: MutableState<ScreenPlugin?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        run {
            lazyColumn.item {
                lambda15()
            }
        }
        // Rows are keyed by plugin id. Compose rejects duplicate keys, so ids in BUILTIN_PLUGINS
        // must be unique.
        lazyColumn.items(count = BUILTIN_PLUGINS.size, key = { BUILTIN_PLUGINS.get(it).id }, contentType = { null }, itemContent = { index ->
            ScreenMarketScreen18Item4(index, BUILTIN_PLUGINS, viewModel, uiState, deleteTargetIdState, selectedBuiltinPluginState)
        })
        // Plugins that are not one of the built-in definitions
        val customPlugins = uiState.value.plugins.filter { plugin -> BUILTIN_PLUGINS.none { it.id == plugin.id } }
        // The custom header appears only when at least one custom plugin remains.
        if (customPlugins.isNotEmpty()) {
            lazyColumn.item { lambda16() }
            lazyColumn.items(count = customPlugins.size, key = { customPlugins.get(it).id }, contentType = { null }, itemContent = { index ->
                val plugin = customPlugins.get(index)
                PluginCard(
                    plugin,
                    ScreenMarketScreen18Plugin1(plugin, selectedPluginState),
                    ScreenMarketScreen18Plugin2(viewModel, plugin),
                    ScreenMarketScreen18Plugin3(plugin, deleteTargetIdState)
                ,
                    ScreenMarketScreen18Plugin4(plugin, deleteTargetIdState)
                )
                Spacer(modifier = Modifier.height(10.dp))
            })
        }
        run {
            lazyColumn.item {
                lambda17()
            }
        }
    }
}
