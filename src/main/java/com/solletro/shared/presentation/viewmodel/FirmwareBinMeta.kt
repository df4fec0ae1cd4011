/*
 * Firmware version and build; the defaults mean no metadata was found.
 */
package com.solletro.shared.presentation.viewmodel

data class FirmwareBinMeta(val version: String = "", val build: Int = 0)
