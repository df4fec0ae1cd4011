/*
 * Resets the shared pending-delete id to null, so no plugin stays targeted for deletion.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.runtime.MutableState

/** 清空待删除插件标记。 */
internal class ScreenMarketClearDeleteTarget(
    private val deleteTargetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetId.value = null
    }
}
