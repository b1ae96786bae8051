package cn.ixviro.memos.ui.timeline

import androidx.compose.runtime.MutableState

import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * A load starts only when near the bottom, hasMore is true and isLoadingMore is
 * false; a true emission while a load is in progress does nothing.
 */
internal class NearBottomCollector(
    private val hasMore: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val currentUser: MutableState<User?>,
    private val currentOffset: MutableState<Int>,
    private val memos: MutableState<List<Memo>>
) : FlowCollector<Boolean> {
    override suspend fun emit(isNearBottom: Boolean) {
        if (isNearBottom &&
            hasMore.value &&
            !isLoadingMore.value
        ) {
            loadMoreMemos(
                scope,
                isLoadingMore,
                hasMore,
                currentUser,
                currentOffset,
                memos
            )
        }
    }
}
