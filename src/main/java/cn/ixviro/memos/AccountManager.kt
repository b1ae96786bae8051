/*
 * Keeps all Memos accounts as one Gson JSON string in private SharedPreferences, plus the key of
 * the selected account, and parses that string again on every read. init must run first because
 * every other call uses prefs, and it also imports a legacy single-account entry. Writers read the
 * whole list, change it and write it back. Switching or deleting accounts also re-initialises
 * MemosClient with the chosen host and token.
 */
package cn.ixviro.memos

import android.content.Context
import android.content.SharedPreferences
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.model.MemosAccount
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 多账号管理器
 * 使用 SharedPreferences + Gson 存储账号列表，支持快速切换
 */
object AccountManager {
    private const val PREF_NAME = "memos_accounts"
    private const val KEY_ACCOUNTS = "accounts_json"
    private const val KEY_CURRENT = "current_account_key"

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()
    /**
     * The generic List<MemosAccount> is erased at runtime, so Gson needs this token to build
     * MemosAccount elements instead of plain maps.
     */
    private val accountType: Type = object : TypeToken<List<MemosAccount>>() {}.type

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        
        // 迁移：如果存在旧的单账号数据，转换为新格式
        migrateOldAccount()
    }

    private fun migrateOldAccount() {
        val oldPrefs = appContext.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
        val token = oldPrefs.getString("access_token", null)
        val host = oldPrefs.getString("host", null)
        val isPassword = oldPrefs.getBoolean("is_password_login", false)
        val username = oldPrefs.getString("username", null)

        // Migration runs only when the legacy host and username both exist and no account list has
        // been stored yet, so calling init again never overwrites current accounts; username "u"
        // and host "h" give the key "u@h".
        if (host != null && username != null && prefs.getString(KEY_ACCOUNTS, null) == null) {
            val oldAccount = MemosAccount(
                key = "$username@$host",
                host = host,
                username = username,
                accessToken = token,
                isPasswordLogin = isPassword
            )
            saveAccounts(listOf(oldAccount))
            prefs.edit().putString(KEY_CURRENT, oldAccount.key).apply()
        }
    }

    /**
     * 获取所有已保存的账号
     */
    fun getAllAccounts(): List<MemosAccount> {
        val json = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        // Any parse failure yields an empty list rather than an exception; the list comes back
        // most recently used first, and writers that start from it store that order.
        return try {
            gson.fromJson<List<MemosAccount>>(json, accountType)
                .sortedByDescending { it.lastUsed }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 保存账号列表
     */
    private fun saveAccounts(accounts: List<MemosAccount>) {
        prefs.edit().putString(KEY_ACCOUNTS, gson.toJson(accounts)).apply()
    }

    /**
     * 添加或更新账号
     */
    fun addOrUpdateAccount(account: MemosAccount) {
        val accounts = getAllAccounts().toMutableList()
        // Accounts are matched by key only, so an update replaces the whole stored record, not
        // single fields.
        val index = accounts.indexOfFirst { it.key == account.key }
        if (index >= 0) {
            accounts[index] = account
        } else {
            accounts.add(account)
        }
        saveAccounts(accounts)
    }

    /**
     * 获取当前选中的账号
     */
    fun getCurrentAccount(): MemosAccount? {
        val currentKey = prefs.getString(KEY_CURRENT, null) ?: return null
        return getAllAccounts().find { it.key == currentKey }
    }

    /**
     * 切换到指定账号（不执行登录操作）
     */
    fun switchAccount(key: String): Boolean {
        val account = getAllAccounts().find { it.key == key } ?: return false
        // The current key is written before lastUsed is bumped; addOrUpdateAccount then replaces
        // the entry by key, which moves it to the front on the next read.
        prefs.edit().putString(KEY_CURRENT, key).apply()
        
        // 更新最后使用时间
        val updatedAccount = account.copy(lastUsed = System.currentTimeMillis())
        addOrUpdateAccount(updatedAccount)
        
        // 初始化 API Client
        MemosClient.initWithHost(appContext, updatedAccount.host, updatedAccount.accessToken)
        
        return true
    }

    /**
     * 删除账号
     */
    fun deleteAccount(key: String) {
        val accounts = getAllAccounts().toMutableList()
        accounts.removeAll { it.key == key }
        saveAccounts(accounts)
        
        // 如果删除的是当前账号，切换到第一个可用账号或清空
        if (prefs.getString(KEY_CURRENT, null) == key) {
            // The list keeps getAllAccounts order, so the fallback is the most recently used
            // remaining account.
            val nextAccount = accounts.firstOrNull()
            if (nextAccount != null) {
                switchAccount(nextAccount.key)
            } else {
                prefs.edit().remove(KEY_CURRENT).apply()
                // With no accounts left, the client is re-initialised with an empty host and no
                // token.
                MemosClient.initWithHost(appContext, "", null)
            }
        }
    }

    /**
     * 更新指定账号的 Cookies
     */
    fun updateAccountCookies(key: String, cookies: List<String>) {
        val cookieJson = gson.toJson(cookies)
        // Cookies are stored under a separate "<key>_cookies" entry, outside the accounts JSON.
        prefs.edit().putString("${key}_cookies", cookieJson).apply()
    }

    /**
     * 获取指定账号的 Cookies
     */
    fun getAccountCookies(key: String): List<String> {
        val cookieJson = prefs.getString("${key}_cookies", null) ?: return emptyList()
        return try {
            gson.fromJson(cookieJson, object : TypeToken<List<String>>() {}.type)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 检查是否有保存的账号
     */
    fun hasAccounts(): Boolean {
        return getAllAccounts().isNotEmpty()
    }

    /**
     * 检查是否已登录（有当前账号）
     */
    fun isLoggedIn(): Boolean {
        return getCurrentAccount() != null
    }

    /**
     * 获取密码登录模式标记
     */
    fun isPasswordLoginMode(): Boolean {
        // Comparing with true makes a missing current account count as not password login.
        return getCurrentAccount()?.isPasswordLogin == true
    }

    /**
     * 获取当前用户的 CreatorId，无当前账号时返回 1
     */
    fun getCurrentCreatorId(): Int {
        val account = getCurrentAccount()
        // Falls back to 1 whenever the lookup gives null.
        return account?.creatorId ?: 1
    }
}
