package com.solletro.android.features.errorreport

import androidx.compose.runtime.MutableState

/**
 * Writes the edited text into the description state.
 *
 * @property [description] Description state.
 */
class DescriptionChangeHandler(private val description:MutableState<String>): (String) -> Unit {
    /**
     * Stores the new description text.
     *
     * @param [it] New text.
     */
    override fun invoke(it:String): Unit {
        // Stored untrimmed as typed; trimming happens only when the report is submitted.
        description.value = it
    }
}
