/*
 * Describes one attached file by its name, type and size; Memo.resourceList holds these.
 */
package cn.ixviro.memos.data.model

data class Resource(
    val id: Int,
    val creatorId: Int,
    val createdTs: Long? = null,
    val updatedTs: Long? = null,
    val filename: String,
    val externalLink: String? = null,
    val type: String,
    val size: Long,
)
