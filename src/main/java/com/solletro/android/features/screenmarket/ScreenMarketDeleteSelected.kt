/*
 * Deletes the targeted plugin by id, then resets the shared target.
 */
package com.solletro.android.features.screenmarket

import android.content.Context
import androidx.compose.runtime.MutableState

/** 删除选中（待删除）的插件项并清空删除目标。 */
internal class ScreenMarketDeleteSelected(
    private val viewModel: ScreenPluginViewModel,
    private val context: Context,
    private val deleteTargetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Needs a non-null id, since a null id throws NullPointerException. The id must be read
        // before the next line clears it.
        viewModel.deletePlugin(deleteTargetId.value!!, context)
        deleteTargetId.value = null
    }
}
