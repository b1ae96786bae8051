/*
 * Draws the memo timeline, or goes to login once when no account is signed in. Local Compose state
 * is seeded from TimelineViewModel and then kept current by the loading helpers, pull-to-refresh
 * and a near-bottom trigger for paging. A server-side keyword search can replace the loaded list,
 * and the visibility chips filter whichever list is active, so search and filter combine. The
 * list, user, offset, hasMore and the two busy flags are MutableState objects passed by reference,
 * and the helpers write them from coroutines in this screen's scope.
 */
package cn.ixviro.memos.ui.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User
import cn.ixviro.memos.data.repository.WeatherRepository
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.theme.ThemeManager
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun TimelineScreen(
    onCompose: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    onMemoClick: (Memo, List<Memo>, Int) -> Unit
) {
    if (!AccountManager.isLoggedIn()) {
        // Returning early skips every remember below. The effect runs the logout callback once
        // after composition.
        LaunchedEffect(Unit) { onLogout() }
        return
    }
    val viewModel: TimelineViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // isDark is kept as a State object, not delegated, because that State itself is handed to the
    // item content.
    val isDark = ThemeManager.isDark.collectAsState()
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()

    val memos = remember { mutableStateOf<List<Memo>>(emptyList()) }
    val currentUser = remember { mutableStateOf<User?>(null) }
    val currentOffset = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf(FilterType.ALL) }
    var keyword by remember { mutableStateOf("") }
    // A null value means no search is active. An empty list means a search found nothing, and that
    // picks a different empty-state message below.
    var searchResults by remember { mutableStateOf<List<Memo>?>(null) }
    // These three are written by the item content when an image is tapped, and read here to show
    // the viewer.
    val selectedImageIndex = remember { mutableStateOf<Int?>(null) }
    val currentImageUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val showImageViewer = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // The view model's first page seeds the list, from the top; coming back to this screen
    // reloads it, so a memo just published shows first.
    LaunchedEffect(Unit) { if (viewModel.memos.isNotEmpty()) viewModel.refresh() }
    // This runs again whenever the view model publishes a new list or user, and it overwrites
    // anything loadMoreMemos appended. The offset and hasMore are rebuilt the way onRefresh builds
    // them: 40 memos give offset 40 and hasMore true.
    LaunchedEffect(viewModel.memos, viewModel.currentUser) {
        memos.value = viewModel.memos
        currentUser.value = viewModel.currentUser
        currentOffset.value = viewModel.memos.size
        hasMore.value = viewModel.memos.size == PAGE_SIZE
    }
    // Keyed on the first memo's id, so appending pages never scrolls. A reload whose newest memo
    // differs jumps back to the top.
    LaunchedEffect(memos.value.firstOrNull()?.id) { listState.scrollToItem(0) }
    // Keyed on the error value, so the same message published twice in a row shows only once.
    LaunchedEffect(viewModel.error) { viewModel.error?.let { showErrorSnackbar(snackbarHostState, it) } }
    LaunchedEffect(Unit) {
        WeatherRepository.loadWeather()
        weatherLoaded.value = true
    }
    // True once the last visible row is within the final three rows; for example, 42 rows with row
    // 39 visible. distinctUntilChanged lets only changes through, so the collector sees one true
    // for each arrival near the bottom rather than one per scroll frame.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 1 && last >= info.totalItemsCount - 3
        }.distinctUntilChanged()
            .collect(NearBottomCollector(hasMore, isLoadingMore, scope, currentUser, currentOffset, memos))
    }

    val bgColor = if (isDark.value) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDark.value) Color(0xFF1C1C1E) else Color.White
    val textColor = if (isDark.value) Color.White else Color(0xFF1A1A1A)
    val subTextColor = if (isDark.value) Color.White.copy(alpha = 0.5f) else Color(0xFF616161)
    val primaryGreen = Color(0xFF07C160)

    // Filtering works on the search results while a search is active, otherwise on the loaded
    // pages. Visibility strings must match exactly.
    val source = searchResults ?: memos.value
    val displayList = when (filter) {
        FilterType.ALL -> source
        FilterType.PUBLIC -> source.filter { it.visibility == "PUBLIC" }
        FilterType.PRIVATE -> source.filter { it.visibility == "PRIVATE" }
    }

    if (showImageViewer.value) {
        // The viewer opens at index 0 when no image index was recorded, and its callback closes
        // it.
        ImageViewer(currentImageUrls.value, selectedImageIndex.value ?: 0) { showImageViewer.value = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Memos", color = textColor, fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onCompose) {
                        Icon(Icons.Default.Edit, Strings.toTraditional("发布", isTraditional), tint = textColor)
                    }
                    IconButton(onClick = onProfile) {
                        Icon(Icons.Default.Person, Strings.toTraditional("我的", isTraditional), tint = textColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgColor)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgColor
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (isRefreshing.value || viewModel.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = primaryGreen)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = keyword,
                    onValueChange = {
                        keyword = it
                        if (it.isBlank()) searchResults = null
                    },
                    placeholder = { Text(Strings.toTraditional("输入关键字", isTraditional), color = subTextColor) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = {
                    val user = currentUser.value
                    val query = keyword.trim()
                    if (query.isEmpty() || user == null) {
                        searchResults = null
                    } else {
                        scope.launch {
                            try {
                                searchResults = MemosClient.instance!!.getMemos(user.id, limit = 1000, content = query)
                            } catch (e: Exception) {
                                showErrorSnackbar(snackbarHostState, e.message ?: e.toString())
                            }
                        }
                    }
                }) { Text(Strings.toTraditional("搜索", isTraditional), color = primaryGreen) }
            }
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Labels are the simplified text, converted when traditional Chinese is on.
                listOf(FilterType.ALL to "全部", FilterType.PUBLIC to "公开", FilterType.PRIVATE to "私密").forEach { (type, label) ->
                    val selected = filter == type
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (selected) primaryGreen.copy(alpha = 0.2f) else cardBg)
                            .clickable { filter = type }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(Strings.toTraditional(label, isTraditional), color = if (selected) primaryGreen else subTextColor, fontSize = 13.sp)
                    }
                }
            }
            // An empty list while the view model is still loading goes to the list branch, so the
            // progress bar never sits above the empty-state message.
            if (displayList.isEmpty() && !viewModel.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        Strings.toTraditional(if (searchResults != null) "未找到匹配的贴文" else "暂无内容", isTraditional),
                        color = subTextColor,
                        fontSize = 16.sp
                    )
                }
            } else {
                val itemContent = TimelineScreenItemContent(
                    displayList, displayList, cardBg, textColor, subTextColor, primaryGreen, onMemoClick,
                    isDark, selectedImageIndex, currentImageUrls, showImageViewer
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                        // detectPullToRefresh gets the list state and the same state holders that
                        // onRefresh takes, so a pull updates this list in place.
                        detectPullToRefresh(listState, isRefreshing, scope, snackbarHostState, currentUser, memos, currentOffset, hasMore)
                    },
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // Rows are keyed by memo id, so ids must be unique in displayList.
                    // loadMoreMemos keeps them unique by dropping repeats.
                    items(displayList.size, IndexedItemKey({ _, memo -> memo.id }, displayList), IndexedItemContentType(displayList)) {
                        itemContent(this, it)
                    }
                    // The footer row counts in totalItemsCount, which the near-bottom check above
                    // uses.
                    if (hasMore.value) {
                        item {
                            Text(
                                Strings.toTraditional(if (isLoadingMore.value) "加载中..." else "上拉加载更多", isTraditional),
                                color = subTextColor,
                                fontSize = 13.sp,
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
