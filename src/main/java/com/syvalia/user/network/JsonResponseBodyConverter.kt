package com.syvalia.user.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * Reads the whole response body (the code/msg/data envelope) with the adapter of the declared type.
 */
class JsonResponseBodyConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>) : Converter<ResponseBody, T> {

    override fun convert(value: ResponseBody): T {
        value.use {
            return adapter.read(gson.newJsonReader(it.charStream()))
        }
    }
}
