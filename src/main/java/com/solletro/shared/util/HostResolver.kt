/*
 * Resolves a hostname to an IP text on the IO dispatcher, yielding null for failures and for
 * loopback results.
 */
package com.solletro.shared.util

import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveHostnameOrNull(host: String): String? {
    return try {
        withContext(Dispatchers.IO) {
            val addr = InetAddress.getByName(host)
            // Loopback addresses are treated as unresolved
            addr.hostAddress
                ?.takeIf { !addr.isLoopbackAddress }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
