package cn.ixviro.memos.ui.timeline

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixviro.memos.data.model.Memo

/**
 * Item body for a lazy list called with a position; index must be a valid index into items, and
 * displayList must hold at least index entries because the previous entry is read from it.
 */
class TimelineScreenItemContent(
    private val items: List<Memo>,
    private val displayList: List<Memo>,
    private val cardBg: Color,
    private val textColor: Color,
    private val subTextColor: Color,
    private val primaryGreen: Color,
    private val onMemoClick: (Memo, List<Memo>, Int) -> Unit,
    private val isDark: State<Boolean>,
    private val selectedImageIndex: MutableState<Int?>,
    private val currentImageUrls: MutableState<List<String>>,
    private val showImageViewer: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val memo = items[index]
        // Index 0 always starts a year; otherwise the year is compared with the preceding
        // displayList entry.
        val isFirstOfYear = index == 0 || !isSameYear(memo, displayList[index - 1])

        if (isFirstOfYear) {
            // Closes the previous year's group before the first memo of a new year
            if (index > 0) {
                YearDivider(
                    year = displayList[index - 1].displayTs.getYear(),
                    isDark = isDark.value
                )
                Spacer(modifier = Modifier.height(16.dp))
            }
        }

        MemoCard(
            memo = memo,
            index = index,
            displayList = displayList,
            isDark = isDark.value,
            cardBg = cardBg,
            textColor = textColor,
            subTextColor = subTextColor,
            primaryGreen = primaryGreen,
            onMemoClick = onMemoClick,
            onImageClick = remember {
                { imageIndex: Int, urls: List<String> ->
                    selectedImageIndex.value = imageIndex
                    currentImageUrls.value = urls
                    // Index and urls are set before the flag so the viewer opens with its data
                    // already in place.
                    showImageViewer.value = true
                }
            }
        )

        Spacer(modifier = Modifier.height(16.dp))
    }
}
