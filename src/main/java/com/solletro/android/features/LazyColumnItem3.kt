/*
 * Renders the games section as a horizontal LazyRow inset 16 dp from each side with 10 dp between
 * entries; the items themselves come from LazyRowContent, which receives the same view model,
 * runtime state and scope.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/** Last LazyColumn item: a horizontal row with one entry per game. */
internal class LazyColumnItem3(
    private val viewModel: DeviceViewModel,
    private val runtimeState: MutableState<RemoteRuntimeState>,
    private val scope: CoroutineScope,
) {
	/**
	 * It must be composable because LazyColumnContent calls it from inside an item lambda, passing
	 * that item's scope.
	 */
	@Composable
	operator fun invoke(itemScope: LazyItemScope) {
		LazyRow(
			contentPadding =  PaddingValues(horizontal = 16.dp),
			horizontalArrangement =  Arrangement.spacedBy(10.dp),
			content =  LazyRowContent(viewModel =viewModel, runtimeState =runtimeState, scope =scope)
		)
	}
}
