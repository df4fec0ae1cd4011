/*
 * Declares a private function that does nothing when called.
 */
package com.solletro.shared.presentation.viewmodel

private fun factoryResetDone() {
}
