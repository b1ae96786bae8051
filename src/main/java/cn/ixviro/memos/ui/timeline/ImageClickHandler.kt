package cn.ixviro.memos.ui.timeline

import androidx.compose.runtime.MutableState

internal class ImageClickHandler(
    private val selectedImageIndexDelegate: MutableState<Int>,
    private val currentImageUrlsDelegate: MutableState<List<String>>,
    private val showImageViewerDelegate: MutableState<Boolean>
) : (Int, List<String>) -> Unit {
    /**
     * Stores idx and urls as given, with no range check, then opens the viewer.
     */
    override fun invoke(idx: Int, urls: List<String>) {
        selectedImageIndexDelegate.value = idx
        currentImageUrlsDelegate.value = urls
        showImageViewerDelegate.value = true
    }
}
