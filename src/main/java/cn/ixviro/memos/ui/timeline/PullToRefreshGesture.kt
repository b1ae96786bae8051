/*
 * Wires pull-to-refresh into a pointer input block by opening one pointer-event scope and handing
 * all the list, refresh and paging state to the tracker, which runs for as long as that scope
 * does.
 */
package cn.ixviro.memos.ui.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User

import kotlinx.coroutines.CoroutineScope

suspend fun PointerInputScope.detectPullToRefresh(
    listState: LazyListState,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    currentUser: MutableState<User?>,
    memos: MutableState<List<Memo>>,
    currentOffset: MutableState<Int>,
    hasMore: MutableState<Boolean>
) {
    awaitPointerEventScope {
        // trackPullToRefresh loops forever, so this call ends only when the pointer input
        // coroutine is cancelled.
        trackPullToRefresh(
            listState,
            isRefreshing,
            scope,
            snackbarHostState,
            currentUser,
            memos,
            currentOffset,
            hasMore
        )
    }
}
