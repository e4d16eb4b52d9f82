// Stand-in for outside services the app reaches through other stand-ins: the map's place data and OBS uploads.
package com.syvalia.stub

internal fun placeRoutes() {
    val s = StubServer.store
    onStub("places") { r ->
        val city = r.str("city")
        s.seed.places.filter { city.isEmpty() || it.city == city || it.citycode == city || it.adcode == city }
    }
    onStub("obs/") { r ->
        val key = r.path.removePrefix("/stub/obs/")
        when (r.method) {
            "PUT", "POST" -> {
                s.files[key] = Blob(r.type.ifEmpty { "application/octet-stream" }, r.body)
                Ok(mapOf("url" to "http://127.0.0.1:${StubServer.port}${r.path}"), "上传成功")
            }
            else -> s.files[key] ?: Blob("text/plain", "not found".toByteArray(), 404)
        }
    }
}
