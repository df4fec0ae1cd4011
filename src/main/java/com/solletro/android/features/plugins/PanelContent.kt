/*
 * Shows the panel that matches the current selection and gives each one the same state snapshot,
 * clock value and view model. These values are read inside invoke, so a new selection, state or
 * nowMs value redraws the panel on screen.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PanelContent(
    private val viewModel: TamagochiViewModel,
    private val selectedPanel: MutableState<TamagochiPanel>,
    private val state: State<TamagochiState>,
    private val nowMs: MutableState<Long>,
) {
@Composable
 operator fun invoke() {
            // Any panel value not listed here draws nothing.
            when (selectedPanel.value) {
                TamagochiPanel.FOOD -> {
                    FoodPanel(state.value, nowMs.value, viewModel)
                }

                TamagochiPanel.CARE -> {
                    CarePanel(state.value, nowMs.value, viewModel)
                }

                TamagochiPanel.PLAY -> {
                    PlayPanel(state.value, nowMs.value, viewModel)
                }

                TamagochiPanel.REST -> {
                    RestPanel(state.value, nowMs.value, viewModel)
                }

                TamagochiPanel.MARKET -> {
                    MarketPanel(state.value, nowMs.value, viewModel)
                }

                else -> {
                }
            }
        }
}
