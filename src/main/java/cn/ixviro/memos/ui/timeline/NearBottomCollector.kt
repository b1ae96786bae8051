package cn.ixviro.memos.ui.timeline

import androidx.compose.runtime.MutableState

import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * A load starts only when near the bottom, hasMoreDelegate is true and isLoadingMoreDelegate is
 * false; a true emission while a load is in progress does nothing.
 */
internal class NearBottomCollector(
    private val hasMoreDelegate: MutableState<Boolean>,
    private val isLoadingMoreDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val currentUserDelegate: MutableState<User?>,
    private val currentOffsetDelegate: MutableState<Int>,
    private val memosDelegate: MutableState<List<Memo>>
) : FlowCollector<Boolean> {
    override suspend fun emit(isNearBottom: Boolean) {
        if (isNearBottom &&
            hasMoreDelegate.value &&
            !isLoadingMoreDelegate.value
        ) {
            loadMoreMemos(
                scope,
                isLoadingMoreDelegate,
                hasMoreDelegate,
                currentUserDelegate,
                currentOffsetDelegate,
                memosDelegate
            )
        }
    }
}
