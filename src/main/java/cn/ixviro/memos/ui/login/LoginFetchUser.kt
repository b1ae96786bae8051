/*
 * Finishes a token login on an already-initialised MemosClient: the first user it lists becomes a
 * token account that is stored and made current, then the app is flagged logged in. Any exception,
 * including a missing client, clears loading and shows the error instead.
 */
package cn.ixviro.memos.ui.login

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.LoginState
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.model.MemosAccount

suspend fun loginFetchUser(
    prefs: SharedPreferences,
    host: String,
    token: String,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    statusMsg: MutableState<String>,
) {
    try {
        val user = MemosClient.instance!!.getUsers().firstOrNull()
        // With no users, no account is saved, but the app is still flagged logged in.
        if (user != null) {
            prefs.edit().putInt("creator_id", user.id).apply()
            val account =
                MemosAccount("${user.username}@$host", host, user.username, token, user.id, false)
            AccountManager.addOrUpdateAccount(account)
            AccountManager.switchAccount(account.key)
        }
        isLoading.value = false
        LoginState.isLoggedIn.value = true
        onLoginSuccess()
    } catch (e: Exception) {
        isLoading.value = false
        statusMsg.value = "❌ 获取用户信息失败: ${e.message}"
    }
}
