/*
 * Applies the fixed manifest timeouts from ManifestTimeoutConfig to a Ktor request through its
 * timeout extension.
 */
package com.solletro.android.update

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

@PublishedApi
internal object ManifestRequestConfig : (HttpRequestBuilder) -> Unit {

    override fun invoke(request: HttpRequestBuilder) {
        request.timeout(ManifestTimeoutConfig)
    }
}
