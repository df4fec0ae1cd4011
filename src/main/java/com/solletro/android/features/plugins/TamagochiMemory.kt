/*
 * Holds one remembered text together with its mark string.
 */
package com.solletro.android.features.plugins

data class TamagochiMemory(val text: String, val mark: String)
