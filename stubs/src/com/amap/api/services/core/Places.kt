// Stand-in for AMap's search backend: the place data of the server stand-in, GET <base>/stub/places, where
// <base> is the JVM system property syvalia.api with its trailing "api/" removed. Distances are haversine metres.
package com.amap.api.services.core

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL

internal class Place(json: JsonObject) {
    val name = json.text("name")
    val address = json.text("address")
    val district = json.text("district")
    val adcode = json.text("adcode")
    val citycode = json.text("citycode")
    val city = json.text("city")
    val province = json.text("province")
    val typeCode = json.text("typeCode")
    val point = LatLonPoint(json.get("lat").asDouble, json.get("lon").asDouble)

    fun inCity(query: String?): Boolean =
        query.isNullOrEmpty() || city.startsWith(query) || citycode == query || adcode == query

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
}

internal object Places {
    /** Answer code of an asynchronous search when the place service cannot be reached or has no data. */
    const val CODE_NO_SERVICE = 1804

    val configured: Boolean get() = System.getProperty("syvalia.api") != null

    /** The server stand-in's places; empty when the property is unset or the server does not answer. */
    fun load(): List<Place> {
        val api = System.getProperty("syvalia.api") ?: return emptyList()
        return try {
            val connection = URL(api.removeSuffix("/").removeSuffix("api") + "stub/places").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val body = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            val json = JsonParser.parseString(body).asJsonObject
            if (json.get("code")?.asInt != 0) emptyList()
            else json.getAsJsonArray("data").map { Place(it.asJsonObject) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun distance(a: LatLonPoint, b: LatLonPoint): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h))
    }

    fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
