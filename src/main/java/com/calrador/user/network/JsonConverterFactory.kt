/*
 * Plugs Gson into Retrofit so that request and response bodies of any declared type are read and
 * written as JSON. For each type Retrofit asks about, the factory gets a Gson adapter for it. It
 * hands that adapter, with the one Gson instance shared by every call, to the matching body
 * converter.
 */
package com.calrador.user.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.syvalia.user.network.JsonRequestBodyConverter
import com.syvalia.user.network.JsonResponseBodyConverter
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class JsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {


    override fun responseBodyConverter(
        type: Type?,
        annotations: Array<Annotation>?,
        retrofit: Retrofit?
    ): Converter<ResponseBody, *> {
        // The !! throws if Retrofit passes a null type. The unchecked cast lets one adapter serve
        // any body type.
        val adapter = gson.getAdapter(TypeToken.get(type!!)) as TypeAdapter<Any>
        return JsonResponseBodyConverter<Any>(gson, adapter)
    }

    override fun requestBodyConverter(
        type: Type?,
        parameterAnnotations: Array<Annotation>?,
        methodAnnotations: Array<Annotation>?,
        retrofit: Retrofit?
    ): Converter<Any, RequestBody>? {
        val adapter = gson.getAdapter(TypeToken.get(type!!)) as TypeAdapter<Any>
        return JsonRequestBodyConverter<Any>(gson, adapter)
    }

    companion object {
        fun create(): JsonConverterFactory {
            // serializeNulls keeps null fields in outgoing JSON instead of leaving them out.
            val gson = GsonBuilder().serializeNulls().create()
            return create(gson)
        }


        /**
         * Lets callers supply their own configured Gson in place of the default one.
         */
        fun create(gson: Gson): JsonConverterFactory {
            return JsonConverterFactory(gson)
        }
    }
}
