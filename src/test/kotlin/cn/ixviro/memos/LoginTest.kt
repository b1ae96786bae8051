/*
 * Robolectric tests of the login screen against StubServer. They cover token sign-in, password
 * sign-in whose session must survive a relaunch, and a chain of refused attempts that must leave
 * no account. type() finds a field by its label text, so the label must be part of the field's
 * semantics.
 */
package cn.ixviro.memos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    private fun signIn() = rule.onNodeWithText("登录").performClick()

    @Test fun tokenSignInOpensAdminsTimeline() = StubServer().use { stub ->
        launchMain().use {
            rule.waitForText("登录 Memos")
            type("服务器地址", stub.url)
            type("访问令牌", "token-admin")
            signIn()
            rule.waitForText("私人笔记：记得买菜", substring = true)
            rule.onNodeWithText("登录 Memos").assertDoesNotExist()
            val account = AccountManager.getCurrentAccount()!!
            assertEquals("admin", account.username)
            assertEquals(stub.url, account.host)
        }
    }

    @Test fun passwordSignInKeepsItsSessionAcrossLaunches() = StubServer().use { stub ->
        val protectedMemo = "只给登录用户看的笔记"
        val httpLog = mutableListOf<String>()
        // A handler on the OkHttp logger collects every logged message. The test can then require
        // that traffic was logged and that the password never appears in it.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { httpLog += record.message }
            override fun flush() {}
            override fun close() {}
        })
        launchMain().use {
            rule.waitForText("登录 Memos")
            rule.onNodeWithText("密码登录").performClick()
            type("服务器地址", stub.url)
            type("用户名", "xiaoming")
            type("密码", "pass456")
            signIn()
            rule.waitForText(protectedMemo)
            val account = AccountManager.getCurrentAccount()!!
            assertEquals("xiaoming", account.username)
            assertTrue(account.isPasswordLogin)
            assertTrue(AccountManager.getAccountCookies(account.key).isNotEmpty())
            assertTrue(httpLog.isNotEmpty())
            assertTrue(httpLog.none { "pass456" in it })
        }
        // A second launch with no sign-in reaches the protected memo only if the stored account
        // and its cookies are restored.
        launchMain().use { rule.waitForText(protectedMemo) }
    }

    @Test fun refusedSignInsStayOnLogin() = StubServer().use { stub ->
        launchMain().use {
            rule.waitForText("登录 Memos")
            // Each press checks the next missing or wrong input in turn: empty host, empty token,
            // rejected token, then a rejected password.
            signIn()
            rule.waitForText("请输入服务器地址")
            type("服务器地址", stub.url)
            signIn()
            rule.waitForText("请输入访问令牌")
            type("访问令牌", "token-wrong")
            signIn()
            rule.waitForText("❌ 获取用户信息失败", substring = true)
            rule.onNodeWithText("密码登录").performClick()
            type("用户名", "xiaoming")
            type("密码", "wrong")
            signIn()
            rule.waitForText("❌ 登录失败", substring = true)
            rule.onNodeWithText("登录 Memos").assertExists()
            assertNull(AccountManager.getCurrentAccount())
        }
    }
}
