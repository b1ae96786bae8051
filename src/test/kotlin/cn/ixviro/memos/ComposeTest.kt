/*
 * Robolectric UI tests for composing memos against a StubServer seeded with a legacy account. One
 * test publishes a private memo with two picked images and checks both the timeline and the
 * server's stored copy. The other checks that empty content is refused and nothing is stored.
 * memos() reads the server's list directly over HTTP with the admin token, so the checks do not go
 * through the app's own client. Each test seeds the account before launchMain so the app opens on
 * the timeline.
 */
package cn.ixviro.memos

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun memos(stub: StubServer): List<JSONObject> {
        // limit=50 covers every seeded memo, so first {} and size see the whole list.
        val c = URL("${stub.url}/api/v1/memo?creatorId=1&limit=50").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer token-admin")
        val a = JSONArray(c.inputStream.bufferedReader().readText())
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun waitForIcon(desc: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    private fun openCompose() {
        // Waiting for a seeded memo makes sure the timeline has loaded before publish is pressed.
        // The compose screen counts as open once its topic icon exists.
        rule.waitForText("今天去了西湖", substring = true)
        rule.onNodeWithContentDescription("发布").performClick()
        waitForIcon("话题")
    }

    @Test fun publishesPrivateMemoWithTwoImages() = StubServer().use { stub ->
        seedLegacyAccount(stub.url)
        launchMain().use { scenario ->
            openCompose()
            rule.onNode(hasSetTextAction()).performTextInput("带图的私密笔记")
            rule.onNodeWithText("私密").performClick()
            rule.onNodeWithContentDescription("图片").performClick()
            val dir = Files.createTempDirectory("imgs").toFile()
            val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
            val uris = listOf("a.png", "b.png").map { Uri.fromFile(File(dir, it).apply { writeBytes(png) }) }
            // The image button starts a GET_CONTENT request. The test answers it through the
            // Robolectric shadow, putting both file URIs in one ClipData as a multi-select result.
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
                val clip = ClipData.newRawUri("images", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
            }
            rule.onNodeWithText("发布").performClick()
            rule.waitForText("发布成功")
            // The publish icon reappearing means the app is back on the timeline.
            waitForIcon("发布")
            rule.waitForText("带图的私密笔记")
            // The second of the two images is tapped, so the viewer's counter must read 2 / 2.
            rule.onAllNodesWithContentDescription("图片").assertCountEquals(2)[1].performClick()
            rule.waitForText("查看大图")
            rule.onNodeWithText("2 / 2").assertExists()
        }
        val memo = memos(stub).first { it.getString("content") == "带图的私密笔记" }
        assertEquals("PRIVATE", memo.getString("visibility"))
        assertEquals(2, memo.getJSONArray("resourceList").length())
    }

    @Test fun emptyContentIsRejected() = StubServer().use { stub ->
        seedLegacyAccount(stub.url)
        launchMain().use {
            openCompose()
            rule.onNodeWithText("发布").performClick()
            rule.waitForText("内容不能为空")
        }
        // Three is the seeded memo count, so an unchanged total shows that nothing was posted.
        assertEquals(3, memos(stub).size)
    }
}
