/*
 * Stores three composable lambdas, a title text plus back and copy icons, as fixed values, so each
 * is created once and the same instance can be handed to screen slots.
 */
package cn.ixviro.memos.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CopyAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {

    object DetailScreenKt {
        internal val textLambda: @Composable () -> Unit = { Text("详情") }

        /**
         * The content description labels the icon for accessibility services.
         */
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
        }

        internal val copyIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.CopyAll, contentDescription = "复制链接")
        }
    }
}
