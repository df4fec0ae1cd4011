/*
 * Fills the market screen's lazy list in a fixed order: top items, one row per built-in plugin
 * definition, then installed plugins whose ids match no built-in under a header, then bottom
 * items. Rows are keyed by plugin id, so Compose keeps per-item state when the list changes.
 * Filtering custom plugins by id also keeps their keys from clashing with built-in rows. Each
 * custom plugin card receives callback objects bound to that plugin and to the shared selection
 * and delete-target states.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.shared.data.remote.ScreenPlugin

internal class ScreenMarketScreenLazyColumnContent(
    private val viewModel: ScreenPluginViewModel, private val uiState: State<ScreenMarketUiState>,
    private val deleteTargetIdState: MutableState<String?>,
    private val selectedBuiltinPluginState: MutableState<BuiltinPluginDef?>,
    private val selectedPluginState: MutableState<ScreenPlugin?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        run {
            lazyColumn.item {
                ScreenMarketTopItems(viewModel, uiState.value)
            }
        }
        // A null contentType puts every row in one shared reuse pool.
        lazyColumn.items(count = BUILTIN_PLUGINS.size, key = { BUILTIN_PLUGINS.get(it).id }, contentType = { null }, itemContent = { index ->
            BuiltinPluginItem(BUILTIN_PLUGINS, viewModel, uiState, deleteTargetIdState, selectedBuiltinPluginState)(this, index)
        })
        // Plugins that are not one of the built-in definitions
        val customPlugins = uiState.value.plugins.filter { plugin -> BUILTIN_PLUGINS.none { it.id == plugin.id } }
        // When there are no custom plugins, the header is left out as well.
        if (customPlugins.isNotEmpty()) {
            lazyColumn.item { InstalledPluginsHeader() }
            lazyColumn.items(count = customPlugins.size, key = { customPlugins.get(it).id }, contentType = { null }, itemContent = { index ->
                val plugin = customPlugins.get(index)
                PluginCard(
                    plugin,
                    SelectPluginAction(plugin, selectedPluginState),
                    ActivatePluginAction(viewModel, plugin),
                    RequestPluginDeleteAction(plugin, deleteTargetIdState)
                ,
                    RequestPluginDeleteAction(plugin, deleteTargetIdState)
                )
                Spacer(modifier = Modifier.height(10.dp))
            })
        }
        run {
            lazyColumn.item {
                ScreenMarketBottomItems(viewModel, uiState.value)
            }
        }
    }
}
