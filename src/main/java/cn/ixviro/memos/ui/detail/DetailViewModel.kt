/*
 * Keeps a memo list and a cursor into it for the detail screen, and publishes the memo under the
 * cursor through currentMemo. init must run first; goPrevious and goNext then move one step and
 * report whether they moved.
 */
package cn.ixviro.memos.ui.detail

import androidx.lifecycle.ViewModel
import cn.ixviro.memos.data.model.Memo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DetailViewModel : ViewModel() {
    private val allMemos = MutableStateFlow<List<Memo>>(emptyList())
    private val currentIndex = MutableStateFlow(0)
    private val _currentMemo = MutableStateFlow<Memo?>(null)
    val currentMemo: StateFlow<Memo?> = _currentMemo

    fun init(memos: List<Memo>, index: Int) {
        allMemos.value = memos
        currentIndex.value = index
        // getOrNull leaves currentMemo null when index is out of range, e.g. index 3 with three
        // memos.
        _currentMemo.value = memos.getOrNull(index)
    }

    fun hasPrevious(): Boolean = currentIndex.value > 0
    /**
     * On an empty list size - 1 is -1, so hasNext is false.
     */
    fun hasNext(): Boolean = currentIndex.value < allMemos.value.size - 1

    fun goPrevious(): Boolean {
        if (!hasPrevious()) return false
        currentIndex.value--
        _currentMemo.value = allMemos.value.getOrNull(currentIndex.value)
        return true
    }

    fun goNext(): Boolean {
        if (!hasNext()) return false
        currentIndex.value++
        _currentMemo.value = allMemos.value.getOrNull(currentIndex.value)
        return true
    }
}
