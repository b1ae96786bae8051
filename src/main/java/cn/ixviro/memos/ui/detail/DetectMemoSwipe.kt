package cn.ixviro.memos.ui.detail

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// 辅助扩展函数：处理水平滑动手势
suspend fun PointerInputScope.detectMemoSwipe(viewModel: DetailViewModel) {
    // 80 is compared with each event's delta, not the whole drag, so only fast movements navigate,
    // and one drag navigates at most once.
    var navigated = false
    detectHorizontalDragGestures(onDragStart = { navigated = false }) { change, dragAmount ->
        // 负数向左滑动 → 下一个，正数向右滑动 → 上一个
        if (!navigated && dragAmount < -80) {
            navigated = true
            viewModel.goNext()
        } else if (!navigated && dragAmount > 80) {
            navigated = true
            viewModel.goPrevious()
        }
    }
}
