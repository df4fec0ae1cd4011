/*
 * Applies a caller-chosen timeout to a Ktor request, building a fresh RawTextTimeoutConfig from
 * timeoutMs on each invocation.
 */
package com.solletro.android.update

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

@PublishedApi
internal class RawTextRequestConfig(private val timeoutMs: Long) : (HttpRequestBuilder) -> Unit {

    override fun invoke(request: HttpRequestBuilder) {
        request.timeout(RawTextTimeoutConfig(timeoutMs))
    }
}
