/*
 * Shows an error message as a snackbar and suspends until it is dismissed.
 */
package cn.ixviro.memos.ui.timeline

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, error: String) {
    snackbarHostState.showSnackbar(message = error)
}
