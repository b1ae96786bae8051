package cn.ixviro.memos.data.api

import android.content.Context
import android.util.Log
import cn.ixviro.memos.AccountManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object MemosClient {

    /**
     * Volatile so a client rebuilt on one thread is seen by others. okHttpClient throws until init
     * or initWithHost has run once.
     */
    @Volatile
    private var _client: OkHttpClient? = null
    private var cookieJar: PersistentCookieJar? = null

    val okHttpClient: OkHttpClient
        get() = _client ?: throw IllegalStateException("MemosClient not initialized. Call init() first.")

    /**
     * Stays null until buildClient has run, and is replaced on every rebuild.
     */
    var instance: MemosApi? = null
        private set

    private const val DEFAULT_HOST = "https://notes-server.example:9999"

    /**
     * 初始化客户端
     * 逻辑：
     * 1. 读取当前默认账户的信息（没有账户时使用 "default"）
     * 2. 用 AccountManager 的数据配置 cookieJar 和 token
     * 3. 创建 OkHttpClient
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
        val host = prefs.getString("host", DEFAULT_HOST) ?: DEFAULT_HOST
        val token = prefs.getString("access_token", null)  // fallback，仅供 AccessToken 账户使用
        buildClient(context.applicationContext, host, token)
    }

    fun initWithHost(context: Context, host: String, token: String? = null) {
        buildClient(context.applicationContext, host, token)
    }

    private fun buildClient(context: Context, host: String, requestedToken: String?) {
        // A token other than the current account's own is a new token sign-in: it is used alone,
        // with nothing of the current account (token, password mode or cookies).
        val currentAccount = AccountManager.getCurrentAccount()
            ?.takeIf { requestedToken == null || it.accessToken == requestedToken }
        
        // 账户 key：用于 cookie 存储隔离，每个账户一套独立 cookie
        val accountKey = currentAccount?.key ?: "default"

        // Token：认证用的 token
        val token = currentAccount?.accessToken ?: requestedToken

        // 是否为 Password 登录（决定 Interceptor 是否跳过 Authorization header）
        val isPasswordAccount = currentAccount?.isPasswordLogin == true

        Log.d("MemosClient", "buildClient: host=$host, accountKey=$accountKey, token=${if (token != null) "***" else null}, isPasswordLogin=$isPasswordAccount")

        // 创建 cookie jar（按账户隔离）
        cookieJar = PersistentCookieJar(context, accountKey)

        // Password 登录：从 AccountManager 注入存储的 cookies 到 jar
        if (currentAccount != null && isPasswordAccount) {
            val storedCookies = AccountManager.getAccountCookies(currentAccount.key)
            if (storedCookies.isNotEmpty()) {
                // Cookie.parse needs a URL for domain defaults. Raw strings that fail to parse are
                // dropped by mapNotNull.
                val baseUrl = host.toHttpUrlOrNull() ?: "https://example.com".toHttpUrl()
                val injectedCookies = storedCookies.mapNotNull { rawCookie ->
                    Cookie.parse(baseUrl, rawCookie)
                }
                cookieJar!!.injectCookies(injectedCookies)
                Log.d("MemosClient", "Injected ${injectedCookies.size} cookies from AccountManager")
            } else {
                Log.d("MemosClient", "No cookies found for password login account")
            }
        }

        // 日志拦截器（隐藏认证相关 header）
        val logging = HttpLoggingInterceptor().apply {
            // HEADERS logs no bodies (sign-in sends the password in one), and the three auth
            // headers are masked.
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
        }

        // Cookie 捕获拦截器：提取原始 Set-Cookie headers
        // A network interceptor, so it runs before the cookie jar saves this response's cookies.
        val cookieInterceptor = Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            val setCookieHeaders = response.headers("Set-Cookie")
            if (setCookieHeaders.isNotEmpty()) {
                // Stored per thread, so concurrent calls do not mix header lists.
                rawCookieHeaders.set(setCookieHeaders)
                Log.d("MemosClient", "Captured ${setCookieHeaders.size} Set-Cookie headers")
                setCookieHeaders.forEach { header ->
                    Log.v("MemosClient", "  Set-Cookie: ${header.substringBefore('=').take(100)}")
                }
            }
            response
        }

        // 认证拦截器：
        // - AccessToken 登录：用 Bearer token（cookie 由 OkHttp CookieJar 处理）
        // - Password 登录：不加 Authorization（靠 Cookie）
        val authInterceptor = Interceptor { chain ->
            val request = chain.request()
            val newRequest = request.newBuilder().apply {
                // The Bearer header is added only for a non-blank token on a non-password account.
                // Password accounts send no header even when a token exists.
                if (!token.isNullOrBlank() && !isPasswordAccount) {
                    // AccessToken 登录：使用 Bearer token
                    addHeader("Authorization", "Bearer $token")
                    Log.d("MemosClient", "Auth header added: Bearer ***")
                }
                // Password 登录：不加 Authorization header，用 cookie 认证
            }.build()
            chain.proceed(newRequest)
        }

        // 仅向当前账户的服务器发送存储的 cookies
        val serverHost = host.toHttpUrlOrNull()?.host
        // Captured now, so a later reassignment of cookieJar by another rebuild does not change
        // this client's jar.
        val accountJar = cookieJar!!
        val hostBoundJar = object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                accountJar.saveFromResponse(url, cookies)
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // Stored cookies go only to the configured host, compared case-insensitively. If
                // the host does not parse, no cookies are sent at all. Saving is not
                // host-restricted.
                return if (serverHost != null && url.host.equals(serverHost, ignoreCase = true)) {
                    accountJar.loadForRequest(url)
                } else {
                    emptyList()
                }
            }
        }

        // Interceptors run in the order added. Logging sits outside authInterceptor, so logged
        // requests never show the Authorization header it adds.
        _client = OkHttpClient.Builder()
            .cookieJar(hostBoundJar)
            .addNetworkInterceptor(cookieInterceptor)
            .addInterceptor(logging)
            .addInterceptor(authInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val baseUrl = if (host.endsWith("/")) host else "$host/"

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(_client!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        instance = retrofit.create(MemosApi::class.java)
    }

    /**
     * 获取存储的 access token
     */
    fun getAccessToken(context: Context): String? {
        val prefs = context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
        return prefs.getString("access_token", null)
    }

    /**
     * 清除 cookie 存储
     */
    fun clearCookies() {
        // Clears only the current account's jar; does nothing before init.
        cookieJar?.clear()
    }

    /**
     * 获取当前 jar 中的 cookies
     */
    fun getCookiesFromCurrentJar(): List<Cookie> {
        return cookieJar?.getAllCookiesForExport() ?: emptyList()
    }

    /**
     * 将 cookies 注入到当前 OkHttp 的 CookieJar
     */
    fun injectCookies(cookies: List<Cookie>) {
        cookieJar?.injectCookies(cookies)
    }
}
