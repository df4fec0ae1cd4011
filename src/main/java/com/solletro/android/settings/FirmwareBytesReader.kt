/*
 * Wraps readFirmwareBytes as a suspending function of a scope. The scope argument is ignored, and
 * only the stored context and uri are used.
 */
package com.solletro.android.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class FirmwareBytesReader(
    private val context: Context,
    private val uri: Uri
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = readFirmwareBytes(context, uri)
}
