/*
 * Checks three shared rules: which failures withRetry repeats, how extractFirmwareBinMeta reads
 * the metadata tag, and the repository's GIF upload against DeviceStub, which the rule starts for
 * each test.
 */
package com.solletro.shared

import com.solletro.shared.data.model.GifRejectedException
import com.solletro.shared.data.remote.withRetry
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.viewmodel.extractFirmwareBinMeta
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {
    @get:Rule
    val device = DeviceStubRule()

    @Test
    fun retryRepeatsConnectionFailuresOnlyAndRethrowsOthersAtOnce() = runBlocking {
        var calls = 0
        val result = withRetry(maxRetries = 1, initialDelayMs = 1) {
            // The first call fails with a connection-refused message and the second returns, so
            // maxRetries 1 ends with "ok" after 2 calls.
            if (++calls == 1) throw Exception("Connection refused") else "ok"
        }
        assertEquals("ok", result)
        assertEquals(2, calls)

        calls = 0
        assertThrows(IllegalStateException::class.java) {
            // error() throws IllegalStateException, and a count of 1 shows it was rethrown at once
            // despite maxRetries 3.
            runBlocking { withRetry(maxRetries = 3, initialDelayMs = 1) { calls++; error("bad json") } }
        }
        assertEquals(1, calls)
    }

    @Test
    fun firmwareMetadataIsReadFromTheTagUpToItsEnd() {
        // A second "build" follows the NUL, but reading stops at the NUL, so build is 241, not 9.
        val bin = "\u0000\u0001SOLLETRO_FW_META:{\"version\":\"2.4.1\",\"build\":241}\u0000\"build\":9".toByteArray()
        val meta = extractFirmwareBinMeta(bin)
        assertEquals("2.4.1", meta.version)
        assertEquals(241, meta.build)
        assertEquals("", extractFirmwareBinMeta(byteArrayOf(1, 2, 3)).version)
    }

    @Test
    fun gifUploadNeedsAllThreeDeviceFlags() = runBlocking {
        val repository = device.get<DeviceRepository>()
        repository.setManualIp(device.address)
        // "GIF89a", 32 zero bytes and the 0x3B trailer make 39 bytes, which starts with GIF8 and
        // is past the 13 bytes DeviceStub requires.
        val gif = "GIF89a".toByteArray() + ByteArray(32) + byteArrayOf(0x3B)
        repository.uploadGif(gif, "custom.gif", 100, 0)
        assertArrayEquals(gif, device.stub.gifBytes())

        // The stand-in answers file_valid=false for bytes that are not a GIF.
        val error = assertThrows(GifRejectedException::class.java) {
            runBlocking { repository.uploadGif("not a gif".toByteArray(), "x.gif", 100, 0) }
        }
        assertTrue(error.message!!.isNotBlank())
    }
}
