/*
 * Builds the remote control screen's list as a receiver function on LazyListScope, emitting items
 * in a fixed order so each title sits directly above the block it labels. The same view model,
 * runtime state and coroutine scope are handed on to every content block.
 */
package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/** Fills the remote control screen's LazyColumn: three sections, each with a header item and a content item. */
internal class LazyColumnContent(
    private val viewModel: DeviceViewModel,
    private val runtimeState: MutableState<RemoteRuntimeState>,
    private val scope: CoroutineScope,
    private val screenModes: List<ScreenMode>,
    private val pluginTapSteps: SnapshotStateMap<String, Int>,
) : Function1<LazyListScope,Unit> {
	override fun invoke(lazyListScope: LazyListScope) {
		lazyListScope.run {
			item { SectionTitle("⚡ Hızlı İşlemler") }
			item { RemoteControlScreen2QuickActionsItem(viewModel, runtimeState, scope)(this) }
			item { SectionTitle("🖥 Ekran Modları") }
			// Unlike the other two content blocks, the screen-mode row also receives the mode list
			// and the per-plugin tap step map.
			item { ScreenModesRow(screenModes, pluginTapSteps, runtimeState, viewModel, scope) }
			item { SectionTitle("🎮 Oyunlar") }
			item { LazyColumnItem3(viewModel, runtimeState, scope)(this) }
		}
	}
}
