/*
 * Builds the profile screen in Jetpack Compose. It loads the first user and that user's memos
 * once, then derives a heatmap and four counters from the memo list, and offers theme, language
 * and logout actions. All screen state lives in remembered variables inside ProfileScreen. The
 * theme and language flags are collected from ThemeManager flows, so changing either one
 * recomposes every colour and label. The load effect fills currentUser and memos before it clears
 * isLoading, which swaps the spinner for the list. HeatmapWidget groups the same memos by local
 * calendar day, and StatItem draws one counter.
 */
package cn.ixviro.memos.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixviro.memos.R
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.theme.ThemeManager
import kotlinx.coroutines.CancellationException

/**
 * Hands navigation back through the three callbacks; onLogout is called only after the memos_prefs
 * file has been cleared in the confirm dialog.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onLogout: () -> Unit, onAccountManage: () -> Unit) {
    val context = LocalContext.current
    var memos by remember { mutableStateOf<List<Memo>>(emptyList()) }
    var currentUser by remember { mutableStateOf<User?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showLangDialog by remember { mutableStateOf(false) }

    // Both flags are read on every recomposition, so any ThemeManager change made from this screen
    // redraws the colours and labels below at once.
    val isDark by ThemeManager.isDark.collectAsState()
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()

    // Keyed on Unit, so this loads once while the screen stays in composition. Any failure,
    // including a missing client, is shown in a toast. isLoading still drops to false, and the
    // screen then shows empty stats and the placeholder name.
    LaunchedEffect(Unit) {
        try {
            // Turning a null client into an exception sends it down the same catch path as a
            // network failure.
            val api = MemosClient.instance ?: throw IllegalStateException("未初始化")
            // Get current user info from user list
            val users = api.getUsers()
            // Only the first user in the returned list counts as the current user; an empty list
            // leaves currentUser null and memos empty.
            if (users.isNotEmpty()) {
                val user = users[0]
                currentUser = user
                val prefs = context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
                // The id is stored under creator_id in memos_prefs, the same file that the logout
                // confirm button clears. apply() writes asynchronously.
                prefs.edit().putInt("creator_id", user.id).apply()
                // Load memos for heatmap
                val list = api.getMemos(user.id, 1000)
                memos = list
            }
        } catch (e: Exception) {
            // Cancellation is skipped so that leaving the screen mid-load shows no toast. When the
            // message is null, the exception itself is printed.
            if (e !is CancellationException) Toast.makeText(context, Strings.toTraditional("加载失败: ${e.message ?: e}", isTraditional), Toast.LENGTH_SHORT).show()
        }
        // Runs after both success and a caught failure, so the spinner never stays up once the
        // effect finishes.
        isLoading = false
    }

    // Confirming clears every key in memos_prefs, including creator_id, before onLogout runs. The
    // dialog flag is not reset here, so it stays shown if the caller keeps this screen.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = { TextButton(onClick = {
                context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE).edit().clear().apply()
                onLogout()
            }) { Text(Strings.toTraditional("确定", isTraditional), color = Color(0xFFFF5050)) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text(Strings.toTraditional("取消", isTraditional), color = Color(0xFF07C160)) } },
            title = { Text(Strings.toTraditional("退出登录", isTraditional), color = Color.White) },
            text = { Text(Strings.toTraditional("确定退出？", isTraditional), color = Color.White.copy(alpha = 0.7f)) },
            containerColor = Color(0xFF2C2C2E)
        )
    }

    // There is no confirm button; tapping an option applies it right away and closes the dialog.
    if (showLangDialog) {
        AlertDialog(
            onDismissRequest = { showLangDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLangDialog = false }) { Text(Strings.toTraditional("取消", isTraditional), color = Color(0xFF07C160)) } },
            title = { Text(Strings.toTraditional("切换语言", isTraditional), color = Color.White) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair holds a label and the isTraditional value it selects. A row is
                    // highlighted when its value equals the current flag, and the second label's
                    // spelling follows the current setting.
                    listOf(Pair("简体中文", false), Pair(if (isTraditional) "繁體中文" else "繁体中文", true)).forEach { (label, value) ->
                        val selected = isTraditional == value
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color(0xFF07C160).copy(alpha = 0.2f) else Color(0xFF3C3C3E))
                                .clickable { ThemeManager.setTraditionalChinese(context, value); showLangDialog = false }
                                .padding(16.dp)
                        ) {
                            Text(Strings.toTraditional(label, isTraditional), color = if (selected) Color(0xFF07C160) else Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            },
            containerColor = Color(0xFF2C2C2E)
        )
    }

    // Palette chosen from isDark; these values are passed down to the cards and to StatItem.
    val bgColor = if (isDark) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (isDark) Color.White else Color(0xFF1A1A1A)
    val subTextColor = if (isDark) Color.White.copy(alpha = 0.5f) else Color(0xFF616161)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Strings.toTraditional("我的", isTraditional), color = textColor) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, Strings.toTraditional("返回", isTraditional), tint = textColor)
                    }
                },
                actions = {
                    IconButton(onClick = onAccountManage) {
                        Image(
                            painterResource(R.drawable.ic_account_switch),
                            Strings.toTraditional("账户管理", isTraditional),
                            modifier = Modifier.size(24.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgColor)
            )
        },
        containerColor = bgColor
    ) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF07C160))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Avatar + Name
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The avatar is a fixed drawable; only the name below comes from the
                        // loaded user.
                        Image(painterResource(R.drawable.ic_profile_avatar), "头像", modifier = Modifier.size(80.dp).clip(RoundedCornerShape(40.dp)))
                        Spacer(Modifier.height(12.dp))
                        // Falls back to a placeholder label while currentUser is null, for example
                        // after an empty user list or a failed load.
                        Text(currentUser?.nickname ?: Strings.toTraditional("用户名称", isTraditional), color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Heatmap widget
                item {
                    HeatmapWidget(memos, isDark, isTraditional)
                }
                // Stats
                item {
                    // Counts resources with a non-empty externalLink across all memos, and a null
                    // resourceList counts as zero. Example: memos with 3, 0 and null linked
                    // resources give 3.
                    val imgCount = memos.sumOf { it.resourceList?.count { r -> !r.externalLink.isNullOrEmpty() } ?: 0 }
                    // Each memo uses displayTs if positive, else createdTs if positive. Memos with
                    // neither are dropped, and an empty result gives 0.
                    val earliest = memos.mapNotNull { it.displayTs.takeIf { ts -> ts > 0 } ?: it.createdTs.takeIf { ts -> ts > 0 } }.minOrNull() ?: 0L
                    // Timestamps are compared with milliseconds divided by 1000, so they are
                    // treated as seconds; integer division keeps whole days. Example: earliest =
                    // now − 864000 s gives 864000 / 86400 = 10. An earliest of 0 shows 0.
                    val days = if (earliest > 0) ((System.currentTimeMillis() / 1000 - earliest) / 86400).toInt() else 0
                    // Captures the text after '@' up to the next '·', with no whitespace or '·'
                    // inside it. Example: "@Beijing·Park" yields "Beijing". The set counts each
                    // distinct name once across all memos.
                    val cityRegex = Regex("@([^·\\s]+)·")
                    val citySet = mutableSetOf<String>()
                    memos.forEach { memo ->
                        cityRegex.findAll(memo.content ?: "").forEach { match ->
                            val city = match.groupValues[1].trim()
                            if (city.isNotEmpty()) citySet.add(city)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg).padding(20.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top
                    ) {
                        // The four counters are, in order, days since the earliest memo, memo
                        // count, distinct place names and linked resources; the numbers also go
                        // through the language conversion.
                        StatItem(Strings.toTraditional(days.toString(), isTraditional), Strings.toTraditional("天时光", isTraditional), textColor, subTextColor)
                        StatItem(Strings.toTraditional(memos.size.toString(), isTraditional), Strings.toTraditional("条记录", isTraditional), textColor, subTextColor)
                        StatItem(Strings.toTraditional(citySet.size.toString(), isTraditional), Strings.toTraditional("座城市", isTraditional), textColor, subTextColor)
                        StatItem(Strings.toTraditional(imgCount.toString(), isTraditional), Strings.toTraditional("张图片", isTraditional), textColor, subTextColor)
                    }
                }
                // Theme toggle
                item {
                    // The label names the theme the tap will switch to, not the current one.
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
                            .clickable { ThemeManager.toggle(context) }.padding(16.dp), contentAlignment = Alignment.Center
                    ) { Text(Strings.toTraditional(if (isDark) "切换到浅色主题" else "切换到深色主题", isTraditional), color = textColor, fontSize = 16.sp) }
                }
                // Language toggle
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
                            .clickable { showLangDialog = true }.padding(16.dp), contentAlignment = Alignment.Center
                    ) { Text(Strings.toTraditional(if (isTraditional) "当前：繁体中文" else "当前：简体中文", isTraditional), color = textColor, fontSize = 16.sp) }
                }
                // Logout
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
                            .clickable { showLogoutDialog = true }.padding(16.dp), contentAlignment = Alignment.Center
                    ) { Text(Strings.toTraditional("退出登录", isTraditional), color = Color(0xFFFF5050), fontSize = 16.sp) }
                }
            }
        }
    }
}

/**
 * Draws a 7-row by 26-column grid covering the 182 days that end today. Each cell is green if any
 * memo that day has a linked resource, blue if that day has only memos without one, and empty
 * otherwise.
 */
@Composable
fun HeatmapWidget(memos: List<Memo>, isDark: Boolean, isTraditional: Boolean) {
    // now is the last millisecond of today in the device time zone; each cell's date is counted
    // back from it.
    val now = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 23); set(java.util.Calendar.MINUTE, 59); set(java.util.Calendar.SECOND, 59); set(java.util.Calendar.MILLISECOND, 999) }
    val cardBg = if (isDark) Color(0xFF1C1C1E) else Color.White
    val emptyCellColor = if (isDark) Color(0xFF2C2C2E) else Color(0xFFE8E8E8)
    val textCellBlue = if (isDark) Color(0xFF1A3A5C) else Color(0xFFB3D9FF)
    val imgCellGreen = Color(0xFF07C160)

    // Keys use the form year-month-day with a 1-based month and no zero padding, built exactly
    // like the cell keys below so that the two match.
    val dayTypeMap = mutableMapOf<String, String>()
    memos.forEach { memo ->
        val ts = memo.displayTs.takeIf { it > 0 } ?: memo.createdTs.takeIf { it > 0 } ?: return@forEach
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts * 1000 }
        val key = "${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.MONTH) + 1}-${cal.get(java.util.Calendar.DAY_OF_MONTH)}"
        val hasImage = memo.resourceList?.any { !it.externalLink.isNullOrEmpty() } == true
        // "img" always overwrites, while "text" is written only into an empty slot. A day with any
        // linked resource therefore ends green whatever the memo order.
        if (hasImage) dayTypeMap[key] = "img" else if (!dayTypeMap.containsKey(key)) dayTypeMap[key] = "text"
    }

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (row in 0 until 7) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until 26) {
                    // Days back from today: the bottom-right cell (col 25, row 6) is 0, and the
                    // top-left cell (col 0, row 0) is 25*7+6 = 181. Example: col 24, row 3 gives
                    // 7+3 = 10 days ago. Each column is seven consecutive days, not aligned to
                    // calendar weeks.
                    val offset = (25 - col) * 7 + (6 - row)
                    val cal = java.util.Calendar.getInstance()
                    cal.timeInMillis = now.timeInMillis
                    cal.add(java.util.Calendar.DAY_OF_YEAR, -offset)
                    cal.set(java.util.Calendar.HOUR_OF_DAY, 12)
                    cal.set(java.util.Calendar.MINUTE, 0)
                    cal.set(java.util.Calendar.SECOND, 0)
                    cal.set(java.util.Calendar.MILLISECOND, 0)
                    val isFuture = cal.timeInMillis > now.timeInMillis
                    val key = "${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.MONTH) + 1}-${cal.get(java.util.Calendar.DAY_OF_MONTH)}"
                    val color = if (isFuture) emptyCellColor else when (dayTypeMap[key]) {
                        "img" -> imgCellGreen
                        "text" -> textCellBlue
                        else -> emptyCellColor
                    }
                    // weight(1f) splits the row width evenly among the 26 cells, and aspectRatio
                    // keeps them square, so the grid height follows the card width.
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(color)
                    )
                }
            }
        }
    }
}

/**
 * Shows a bold value over a smaller label, both centred; the caller supplies already converted
 * strings and theme colours.
 */
@Composable
fun StatItem(value: String, label: String, textColor: Color, subTextColor: Color) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(1.dp))
        Text(label, color = subTextColor, fontSize = 11.sp)
    }
}
