/*
 * Exposes the IO dispatcher as a shared value for blocking work.
 */
package com.solletro.shared.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
