// Stand-in for Huawei OBS (com.obs.services.ObsClient): stores the object with the server stand-in by HTTP PUT.
package com.obs.services

import com.obs.services.model.PutObjectRequest
import com.obs.services.model.PutObjectResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ObsClient(private val accessKey: String, private val secretKey: String, private val endPoint: String) {

    fun putObject(request: PutObjectRequest): PutObjectResult {
        // The OBS client signs with the keys and sends to endPoint; this stub ignores all three
        // and PUTs unsigned under syvalia.api.
        val api = System.getProperty("syvalia.api")
        if (api.isNullOrEmpty() || !api.endsWith("api/")) {
            throw IllegalStateException("No object store: system property syvalia.api is not set")
        }
        val url = api.removeSuffix("api/") + "stub/obs/" + request.bucketName + "/" + request.objectKey
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(request.file.length())
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.outputStream.use { out -> request.file.inputStream().use { it.copyTo(out) } }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("PUT $url failed: HTTP $code")
        } finally {
            conn.disconnect()
        }
        return PutObjectResult(request.bucketName, request.objectKey, url)
    }
}
