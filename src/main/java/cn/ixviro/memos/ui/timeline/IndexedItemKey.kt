package cn.ixviro.memos.ui.timeline

import cn.ixviro.memos.data.model.Memo

/**
 * Key lambda for LazyListScope.itemsIndexed: passes the index and its item to the key function.
 */
internal class IndexedItemKey(
    private val key: (Int, Memo) -> Any,
    private val items: List<Memo>
) : (Int) -> Any {
    /**
     * Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
