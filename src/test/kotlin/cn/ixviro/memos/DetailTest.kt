/*
 * Robolectric tests of the memo detail screen reached by tapping a timeline card. They cover
 * moving between memos with buttons and swipes, showing coordinates for a place tag or the reason
 * none can be shown, and copying or opening the memo link. openDetail seeds the legacy account,
 * launches the app, taps the card containing the given text and waits for the detail text before
 * running the body inside the launched scenario. button() matches text together with a click
 * action, so plain labels with the same words are skipped.
 */
package cn.ixviro.memos

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun openDetail(stub: StubServer, card: String, detailText: String, test: () -> Unit) {
        seedLegacyAccount(stub.url)
        launchMain().use {
            rule.waitForText(card, substring = true)
            rule.onNodeWithText(card, substring = true).performClick()
            rule.waitForText(detailText)
            test()
        }
    }

    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    // One fast swipe of three large moves goes one memo on.
    private fun swipe(dx: Float) = rule.onNodeWithText("右滑上篇 · 左滑下篇").performTouchInput {
        // A negative dx moves left, which the hint text ties to the next memo.
        down(center); repeat(3) { moveBy(Offset(dx, 0f)) }; up()
    }

    @Test fun movesBetweenMemosWithButtonsAndSwipes() = StubServer().use { stub ->
        openDetail(stub, "读书笔记", "读书笔记 读书") {
            // The first memo reached has no previous one, so its button starts disabled.
            button("上篇").assertIsNotEnabled()
            button("下篇").performClick()
            rule.waitForText("私人笔记：记得买菜")
            button("上篇").assertIsEnabled().performClick()
            rule.waitForText("读书笔记 读书")
            swipe(-150f)
            rule.waitForText("私人笔记：记得买菜")
            swipe(150f)
            rule.waitForText("读书笔记 读书")
        }
    }

    @Test fun showsMapCoordinatesOrWhyNot() {
        // Timestamps fall from line to line, and the test expects 下篇 to walk from the lake memo to
        // the polar one and then to the memo without a place.
        val memos = File.createTempFile("memos", ".tsv").apply {
            writeText(
                "1\tadmin\t1735700000\tPUBLIC\tNORMAL\t今天去了西湖 #旅行 @杭州·西湖\n" +
                    "2\tadmin\t1735600000\tPUBLIC\tNORMAL\t南极科考 @南极·站\n" +
                    "3\tadmin\t1735500000\tPUBLIC\tNORMAL\t没有地点的笔记\n"
            )
        }
        StubServer(memos).use { stub ->
            openDetail(stub, "今天去了西湖", "今天去了西湖 旅行") {
                rule.waitForText("杭州")
                button("显示地图").performClick()
                rule.waitForText("120.153576, 30.287459")
                button("下篇").performClick()
                rule.waitForText("南极")
                button("显示地图").performClick()
                // A place the lookup cannot resolve shows a not-found message, while a memo
                // without a place tag disables the map button altogether.
                rule.waitForText("未找到该地址", substring = true)
                button("下篇").performClick()
                rule.waitForText("未知位置")
                button("显示地图").assertIsNotEnabled()
            }
        }
    }

    @Test fun copiesAndOpensTheMemoLink() = StubServer().use { stub ->
        openDetail(stub, "读书笔记", "读书笔记 读书") {
            // The expected link is the server address plus /m/ and the memo id, 3 here.
            val link = "${stub.url}/m/3"
            rule.onNodeWithContentDescription("复制链接").performClick()
            rule.waitForText("复制成功")
            val clipboard = appContext.getSystemService(ClipboardManager::class.java)!!
            assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
            button("在浏览器打开").performClick()
            // The browser intent is recorded on the Application's shadow, so it must be started
            // from the application context.
            val intent = shadowOf(appContext as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(link, intent.data.toString())
        }
    }
}
