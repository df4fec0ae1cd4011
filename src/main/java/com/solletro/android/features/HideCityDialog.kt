package com.solletro.android.features

import androidx.compose.runtime.MutableState

// Dismiss action of the city picker dialog.
internal fun hideCityDialog(showCityDialog: MutableState<Boolean>) {
    // This only hides the dialog and leaves all other state untouched.
    showCityDialog.value = false
}
