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
    isRefreshingDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    currentUserDelegate: MutableState<User?>,
    memosDelegate: MutableState<List<Memo>>,
    currentOffsetDelegate: MutableState<Int>,
    hasMoreDelegate: MutableState<Boolean>
) {
    // One scope is held across every gesture, and this call never returns normally because the
    // tracker loops forever; it ends only when the calling coroutine is cancelled.
    awaitPointerEventScope {
        trackPullToRefresh(
            listState,
            isRefreshingDelegate,
            scope,
            snackbarHostState,
            currentUserDelegate,
            memosDelegate,
            currentOffsetDelegate,
            hasMoreDelegate
        )
    }
}
