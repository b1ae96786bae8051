package cn.ixviro.memos.ui.timeline

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.ixviro.memos.R
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.repository.WeatherRepository
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.common.InlinePart
import cn.ixviro.memos.ui.common.ThumbnailCrop
import cn.ixviro.memos.ui.common.TimeUtils
import cn.ixviro.memos.ui.common.parseInlineParts
import cn.ixviro.memos.ui.theme.ThemeManager
import coil.compose.AsyncImage

// Set once WeatherRepository.loadWeather has run, so the cards look their day up again.
internal val weatherLoaded = mutableStateOf(false)

private val locationRegex = Regex("@([^\\s#]+)")

@Composable
fun MemoCard(
    memo: Memo,
    index: Int,
    displayList: List<Memo>,
    isDark: Boolean,
    cardBg: Color,
    textColor: Color,
    subTextColor: Color,
    primaryGreen: Color,
    onMemoClick: (Memo, List<Memo>, Int) -> Unit,
    onImageClick: (Int, List<String>) -> Unit
) {
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()
    val weather = if (weatherLoaded.value) WeatherRepository.getWeatherForTimestamp(memo.displayTs) else null
    val location = locationRegex.find(memo.content)?.groupValues?.get(1)
    val parts = parseInlineParts(memo.content.replace(locationRegex, "").trim())
    val tags = parts.filterIsInstance<InlinePart.Tag>().map { it.text }.distinct()
    val imageUrls = memo.resourceList.orEmpty().mapNotNull { it.externalLink?.takeIf { link -> link.isNotEmpty() } }
    val text = buildAnnotatedString {
        parts.forEach { part ->
            when (part) {
                is InlinePart.Text -> append(part.text)
                is InlinePart.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part.text) }
                is InlinePart.Link -> withLink(LinkAnnotation.Url(part.url, TextLinkStyles(SpanStyle(color = primaryGreen, textDecoration = TextDecoration.Underline)))) { append(part.text) }
                is InlinePart.Tag -> withStyle(SpanStyle(color = primaryGreen)) { append("#${part.text}") }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
            .clickable { onMemoClick(memo, displayList, index) }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(TimeUtils.formatRelativeTime(memo.displayTs), color = subTextColor, fontSize = 12.sp)
            val isPublic = memo.visibility == "PUBLIC"
            Image(
                painterResource(if (isPublic) R.drawable.ic_public else R.drawable.ic_private),
                Strings.toTraditional(if (isPublic) "公开" else "私密", isTraditional),
                modifier = Modifier.size(14.dp)
            )
            Spacer(Modifier.weight(1f))
            if (weather != null) {
                Text("${weather.condition} ${weather.high}°/${weather.low}°", color = subTextColor, fontSize = 12.sp)
            }
        }
        if (text.isNotEmpty()) {
            Text(text, color = textColor, fontSize = 15.sp, lineHeight = 22.sp)
        }
        if (imageUrls.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                imageUrls.take(3).forEachIndexed { i, url ->
                    // The image is drawn taller than its frame and shifted up, so the crop keeps
                    // the upper middle of the picture.
                    Box(
                        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)).clipToBounds()
                            .background(if (isDark) Color(0xFF2C2C2E) else Color(0xFFE8E8E8))
                            .clickable { onImageClick(i, imageUrls) },
                        contentAlignment = ThumbnailCrop.ALIGNMENT
                    ) {
                        AsyncImage(
                            model = url,
                            contentDescription = Strings.toTraditional("图片", isTraditional),
                            contentScale = ContentScale.Crop,
                            alignment = ThumbnailCrop.ALIGNMENT,
                            modifier = Modifier.width(96.dp).height(96.dp * ThumbnailCrop.HEIGHT_FACTOR)
                                .offset(y = -ThumbnailCrop.VERTICAL_OFFSET_DP)
                        )
                    }
                }
            }
        }
        if (location != null || tags.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (location != null) {
                    Image(painterResource(R.drawable.ic_location), null, modifier = Modifier.size(14.dp))
                    Text(location, color = subTextColor, fontSize = 12.sp)
                }
                tags.forEach { tag ->
                    Image(painterResource(R.drawable.ic_topic), null, modifier = Modifier.size(14.dp))
                    Text(tag, color = primaryGreen, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun YearDivider(year: Int, isDark: Boolean) {
    val lineColor = if (isDark) Color.White.copy(alpha = 0.15f) else Color(0xFFBDBDBD)
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = lineColor)
        Text(
            "$year",
            color = if (isDark) Color.White.copy(alpha = 0.6f) else Color(0xFF616161),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = lineColor)
    }
}

// Full-screen pager over one memo's images, opened at the tapped one; a tap closes it.
@Composable
internal fun ImageViewer(urls: List<String>, index: Int, onDismiss: () -> Unit) {
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()
    val pagerState = rememberPagerState(initialPage = index.coerceIn(0, (urls.size - 1).coerceAtLeast(0))) { urls.size }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable { onDismiss() }.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(Strings.toTraditional("查看大图", isTraditional), color = Color.White, fontSize = 16.sp)
            Text("${pagerState.currentPage + 1} / ${urls.size}", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                AsyncImage(
                    model = urls[page],
                    contentDescription = Strings.toTraditional("查看大图", isTraditional),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
