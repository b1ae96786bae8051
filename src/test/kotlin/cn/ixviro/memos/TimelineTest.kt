package cn.ixviro.memos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cn.ixviro.memos.data.api.MemosApi
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.repository.WeatherRepository
import cn.ixviro.memos.ui.timeline.getYear
import cn.ixviro.memos.ui.timeline.isSameYear
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val newYear = 1735660800L // 2025-01-01 00:00 Asia/Shanghai

    // memo 01 is 2025-01-05 noon, one a day backwards: memo 05 is 2025-01-01, memo 45 is 2024-11-22.
    private fun timeline(body: () -> Unit) {
        val file = File.createTempFile("memos", ".tsv")
        file.writeText((1..45).joinToString("\n") { i ->
            val content = "memo %02d".format(i) + if (i == 7) " **粗体** [链接](http://x.example) #标签" else ""
            "$i\tadmin\t${newYear + 43200 + (5 - i) * 86400L}\t${if (i % 2 == 1) "PUBLIC" else "PRIVATE"}\tNORMAL\t$content"
        })
        try {
            StubServer(file).use { stub ->
                seedLegacyAccount(stub.url)
                launchMain().use { rule.waitForText("memo 01"); body() }
            }
        } finally { file.delete() }
    }

    private val list get() = rule.onNode(hasScrollToIndexAction())
    private fun bounds(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot()

    @Test fun pagingLoadsTheOldestMemosOnceEach() = timeline {
        assertTrue(bounds("memo 01").top < bounds("memo 02").top)
        rule.onNodeWithText("memo 41").assertDoesNotExist()
        list.performScrollToIndex(40) // the "上拉加载更多" row
        rule.waitForText("memo 41")
        val seen = mutableSetOf<String>()
        for (i in 0 until 45) {
            list.performScrollToIndex(i)
            rule.onAllNodesWithText("memo ", substring = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty()
                    .forEach { t -> seen += Regex("memo \\d\\d").findAll(t.text).map { it.value } }
            }
        }
        assertEquals((1..45).map { "memo %02d".format(it) }.toSet(), seen)
        assertThrows(IllegalArgumentException::class.java) { list.performScrollToIndex(45) }
    }

    @Test fun yearDividerClosesTheNewerYear() = timeline {
        list.performScrollToIndex(4)
        val divider = bounds("2025")
        assertTrue(bounds("memo 05").bottom <= divider.top && divider.bottom <= bounds("memo 06").top)
    }

    @Test fun visibilityChipsNarrowTheList() = timeline {
        rule.onNodeWithText("公开").performClick()
        rule.onNodeWithText("memo 01").assertExists()
        rule.onNodeWithText("memo 02").assertDoesNotExist()
        rule.onNodeWithText("私密").performClick()
        rule.onNodeWithText("memo 02").assertExists()
        rule.onNodeWithText("memo 01").assertDoesNotExist()
    }

    @Test fun searchWithoutMatchSaysSo() = timeline {
        rule.onNodeWithText("输入关键字").performTextInput("没有这个词")
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("未找到匹配的贴文")
    }

    @Test fun pullDownAtTheTopReloads() = timeline {
        runBlocking { MemosClient.instance!!.createMemo(MemosApi.CreateMemoRequest(1, "刚写的笔记")) }
        rule.onNodeWithText("刚写的笔记").assertDoesNotExist()
        list.performTouchInput { down(Offset(centerX, 10f)); moveBy(Offset(0f, 300f)); up() }
        rule.waitForText("刚写的笔记")
    }

    @Test fun cardShowsItsDaysWeatherAndRenderedMarkdown() = timeline {
        rule.waitForText("晴 12°/3°")
        rule.onNode(hasText("memo 05") and hasText("晴 12°/3°")).assertExists()
        // the day key follows Asia/Shanghai: 2024-12-31 23:59:59 there has no weather row
        assertEquals("晴", WeatherRepository.getWeatherForTimestamp(newYear)?.condition)
        assertEquals(null, WeatherRepository.getWeatherForTimestamp(newYear - 1))
        list.performScrollToIndex(6)
        rule.onNode(hasText("memo 07 粗体 链接 #标签") and hasText("标签")).assertExists()
    }

    @Test fun yearsFollowShanghaiTime() {
        assertEquals(2025, newYear.getYear())
        assertEquals(2024, (newYear - 1).getYear())
        fun memo(ts: Long) = Memo(id = 1, creatorId = 1, displayTs = ts, content = "", visibility = "PUBLIC")
        assertFalse(isSameYear(memo(newYear), memo(newYear - 1)))
    }
}
