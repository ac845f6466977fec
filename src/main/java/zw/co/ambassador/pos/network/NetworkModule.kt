/*
 * Builds a Retrofit client for the backend API. An OkHttp interceptor adds the session's bearer
 * token to each request. Moshi decodes with ExactDecimalJsonAdapter registered ahead of the
 * reflective Kotlin adapter. The base URL comes from a system property, or from the build config
 * when the property is unset.
 */
package zw.co.ambassador.pos.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import zw.co.ambassador.pos.BuildConfig
import zw.co.ambassador.pos.security.SessionStore

/**
 * Builds the backend client. The base URL is BuildConfig.API_BASE_URL unless the JVM system
 * property [BASE_URL_PROPERTY] points it elsewhere.
 */
object NetworkModule {
    const val BASE_URL_PROPERTY = "ambassador.apiBaseUrl"

    fun api(session: SessionStore): AmbassadorApi {
        // Every request carries the session's current access token, read when the request is sent.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = session.accessToken
            val request = chain.request().newBuilder()
            // With no token, for example before sign-in, the request is sent without an
            // Authorization header.
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        // Moshi consults adapters in the order they were added, so anything
        // ExactDecimalJsonAdapter handles is never left to the reflective factory.
        val moshi = Moshi.Builder().add(ExactDecimalJsonAdapter).add(KotlinJsonAdapterFactory()).build()
        // Relative paths resolve below the base URL only when it ends with "/".
        val base = (System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL).trimEnd('/') + "/"
        return Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi)).build()
            .create(AmbassadorApi::class.java)
    }
}
