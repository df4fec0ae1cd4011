package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Marks [item] at [index] as the dragged row, with no offset and nothing moved yet. */
internal class ItemDragStartHandler(
    private val item: ContentItem,
    private val index: Int,
    private val draggedItemKey: MutableState<String?>,
    private val draggedItemIndex: MutableState<Int?>,
    private val draggedItemOffsetY: MutableFloatState,
    private val dragReordered: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggedItemKey.value = item.key
        draggedItemIndex.value = index
        draggedItemOffsetY.floatValue = 0f
        dragReordered.value = false
    }
}

/**
 * Ends (or cancels) a drag. A save happens only if the drag actually moved something. Drag state is
 * reset either way.
 */
internal class ItemDragEndHandler(
    private val dragReordered: MutableState<Boolean>,
    private val settings: DeviceSettings?,
    private val currentRoutineDraft: RoutineSettingsDraft,
    private val items: SnapshotStateList<ContentItem>,
    private val viewModel: DeviceViewModel,
    private val savedRoutineDraft: MutableState<RoutineSettingsDraft?>,
    private val draggedItemKey: MutableState<String?>,
    private val draggedItemIndex: MutableState<Int?>,
    private val draggedItemOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        if (dragReordered.value) {
            saveCurrentSettings(settings, currentRoutineDraft, items, viewModel, savedRoutineDraft)
        }
        draggedItemKey.value = null
        draggedItemIndex.value = null
        draggedItemOffsetY.floatValue = 0f
        dragReordered.value = false
    }
}

/** A cancelled drag is finished like an ended one. */
internal typealias ItemDragCancelHandler = ItemDragEndHandler

/**
 * Follows the finger: once the dragged row's centre crosses another menu row, the two swap places
 * in [items] and the offset is corrected by the distance between them.
 */
internal class ItemDragMoveHandler(
    private val listState: LazyListState,
    private val items: SnapshotStateList<ContentItem>,
    private val draggedItemIndex: MutableState<Int?>,
    private val draggedItemOffsetY: MutableFloatState,
    private val dragReordered: MutableState<Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        draggedItemOffsetY.floatValue += dragAmount.y
        val from = draggedItemIndex.value?.takeIf { it in items.indices } ?: return
        val rows = listState.layoutInfo.visibleItemsInfo
        val current = rows.firstOrNull { it.key == items[from].key } ?: return
        val centre = current.offset + current.size / 2 + draggedItemOffsetY.floatValue
        val target = rows.firstOrNull { row ->
            row.key != current.key && items.any { it.key == row.key } && centre.toInt() in row.offset until row.offset + row.size
        } ?: return
        val to = items.indexOfFirst { it.key == target.key }
        items.move(from, to)
        draggedItemOffsetY.floatValue += (current.offset - target.offset).toFloat()
        draggedItemIndex.value = to
        dragReordered.value = true
    }
}
