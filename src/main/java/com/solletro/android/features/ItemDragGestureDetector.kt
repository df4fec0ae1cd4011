/*
 * Sets up long-press dragging for one list item by handing four handler objects to
 * detectDragGesturesAfterLongPress, so no drag is reported until a long press is recognised. The
 * handlers share the draggedItemKey, draggedItemIndex, draggedItemOffsetY and dragReordered
 * holders, and that shared state is how a drag's start, its moves and its end see one another. The
 * end and cancel handlers get identical arguments, so finishing and aborting a drag work from the
 * same inputs.
 */
package com.solletro.android.features

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal suspend fun PointerInputScope.detectItemDragGestures(
    item: ContentItem,
    index: Int,
    draggedItemKey: MutableState<String?>,
    draggedItemIndex: MutableState<Int?>,
    draggedItemOffsetY: MutableFloatState,
    dragReordered: MutableState<Boolean>,
    settings: DeviceSettings?,
    currentRoutineDraft: RoutineSettingsDraft,
    items: SnapshotStateList<ContentItem>,
    viewModel: DeviceViewModel,
    savedRoutineDraft: MutableState<RoutineSettingsDraft?>,
    listState: LazyListState,
) {
    detectDragGesturesAfterLongPress(
        onDragStart = ItemDragStartHandler(item, index, draggedItemKey, draggedItemIndex, draggedItemOffsetY, dragReordered),
        onDragEnd = ItemDragEndHandler(dragReordered, settings, currentRoutineDraft, items, viewModel, savedRoutineDraft, draggedItemKey, draggedItemIndex, draggedItemOffsetY),
        onDragCancel = ItemDragCancelHandler(dragReordered, settings, currentRoutineDraft, items, viewModel, savedRoutineDraft, draggedItemKey, draggedItemIndex, draggedItemOffsetY),
        onDrag = ItemDragMoveHandler(listState, items, draggedItemIndex, draggedItemOffsetY, dragReordered),
    )
}
