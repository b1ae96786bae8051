/*
 * Robolectric tests of the profile screen, the multi-account manager and the memo update API. All
 * of them use one StubServer that @After closes. openProfile waits for a seeded memo, taps the
 * profile icon and waits for the admin's display name, so tests that use it seed the legacy
 * account first. Settings are checked both in SharedPreferences and after a relaunch, so they must
 * persist between launches.
 */
package cn.ixviro.memos

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.ixviro.memos.data.api.MemosApi.UpdateMemoRequest
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.model.MemosAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAccountsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()

    @After fun stop() = stub.close()

    private fun openProfile() {
        rule.waitForText("今天去了西湖", substring = true)
        rule.onNodeWithContentDescription("我的").performClick()
        rule.waitForText("管理员")
    }

    @Test fun profileShowsStatsKeepsThemeAndLanguageAndLogsOut() {
        seedLegacyAccount(stub.url)
        launchMain().use {
            openProfile()
            // admin's memos 1-3: one city (杭州), no images
            rule.onNodeWithText("3").assertExists()
            rule.onNodeWithText("1").assertExists()
            rule.onNodeWithText("切换到浅色主题").performClick()
            rule.onNodeWithText("切换到深色主题").assertExists()
            // After switching, later texts are converted too, so the relaunch expects traditional
            // labels such as 退出登入.
            rule.onNodeWithText("当前：简体中文").performClick()
            rule.onNodeWithText("繁体中文").performClick()
            rule.onNodeWithText("當前：繁體中文").assertExists()
        }
        val prefs = appContext.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
        // The defaults passed are the opposite of the expected values, so a key that was never
        // written fails the check.
        assertFalse(prefs.getBoolean("dark_theme", true))
        assertTrue(prefs.getBoolean("traditional_chinese", false))
        launchMain().use {
            openProfile()
            rule.onNodeWithText("當前：繁體中文").assertExists()
            rule.onNodeWithText("切換到深色主題").assertExists()
            rule.onNodeWithText("退出登入").performClick()
            rule.onNodeWithText("確定").performClick()
            rule.waitForText("登入 Memos")
        }
    }

    /**
     * Signs in by password, then adds the admin from the account manager. Only the token is typed
     * for the admin, so the add flow must keep the server address.
     */
    @Test fun accountsListAddByTokenSwitchAndDelete() {
        launchMain().use {
            rule.waitForText("登录 Memos")
            rule.onNodeWithText("服务器地址").performTextInput(stub.url)
            rule.onNodeWithText("密码登录").performClick()
            rule.onNodeWithText("用户名").performTextInput("xiaoming")
            rule.onNodeWithText("密码").performTextInput("pass456")
            rule.onNodeWithText("登录").performClick()
            rule.waitForText("只给登录用户看的笔记")
            val xiaoming = AccountManager.getCurrentAccount()!!
            val cookies = AccountManager.getAccountCookies(xiaoming.key)
            rule.onNodeWithContentDescription("我的").performClick()
            rule.waitForText("小明")
            rule.onNodeWithContentDescription("账户管理").performClick()
            rule.onNodeWithContentDescription("添加账号").performClick()
            rule.waitForText("登录 Memos")
            rule.onNode(hasSetTextAction() and hasText("访问令牌")).performTextInput("token-admin")
            rule.onNodeWithText("登录").performClick()
            openProfile()
            assertEquals("admin" to "token-admin", AccountManager.getCurrentAccount()!!.let { it.username to it.accessToken })
            // Adding a second account must leave the first account and its cookies unchanged.
            assertEquals(xiaoming, AccountManager.getAllAccounts().find { it.key == xiaoming.key })
            assertEquals(cookies, AccountManager.getAccountCookies(xiaoming.key))
            rule.onNodeWithContentDescription("账户管理").performClick()
            rule.onNodeWithText("密码登录").assertExists()
            // Tapping an account in the list switches to it and returns to the timeline.
            rule.onNodeWithText("xiaoming").performClick()
            rule.waitForText("只给登录用户看的笔记")
            assertEquals("xiaoming", AccountManager.getCurrentAccount()!!.username)
            rule.onNodeWithContentDescription("我的").performClick()
            rule.waitForText("小明")
            rule.onNodeWithContentDescription("账户管理").performClick()
            // Deleting the admin, which is not current, leaves only the password account.
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("admin").assertDoesNotExist()
            assertEquals(listOf("xiaoming"), AccountManager.getAllAccounts().map { it.username })
            rule.onNodeWithText("退出").performClick()
            rule.onNodeWithText("确定退出当前账号？").assertExists()
            rule.onNodeWithText("确定").performClick()
            rule.waitForText("只给登录用户看的笔记")
        }
    }

    @Test fun updateMemoEditsAndArchivesOnTheServer() {
        seedLegacyAccount(stub.url)
        launchMain().use {
            rule.waitForText("今天去了西湖", substring = true)
            runBlocking {
                val api = MemosClient.instance!!
                // The edit must change both content and visibility on the server.
                val edited = api.updateMemo(1, UpdateMemoRequest(content = "改过的内容", visibility = "PRIVATE"))
                assertEquals("改过的内容", edited.content)
                assertEquals("PRIVATE", edited.visibility)
                // Archiving memo 3 drops it from getMemos, and the remaining ids come back as 2
                // then 1.
                api.updateMemo(3, UpdateMemoRequest(rowStatus = "ARCHIVED"))
                assertEquals(listOf(2, 1), api.getMemos(1).map { it.id })
            }
        }
    }

    @Test fun legacyAccountMovesOnceAndDeletingTheCurrentPicksAnother() {
        // init turns the legacy single-account keys into an account keyed as username@host.
        seedLegacyAccount("http://old.example")
        AccountManager.init(appContext)
        val legacy = AccountManager.getCurrentAccount()!!
        assertEquals("admin@http://old.example" to "token-admin", legacy.key to legacy.accessToken)
        val other = MemosAccount("xiaoming@http://old.example", "http://old.example", "xiaoming", "token-xiaoming", 2, false, lastUsed = 0)
        AccountManager.addOrUpdateAccount(other)
        // A second init must not import the legacy entry again, so the count stays at two.
        AccountManager.init(appContext)
        assertEquals(2, AccountManager.getAllAccounts().size)
        // Deleting the current account makes the remaining one current.
        AccountManager.deleteAccount(legacy.key)
        assertEquals(other.key, AccountManager.getCurrentAccount()!!.key)
        assertNull(AccountManager.getAllAccounts().find { it.key == legacy.key })
    }
}
