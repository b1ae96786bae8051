/*
 * Renders memo text as plain Compose Text lines in a column rather than parsing Markdown. It
 * strips @ mentions, turns blank lines into 6dp spacers and drops the "#" from tags.
 */
package cn.ixviro.memos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MarkdownText(
    content: String,
    modifier: Modifier = Modifier,
) {
    // Removes "@" runs up to whitespace or "#", so "@bob#x" leaves "#x". The trim means blank
    // lines at the start or end produce no spacers.
    val cleaned = content.replace(Regex("@[^\\s#]+"), "").trim()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        cleaned.split("\n").forEach { line ->
            if (line.trim().isEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                return@forEach
            }
            val displayLine = line.replace(Regex("#(\\S+)")) { match -> match.groupValues[1] }
            Text(
                text = displayLine,
                color = Color(0xFFE5E5E5),
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }
    }
}
