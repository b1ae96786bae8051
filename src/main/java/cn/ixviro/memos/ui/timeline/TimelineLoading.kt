/*
 * Loads the timeline into Compose state that the caller owns. onRefresh replaces the list with a
 * fresh first page for the first user the API returns, and loadMoreMemos appends the page at
 * currentOffset. Both run their request in the given scope, set a busy flag around it, and set
 * hasMore to whether the page came back full. currentOffset counts memos fetched, not memos shown,
 * and only these functions move it forward after a page arrives.
 */
package cn.ixviro.memos.ui.timeline

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Same page size as TimelineViewModel's first page.
internal const val PAGE_SIZE = 40

// Years follow Asia/Shanghai, as TimeUtils does.
fun Long.getYear(): Int = Instant.ofEpochSecond(this).atZone(ZoneId.of("Asia/Shanghai")).year

/**
 * displayTs is read as epoch seconds. For example, 15:30 and 16:30 UTC on 31 December become 23:30
 * and 00:30 in this zone, so they count as different years.
 */
fun isSameYear(a: Memo, b: Memo): Boolean = a.displayTs.getYear() == b.displayTs.getYear()

// Reloads the user and the first page; a short page means there is nothing more to load.
internal fun onRefresh(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isRefreshing: MutableState<Boolean>,
    currentUser: MutableState<User?>,
    memos: MutableState<List<Memo>>,
    currentOffset: MutableState<Int>,
    hasMore: MutableState<Boolean>
) {
    // The flag is set before launching, so progress shows at once.
    isRefreshing.value = true
    scope.launch {
        val error = try {
            val api = MemosClient.instance ?: throw IllegalStateException("API 客户端未初始化")
            val user = api.getUsers().firstOrNull() ?: throw IllegalStateException("没有找到用户")
            val page = api.getMemos(user.id, limit = PAGE_SIZE)
            currentUser.value = user
            memos.value = page
            // The offset becomes the raw page size, so the next loadMoreMemos asks for what
            // follows. A page of 40 leaves hasMore true, and a page of 25 sets it false.
            currentOffset.value = page.size
            hasMore.value = page.size == PAGE_SIZE
            null
        } catch (e: Exception) {
            Log.e("TimelineScreen", "Refresh failed", e)
            e.message ?: e.toString()
        }
        // The flag is cleared on success and on failure, before any error is shown.
        isRefreshing.value = false
        error?.let { showErrorSnackbar(snackbarHostState, it) }
    }
}

// Loads the page at currentOffset and appends the memos not already listed.
internal fun loadMoreMemos(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    currentUser: MutableState<User?>,
    currentOffset: MutableState<Int>,
    memos: MutableState<List<Memo>>
) {
    // Without a user there is nothing to ask for, so the call returns and the busy flag is left
    // untouched.
    val user = currentUser.value ?: return
    isLoadingMore.value = true
    scope.launch {
        try {
            val page = MemosClient.instance!!.getMemos(user.id, limit = PAGE_SIZE, offset = currentOffset.value)
            // Memos already listed are dropped by id, but currentOffset still moves by the full
            // page. For example, 40 fetched with 2 repeats adds 38 rows and moves the offset by
            // 40.
            val known = memos.value.map { it.id }.toSet()
            memos.value = memos.value + page.filter { it.id !in known }
            currentOffset.value += page.size
            hasMore.value = page.size == PAGE_SIZE
        } catch (e: Exception) {
            // A failure is only logged. The offset and hasMore stay as they were, so the next
            // bottom trigger retries the same offset.
            Log.e("TimelineScreen", "Load more failed", e)
        }
        isLoadingMore.value = false
    }
}
