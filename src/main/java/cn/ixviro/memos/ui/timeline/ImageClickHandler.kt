/*
 * Opens the image viewer on a tapped image by writing its index and URL list into shared Compose
 * state and then raising the viewer flag.
 */
package cn.ixviro.memos.ui.timeline

import androidx.compose.runtime.MutableState

internal class ImageClickHandler(
    private val selectedImageIndex: MutableState<Int>,
    private val currentImageUrls: MutableState<List<String>>,
    private val showImageViewer: MutableState<Boolean>
) : (Int, List<String>) -> Unit {
    override fun invoke(idx: Int, urls: List<String>) {
        selectedImageIndex.value = idx
        currentImageUrls.value = urls
        showImageViewer.value = true
    }
}
