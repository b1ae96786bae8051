/*
 * Keeps one app-wide observable Boolean, initially false; Compose readers recompose when it
 * changes.
 */
package com.ixviro.memos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LoginState {
    val isLoggedIn: MutableState<Boolean> = mutableStateOf(false)
}
