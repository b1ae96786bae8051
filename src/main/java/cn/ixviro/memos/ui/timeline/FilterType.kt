/*
 * Declares three fixed filter choices: ALL, PUBLIC and PRIVATE, carrying no data.
 */
package cn.ixviro.memos.ui.timeline

enum class FilterType {
    ALL, PUBLIC, PRIVATE
}
