/*
 * A single observable Compose flag for login status that starts false, so readers recompose when
 * it changes.
 */
package cn.ixviro.memos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LoginState {
    val isLoggedIn: MutableState<Boolean> = mutableStateOf(false)
}
