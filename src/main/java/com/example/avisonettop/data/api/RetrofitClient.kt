package com.example.avisonettop.data.api

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The API client. The base URL is the setting "avisonet.api.url" (a system property), read when the
 * client is first used. The site's cookies, the session among them, are kept in shared preferences, so
 * later calls are signed in and a restart can restore the session through autoLogin.
 */
object RetrofitClient {
    private const val PREFS = "avisonet_cookies"
    private var appContext: Context? = null

    val baseUrl: String by lazy { System.getProperty("avisonet.api.url", "https://avisonet.cl/").trimEnd('/') + "/" }

    val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().cookieJar(PrefsCookieJar).build() }

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Called at start, so the cookie store can reach the preferences. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Forgets the session's cookies; lasting ones, such as a trusted device's, stay until the server expires them. */
    fun clearCookies() {
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        val editor = prefs.edit()
        prefs.all.forEach { (name, value) -> if (Cookie.parse(baseUrl.toHttpUrl(), value as String)?.persistent != true) editor.remove(name) }
        editor.apply()
    }

    private object PrefsCookieJar : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
            val editor = prefs.edit()
            cookies.forEach { cookie ->
                if (cookie.expiresAt < System.currentTimeMillis()) editor.remove(cookie.name) else editor.putString(cookie.name, cookie.toString())
            }
            editor.apply()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return emptyList()
            return prefs.all.values.mapNotNull { value -> (value as? String)?.let { Cookie.parse(url, it) } }
                .filter { it.expiresAt >= System.currentTimeMillis() && it.matches(url) }
        }
    }
}
