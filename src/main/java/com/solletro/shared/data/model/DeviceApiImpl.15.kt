package com.solletro.shared.data.model

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

class DeviceApiImpl(private val client: HttpClient) : DeviceApi {
	private var baseUrl: String = ""
	override suspend fun sendRemoteControlCommand(action: String, mode: String) {
		withRetry {
			client.get("$baseUrl/api/control") {
				timeout {
					val ms = 1_500L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
				url {
					val safeAction = action.trim()
					val safeMode = mode.trim()
					// A blank mode or "absolute" in any letter case sends only btn. Any other mode
					// sends action and mode together.
					if (safeMode.equals("absolute", ignoreCase = true) || safeMode.isEmpty()) {
						parameters.append("btn", safeAction)
					} else {
						parameters.append("action", safeAction)
						parameters.append("mode", safeMode)
					}
				}
			}
		}
	}

	/**
	 * Only "en" gets English day names. Every other code uploads the Turkish set, which starts at
	 * Sunday.
	 */
	override suspend fun uploadLangFile(langCode: String) {
		// Basit, yerel olarak gömülü gün adı dizileri
		val json = if (langCode == "en") "{\"code\":\"en\",\"apiLang\":\"en\",\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"]}"
		else "{\"code\":\"tr\",\"apiLang\":\"tr\",\"days\":[\"Paz\",\"Pzt\",\"Sal\",\"Car\",\"Per\",\"Cum\",\"Cts\"]}"

		withRetry {
			client.post("$baseUrl/api/upload_lang") {
				timeout {
					val ms = 3_000L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
				setBody(TextContent(json, ContentType.Application.Json))
			}
		}
	}

	override suspend fun getScreenshot(): ByteArray {
		return withRetry {
			// Try RAW565 first
			val rawResponse = try {
				client.get("$baseUrl/api/screenshot_raw565") {
					timeout {
			val ms = 4_000L
						requestTimeoutMillis = ms
						socketTimeoutMillis = ms
						connectTimeoutMillis = ms
					}
					headers.append(HttpHeaders.Connection, "close")
				}
			} catch (e: Exception) {
				null
			}

			if (rawResponse != null) {
				val status = rawResponse.status
				val contentType = rawResponse.headers[HttpHeaders.ContentType] ?: ""
				val jsonLike = contentType.contains("json", ignoreCase = true)
				// A success status with a JSON content type is an error payload, not image bytes.
				if (status.isSuccess() && !jsonLike) {
					val bytes = rawResponse.body<ByteArray>()
					println("[Screenshot] Received RAW565 ${bytes.size} bytes (status=${status.value}, ctype=$contentType)")
					return@withRetry bytes
				}
				// If 404 for raw endpoint, fall back to /screenshot; otherwise surface error
				if (status.value != 404) {
					// If the error body cannot be read, the message is built from the status
					// alone.
					val body = runCatching { rawResponse.bodyAsText() }.getOrDefault("")
					println("[Screenshot] raw565 error status=${status.value} body=$body")
					throw Exception(screenshotErrorMessage(status.value, body))
				}
			}

			// Fallback endpoint
			val fallback = client.get("$baseUrl/screenshot") {
				timeout {
					val ms = 3_000L
					requestTimeoutMillis = ms
					socketTimeoutMillis = ms
					connectTimeoutMillis = ms
				}
				headers.append(HttpHeaders.Connection, "close")
			}
			val fallbackContentType = fallback.headers[HttpHeaders.ContentType] ?: ""
			if (!fallback.status.isSuccess() || fallbackContentType.contains("json", ignoreCase = true)) {
				val errBody = runCatching { fallback.bodyAsText() }.getOrDefault("")
				throw Exception(screenshotErrorMessage(fallback.status.value, errBody))
			}
			val bytes = fallback.body<ByteArray>()
			if (bytes.size >= 4) {
				// Each byte prints as two hex digits, so -1 shows as FF.
				val header = bytes.take(4).joinToString(" ") { "%02X".format(it) }
				println("[Screenshot] Received ${bytes.size} bytes, header: $header")
			} else {
				println("[Screenshot] Received only ${bytes.size} bytes!")
			}
			bytes
		}
	}
}
