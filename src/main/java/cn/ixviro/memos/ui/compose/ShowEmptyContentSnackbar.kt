/*
 * Shows a fixed message in the given snackbar host, converted by Strings.toTraditional according
 * to isTraditional's current value.
 */
package cn.ixviro.memos.ui.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import cn.ixviro.memos.ui.Strings

internal suspend fun showEmptyContentSnackbar(
    snackbarHostState: SnackbarHostState,
    isTraditional: State<Boolean>
) {
    snackbarHostState.showSnackbar(Strings.toTraditional("内容不能为空", isTraditional.value))
}
