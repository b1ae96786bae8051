/*
 * Reads each selected URI's bytes and uploads them one at a time as a multipart "file" part,
 * collecting the returned resource ids in selection order. It then creates a memo from the current
 * creator id, the trimmed content, the visibility and those ids. On success it shows a snackbar
 * and calls onBack. Any exception from uploading or creating is caught, logged and shown in a
 * snackbar with its message.
 */
package cn.ixviro.memos.ui.compose

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.data.api.MemosApi
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.ui.Strings
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal suspend fun submitMemo(
    context: Context,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    selectedUris: MutableState<List<Uri>>,
    content: MutableState<String>,
    visibility: MutableState<String>,
    isTraditional: State<Boolean>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        val resourceIds = mutableListOf<Int>()
        selectedUris.value.forEach { uri ->
            val inputStream = context.contentResolver.openInputStream(uri)
            // A URI whose stream is null is skipped with no upload, so resourceIds can be shorter
            // than selectedUris.
            val bytes = inputStream?.use { it.readBytes() } ?: return@forEach
            // When the resolver reports no type, the part is labelled image/jpeg whatever the
            // bytes are.
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            val requestBody = RequestBody.create(mimeType.toMediaTypeOrNull(), bytes)
            val fileName = getFileName(uri, context)
            val part = MultipartBody.Part.createFormData("file", fileName, requestBody)
            // If no client is set, the !! throws and the catch below ends the submission, after
            // any earlier uploads were already sent.
            val api = MemosClient.instance!!
            val resourceResponse = api.uploadResource(part)
            Log.d("ComposeScreen", "Upload[${resourceIds.size}] -> resourceId=${resourceResponse.id}")
            resourceIds += resourceResponse.id
        }
        val creatorId = AccountManager.getCurrentCreatorId()
        val isPasswordLogin = AccountManager.isPasswordLoginMode()
        Log.d("ComposeScreen", "发布 creatorId=$creatorId, isPasswordLogin=$isPasswordLogin")

        val api = MemosClient.instance!!
        api.createMemo(
            MemosApi.CreateMemoRequest(
                creatorId,
                content.value.trim(),
                visibility.value,
                if (resourceIds.isNotEmpty()) resourceIds else null
            )
        )
        snackbarHostState.showSnackbar(Strings.toTraditional("发布成功", isTraditional.value))
        onBack()
    } catch (e: Exception) {
        Log.e("ComposeScreen", "发布失败", e)
        // If e.message is null, the string template appends the text null.
        snackbarHostState.showSnackbar(Strings.toTraditional("发布失败", isTraditional.value) + ": ${e.message}")
        // The submitting flag is only cleared on failure; on success the screen is left via onBack.
        isSubmitting.value = false
    }
}
