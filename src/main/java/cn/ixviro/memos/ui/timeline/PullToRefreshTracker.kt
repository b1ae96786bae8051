/*
 * Starts a refresh when a press-and-release ends more than 80 dp below where it began, while the
 * list shows its first item and no refresh is running; the start position and drag flag carry over
 * between events.
 */
package cn.ixviro.memos.ui.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User

import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.trackPullToRefresh(
    listState: LazyListState,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    currentUser: MutableState<User?>,
    memos: MutableState<List<Memo>>,
    currentOffset: MutableState<Int>,
    hasMore: MutableState<Boolean>
) {
    var dragStartY = 0f
    var isDragging = false

    while (true) {
        val event = awaitPointerEvent()

        for (change in event.changes) {
            // Each change from not pressed to pressed resets the start point, so with several
            // pointers the last one to go down wins.
            if (change.previousPressed != change.pressed && change.pressed) {
                dragStartY = change.position.y
                isDragging = true
            } else if (change.previousPressed != change.pressed && !change.pressed && isDragging) {
                val dragEndY = change.position.y
                // Positive when the finger moved down; for example, a start at 100 px and an end
                // at 400 px give 300 px, which passes the threshold at density 3, where 80 dp is
                // 240 px.
                val pullDistance = dragEndY - dragStartY

                // 只有在列表顶部且下拉距离超过阈值时才触发刷新
                if (listState.firstVisibleItemIndex == 0 &&
                    pullDistance > 80.dp.toPx() &&
                    !isRefreshing.value
                ) {
                    onRefresh(
                        scope,
                        snackbarHostState,
                        isRefreshing,
                        currentUser,
                        memos,
                        currentOffset,
                        hasMore
                    )
                }
                // Reset after every release, whether or not a refresh started, so the next press
                // measures from scratch.
                isDragging = false
                dragStartY = 0f
            }
        }
    }
}
