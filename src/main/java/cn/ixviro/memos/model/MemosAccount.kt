/*
 * Holds one account's host, credentials and session cookies, plus a last-use time in epoch
 * milliseconds.
 */
package cn.ixviro.memos.model

import okhttp3.Cookie

data class MemosAccount(
  val key: String,
  val host: String,
  val username: String,
  val accessToken: String?,
  val creatorId: Int = 1,
  val isPasswordLogin: Boolean,
  val cookies: List<Cookie>? = null,
  val lastUsed: Long = System.currentTimeMillis()
)
