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
	/**
	 * Emits six items in a fixed order: a header, then content, for each section. Without keys an
	 * item's identity is its position, so reordering these calls moves remembered state between
	 * sections.
	 */
	override fun invoke(lazyListScope: LazyListScope) {
		lazyListScope.run { ->
				item(
					content = ComposableSingletonsRemoteControlScreen2.`lambda-3`
				)
			// All three content items share this viewModel, runtimeState and scope, so the
			// sections read and write one RemoteRuntimeState.
			run { ->
					item(
						content = androidx.compose.runtime.internal.composableLambdaInstance(
								key = -588928494,
								tracked =  true,
								block =  LazyColumnItem1(viewModel =viewModel, runtimeState =runtimeState, scope =scope)
							)
					)
				item(
						content = ComposableSingletonsRemoteControlScreen2.`lambda-4`
					)
				run { ->
						item(
							content = androidx.compose.runtime.internal.composableLambdaInstance(
									key = 1847630740,
									tracked =  true,
									block =  LazyColumnItem2(screenModes =screenModes, pluginTapSteps =pluginTapSteps, runtimeState =runtimeState, viewModel =viewModel, scope =scope)
								)
						)
					item(
							content = ComposableSingletonsRemoteControlScreen2.`lambda-5`
						)
					run { ->
							item(
								content = androidx.compose.runtime.internal.composableLambdaInstance(
										key = -10777322,
										tracked =  true,
										block =  LazyColumnItem3(viewModel =viewModel, runtimeState =runtimeState, scope =scope)
									)
							)
						}
					}
				}
			}
		}
}
