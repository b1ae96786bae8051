/*
 * Signs in with username and password: it removes the stored token, rebuilds MemosClient for the
 * chosen host, signs in, resolves the user id, and records a password account as the current one.
 * The cookies that sign-in produces are saved on that account and re-injected into a freshly built
 * client. Then the app is flagged logged in and the callback runs. Any exception clears loading
 * and reports the error in statusMsg.
 */
package cn.ixviro.memos.ui.login

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.LoginState
import cn.ixviro.memos.data.api.MemosApi
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.model.MemosAccount

suspend fun loginSignIn(
    prefs: SharedPreferences,
    context: Context,
    onLoginSuccess: () -> Unit,
    serverHost: MutableState<String>,
    defaultHost: String,
    username: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    statusMsg: MutableState<String>,
) {
    try {
        // A blank or whitespace-only host field falls back to defaultHost; for example, "  " gives
        // defaultHost, while " a.com " gives "a.com".
        val host = serverHost.value.trim().ifBlank { defaultHost }
        prefs.edit().remove("access_token").apply()
        MemosClient.initWithHost(context, host, null)
        MemosClient.clearCookies()
        val signedIn = MemosClient.instance!!.signIn(
            MemosApi.SignInRequest(
                username.value.trim(),
                password.value
            )
        )
        val user = MemosClient.instance!!.getUsers().firstOrNull { it.id == signedIn.id }
        // Without the signed-in user in the list the creator id falls back to 1.
        val userId = user?.id ?: 1
        // The key uses the same username@host form as loginFetchUser, built from the trimmed
        // username.
        val accountKey = "${username.value.trim()}@$host"
        val account = MemosAccount(
            key = accountKey,
            host = host,
            username = username.value.trim(),
            accessToken = null,
            creatorId = userId,
            isPasswordLogin = true,
        )
        AccountManager.addOrUpdateAccount(account)
        val accountPrefs = context.getSharedPreferences("memos_accounts", Context.MODE_PRIVATE)
        accountPrefs.edit().putString("current_account_key", accountKey).apply()
        // The cookies must be read before clearCookies below empties the jar; this held list is
        // what gets saved and re-injected afterwards.
        val currentCookies = MemosClient.getCookiesFromCurrentJar()
        if (currentCookies.isNotEmpty()) {
            val rawCookies = currentCookies.map { it.toString() }
            AccountManager.updateAccountCookies(accountKey, rawCookies)
            // The session landed in the jar of the account that was current before this sign-in:
            // clear it there and rebuild the client on this account's own jar.
            MemosClient.clearCookies()
            MemosClient.initWithHost(context, host, null)
            MemosClient.injectCookies(currentCookies)
            Log.d("LoginScreen", "Restored ${currentCookies.size} cookies into CookieJar")
        } else {
            Log.w("LoginScreen", "No cookies found in CookieJar after signIn")
        }
        // isLoggedIn is set before the toast is built, so the message always reports true.
        LoginState.isLoggedIn.value = true
        isLoading.value = false
        Toast.makeText(
            context,
            "登录成功 isLoggedIn=${LoginState.isLoggedIn.value}",
            Toast.LENGTH_SHORT
        ).show()
        onLoginSuccess()
    } catch (e: Exception) {
        isLoading.value = false
        statusMsg.value = "❌ 登录失败: ${e.message}"
    }
}
