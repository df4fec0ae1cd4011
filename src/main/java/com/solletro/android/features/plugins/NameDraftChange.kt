package com.solletro.android.features.plugins

import androidx.compose.runtime.MutableState

class NameDraftChange(
    private val nameDraft: MutableState<String>,
) : (String) -> Unit {
    // Keeps at most the first 18 characters of the typed name.
    override fun invoke(it: String) {
        // take counts UTF-16 chars, so a surrogate pair at the limit can be split.
        nameDraft.value = it.take(18)
    }
}
