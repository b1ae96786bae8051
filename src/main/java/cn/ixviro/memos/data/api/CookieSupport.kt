package cn.ixviro.memos.data.api

import java.security.MessageDigest

// 拦截器捕获的原始 Set-Cookie headers，供 CookieJar 保存时使用
internal val rawCookieHeaders = ThreadLocal<List<String>>()

// 安全的文件名：使用 SHA-256 hash 替代原始字符串（避免特殊字符）
fun safeFileName(key: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    // SHA-256 gives 64 hex characters; only the first 16 are kept.
    return digest.joinToString("") { "%02x".format(it) }.take(16)
}
