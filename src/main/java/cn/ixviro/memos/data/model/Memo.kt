/*
 * Holds one memo with its creator, timestamps, visibility and any attached resources; unset
 * optional fields default to null.
 */
package cn.ixviro.memos.data.model

/**
 * createdTs and displayTs default to zero rather than null.
 */
data class Memo(
    val id: Int,
    val rowStatus: String? = null,
    val creatorId: Int,
    val createdTs: Long = 0L,
    val updatedTs: Long? = null,
    val displayTs: Long = 0L,
    val content: String,
    val visibility: String,
    val pinned: Boolean? = null,
    val creatorName: String? = null,
    val creatorUsername: String? = null,
    val resourceList: List<Resource>? = null,
    val relationList: List<Any>? = null,
)
