/*
 * Loads the first user the API returns, then that user's memos with limit PAGE_SIZE, and publishes
 * the results as Compose state for the timeline. Construction starts the first load, and refresh
 * reruns it. Each run clears error and sets isLoading, then either replaces memos or sets error.
 */
package cn.ixviro.memos.ui.timeline

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User
import kotlinx.coroutines.launch

class TimelineViewModel : ViewModel() {

    var memos: List<Memo> by mutableStateOf(emptyList())
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf(null)
        private set

    var currentUserId: Int? by mutableStateOf(null)
        private set

    var currentUser: User? by mutableStateOf(null)
        private set

    init {
        loadUserAndMemos()
    }

    /**
     * Each call launches its own coroutine and none cancels an earlier one, so overlapping loads
     * write state in the order they finish.
     */
    fun loadUserAndMemos() {
        viewModelScope.launch {
            isLoading = true
            error = null

            try {
                val apiClient = MemosClient.instance
                if (apiClient == null) {
                    error = "API 客户端未初始化"
                    // The early returns skip the final reset below, so isLoading is cleared here.
                    isLoading = false
                    return@launch
                }

                val users = apiClient.getUsers()
                if (users.isEmpty()) {
                    error = "没有找到用户"
                    isLoading = false
                    return@launch
                }

                currentUserId = users[0].id
                currentUser = users[0]
                Log.d("TimelineVM", "Loaded user: ${users[0]}")

                val result = apiClient.getMemos(users[0].id, limit = PAGE_SIZE)
                Log.d("TimelineVM", "Loaded ${result.size} memos")
                memos = result
            } catch (e: Exception) {
                Log.e("TimelineVM", "Failed to load", e)
                // memos keeps its previous list.
                error = e.message ?: e.toString()
            }

            // Reached after a success or a caught exception.
            isLoading = false
        }
    }

    fun refresh() {
        loadUserAndMemos()
    }
}
