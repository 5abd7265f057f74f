/*
 * Pairs this KDS with a Master POS over plain HTTP and turns the reply into bootstrap data. The
 * host is trimmed once and reused in both the URL and the parsed payload. The target is checked by
 * validateMasterLanTarget before any request is built. Every exception, including HTTP error
 * replies, ends up in a failed Result instead of being thrown.
 */
package com.example.network

import com.example.data.model.Station
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun KdsMeshClient.pairWithMasterLan(
    host: String,
    port: Int,
    pairingCode: String,
    station: Station,
    deviceName: String
): Result<KdsPairBootstrapPayload> {
    val cleanHost = host.trim()
    return try {
        val url = "http://$cleanHost:$port/lan/mesh/pair"
        validateMasterLanTarget(url)
        // The pairing code is trimmed, and a blank device name becomes "Kitchen Display".
        val reqBody = mapAdapter.toJson(
            mapOf(
                "pairingCode" to pairingCode.trim(),
                "deviceType" to "KDS",
                "station" to station.name,
                "deviceName" to deviceName.trim().ifBlank { "Kitchen Display" }
            )
        ).toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url(url)
            .post(reqBody)
            .addHeader("Accept", "application/json")
            .build()
        // execute blocks the calling thread, and use closes the response on every path.
        okHttpClient.newCall(req).execute().use { resp ->
            val payload = resp.body?.string().orEmpty()
            // The body is parsed before the status check so that an error reply's JSON can supply
            // the message.
            val root = try {
                mapAdapter.fromJson(payload)
            } catch (e: Exception) {
                null
            }
            if (!resp.isSuccessful) {
                // The message is taken from "message", then "error", then a generic text such as
                // "Pairing failed with HTTP 403".
                val message = root?.get("message") as? String
                    ?: root?.get("error") as? String
                    ?: "Pairing failed with HTTP ${resp.code}"
                error(message)
            }
            val body = root ?: error("Invalid LAN response from Master POS")
            Result.success(parseBootstrapPayload(cleanHost, port, body))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
