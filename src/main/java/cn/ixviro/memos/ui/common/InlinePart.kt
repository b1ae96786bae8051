/*
 * Splits a string into a flat list of plain text, link, bold and tag segments. Each pass of the
 * loop runs all three regexes from the current position and takes the earliest match. It emits the
 * text before that match, then the match as a segment, and jumps past it. Text after the last
 * match becomes one trailing Text segment. The input and result are logged at debug level.
 */
package cn.ixviro.memos.ui.common

import android.util.Log

sealed class InlinePart {
    data class Text(val text: String) : InlinePart()
    data class Link(val text: String, val url: String) : InlinePart()
    data class Bold(val text: String) : InlinePart()
    data class Tag(val text: String) : InlinePart()
}

/**
 * Empty input never enters the loop and returns an empty list. For example, "a **b** #c" yields
 * Text("a "), Bold("b"), Text(" "), Tag("c").
 */
fun parseInlineParts(text: String): List<InlinePart> {
    val parts = mutableListOf<InlinePart>()
    var currentIndex = 0
    val length = text.length

    // 正则表达式
    val linkRegex = "\\[([^\\]]+)\\]\\(([^)]+)\\)".toRegex()
    // The lazy quantifier makes "**a** **b**" two bold runs rather than one spanning both.
    val boldRegex = "\\*\\*(.*?)\\*\\*".toRegex()
    // A tag is "#" plus one or more CJK ideographs, word characters or hyphens, so the tag text is
    // never empty.
    val tagRegex = "#[\\u4e00-\\u9fa5\\w-]+".toRegex()

    while (currentIndex < length) {
        // 在当前位置查找最近的语法标记
        val linkMatch = linkRegex.find(text, currentIndex)
        val boldMatch = boldRegex.find(text, currentIndex)
        val tagMatch = tagRegex.find(text, currentIndex)

        // 收集所有找到的标记
        val allMatches = listOfNotNull(
            linkMatch?.let { Triple(it, "link", it.range.first) },
            boldMatch?.let { Triple(it, "bold", it.range.first) },
            tagMatch?.let { Triple(it, "tag", it.range.first) }
        ).filter { it.third >= currentIndex }

        if (allMatches.isEmpty()) {
            // 没有更多标记，添加剩余文本
            if (currentIndex < length) {
                parts.add(InlinePart.Text(text.substring(currentIndex)))
            }
            break
        }

        // 找到最早的标记
        val nearest = allMatches.sortedBy { it.third }.first()
        val (match, type, index) = nearest

        // 添加标记前的普通文本
        if (index > currentIndex) {
            val plainText = text.substring(currentIndex, index)
            if (plainText.isNotEmpty()) {
                parts.add(InlinePart.Text(plainText))
            }
        }

        // 处理找到的标记
        when (type) {
            "link" -> {
                val linkText = match.groupValues[1]
                val linkUrl = match.groupValues[2]
                if (linkText.isNotEmpty()) {
                    parts.add(InlinePart.Link(linkText, linkUrl))
                }
            }
            "bold" -> {
                val boldContent = match.groupValues[1]
                // "****" matches with empty content: nothing is added, but the index still moves
                // past it.
                if (boldContent.isNotEmpty()) {
                    parts.add(InlinePart.Bold(boldContent))
                }
            }
            "tag" -> {
                val tagContent = match.value.substring(1)
                if (tagContent.isNotEmpty()) {
                    parts.add(InlinePart.Tag(tagContent))
                }
            }
        }

        // 更新索引，跳过已处理的标记
        currentIndex = match.range.last + 1
    }

    // 调试日志
    Log.d("parseInlineParts", "Input: '$text'")
    Log.d("parseInlineParts", "Result: ${parts.size} parts")
    parts.forEachIndexed { i, part ->
        Log.d("parseInlineParts", "  [$i] $part")
    }

    return parts
}
