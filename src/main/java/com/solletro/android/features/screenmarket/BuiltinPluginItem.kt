/*
 * Renders one row of a lazy list of built-in plugins, followed by 10 dp of spacing. The index
 * picks a definition, the view model supplies its installed and active flags, and the shared UI
 * state marks it as installing. Card callbacks either call the view model or write the shared
 * delete-target and selected-definition states.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BuiltinPluginItem(
    private val items: List<BuiltinPluginDef>,
    private val viewModel: ScreenPluginViewModel,
    private val uiStateState: State<ScreenMarketUiState>,
    private val deleteTargetIdState: MutableState<String?>,
    private val selectedBuiltinPluginState: MutableState<BuiltinPluginDef?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val def = items[index]
        val installed = viewModel.isBuiltinInstalled(def.id)
        val active = viewModel.isBuiltinActive(def.id)
        val uiState by uiStateState
        // Installing holds only while the UI state's installingBuiltinId equals this id; the
        // delete and select lambdas are remembered per definition.
        BuiltinPluginCard(
            def = def,
            installed = installed,
            active = active,
            installing = uiState.installingBuiltinId == def.id,
            onInstall = { viewModel.installAndActivateBuiltin(def) },
            onToggle = { viewModel.toggleBuiltin(def.id) },
            onRequestDelete = remember(def) { { deleteTargetIdState.value = def.id } },
            onSelect = remember(def) { { selectedBuiltinPluginState.value = def } },
        )
        Spacer(Modifier.height(10.dp))
    }
}
