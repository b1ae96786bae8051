package cn.ixviro.memos.ui.common

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * 缩略图裁剪常量，集中定义。
 */
object ThumbnailCrop {
    // 裁剪对齐方式：居中
    val ALIGNMENT = Alignment.Center

    // 高度放大倍数
    const val HEIGHT_FACTOR: Float = 1.3f

    // 垂直偏移量
    val VERTICAL_OFFSET_DP = 16.dp
}
