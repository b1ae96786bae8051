/*
 * Checks that with no stored account the app opens on login, with the host field shown.
 */
package cn.ixviro.memos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun withNoAccountTheAppStartsAtLogin() {
        launchMain().use { scenario ->
            rule.waitForText("登录 Memos")
            rule.onNodeWithText("服务器地址").assertIsDisplayed()
            // Back on the login screen must finish the activity.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        }
    }
}
