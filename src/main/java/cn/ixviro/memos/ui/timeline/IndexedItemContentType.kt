package cn.ixviro.memos.ui.timeline

import cn.ixviro.memos.data.model.Memo

/**
 * Default contentType lambda for LazyListScope.itemsIndexed: every item has a null content type.
 */
internal class IndexedItemContentType(
    private val items: List<Memo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws, even though the result is always null.
        items[index]
        return null
    }
}
