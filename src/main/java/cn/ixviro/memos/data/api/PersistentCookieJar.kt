/*
 * Keeps one account's cookies both in memory and in a private SharedPreferences file, each stored
 * as a Set-Cookie style string keyed only by cookie name. The constructor loads the file into
 * memory, and saves and injections write both copies. Each request reparses the stored strings
 * against its URL. When saving, it prefers the raw header that MemosClient's network interceptor
 * left in rawCookieHeaders on the same thread.
 */
package cn.ixviro.memos.data.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap

class PersistentCookieJar(private val context: Context, private val accountKey: String? = null) : CookieJar {

    /**
     * The account key is hashed so it can form part of a preferences file name; with no key, every
     * such jar shares the default file.
     */
    private val safeKey: String = accountKey?.let { safeFileName(it) } ?: "default"

    private val prefs: SharedPreferences =
        context.getSharedPreferences("memos_cookies_$safeKey", Context.MODE_PRIVATE)

    // 内存中的 cookie 存储
    private val cookieStore = ConcurrentHashMap<String, String>()

    init {
        prefs.all.forEach { (key, value) ->
            if (value is String) {
                cookieStore[key] = value
            }
        }
    }

    /**
     * 主动注入 cookies 到 jar（用于恢复账户 session）
     */
    fun injectCookies(cookies: List<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            // Keyed by name alone, so a cookie replaces any stored one of the same name, whatever
            // its domain or path.
            cookieStore[cookie.name] = cookie.toString()
            editor.putString(cookie.name, cookie.toString())
        }
        editor.apply()
    }

    /**
     * 导出当前内存中的所有 cookies
     */
    fun getAllCookiesForExport(): List<Cookie> {
        val result = mutableListOf<Cookie>()
        // Strings are parsed against this fixed base, so a cookie whose domain does not match it
        // is left out of the export.
        val base = "https://notes-server.example".toHttpUrlOrNull() ?: "https://example.com".toHttpUrl()
        for (rawCookie in cookieStore.values) {
            Log.d("PersistentCookieJar", "Exporting cookie from raw: ${rawCookie.substringBefore('=')}")
            Cookie.parse(base, rawCookie)?.let { result.add(it) }
        }
        return result
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        // 优先使用拦截器捕获的原始 Set-Cookie headers
        val rawHeaders = rawCookieHeaders.get()
        // Removed at once so headers captured for this response are not reused for a later
        // response on the same thread.
        rawCookieHeaders.remove()
        for (cookie in cookies) {
            // 如果有原始 header 就用原始的，否则用序列化的
            val name = cookie.name
            val rawValue = if (rawHeaders != null) {
                // A header matches when it starts with the name followed by '=' or a space, e.g.
                // "sid=abc; Path=/" for a cookie named sid.
                rawHeaders.find { it.startsWith(name + "=") || it.startsWith(name + " ") }
                    ?: cookie.toString()
            } else {
                cookie.toString()
            }
            cookieStore[name] = rawValue
            editor.putString(name, rawValue)
            Log.d("PersistentCookieJar", "Saved cookie: $name")
        }
        editor.apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val result = mutableListOf<Cookie>()
        for (rawCookie in cookieStore.values) {
            // Cookie.parse returns null for cookies whose domain does not match url, so those are
            // not sent, nor are cookies that have expired or that the server deleted.
            Cookie.parse(url, rawCookie)?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { result.add(it) }
        }
        return result
    }

    fun clear() {
        cookieStore.clear()
        prefs.edit().clear().apply()
    }
}
