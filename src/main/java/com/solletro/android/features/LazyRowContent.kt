package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/** Adds one LazyRow item per entry of [games], without keys or content types. */
internal class LazyRowContent(
    private val viewModel: DeviceViewModel,
    private val runtimeState: MutableState<RemoteRuntimeState>,
    private val scope: CoroutineScope,
) : Function1<LazyListScope,Unit> {
	override fun invoke(lazyListScope: LazyListScope) {
		// games.size is read each time this runs, so an empty list adds no items. Without keys,
		// item state follows the index, so inserting a game shifts state onto its neighbours.
		lazyListScope.run {
			items(count = games.size) { index ->
				val game = games[index]
				// The device starts the game; the stats read shortly after show what it reports.
				GameCard(game) {
					viewModel.sendRemoteControlCommand("start_game", game.id)
					refreshStatsSoon(scope, viewModel)
				}
			}
		}
	}
}
