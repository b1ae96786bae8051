/*
 * Wraps a list of Memo objects in one response.
 */
package cn.ixviro.memos.data.model

data class MemoListResponse(
    val memos: List<Memo>,
)
