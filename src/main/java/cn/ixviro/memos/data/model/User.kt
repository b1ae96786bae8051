/*
 * Holds a user's identity, email and role, with optional avatar URL and description.
 */
package cn.ixviro.memos.data.model

data class User(
    val id: Int,
    val username: String,
    val nickname: String,
    val email: String,
    val avatarUrl: String? = null,
    val description: String? = null,
    val role: String,
)
