package cn.ixviro.memos.ui.compose

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixviro.memos.R
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.theme.ThemeManager
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The name the content resolver reports for uri, else the last segment of its path.
internal fun getFileName(uri: Uri, context: Context): String {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
    }
    return uri.lastPathSegment ?: "image"
}

@Composable
fun ComposeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Requests resume on the main thread, where navigation after them must run.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val snackbarHostState = remember { SnackbarHostState() }
    val isDark by ThemeManager.isDark.collectAsState()
    val isTraditional = ThemeManager.isTraditionalChinese.collectAsState()

    val content = remember { mutableStateOf("") }
    val visibility = remember { mutableStateOf("PUBLIC") }
    val selectedUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedUris.value = selectedUris.value + uris
    }

    val bgColor = if (isDark) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (isDark) Color.White else Color(0xFF1A1A1A)
    val subTextColor = if (isDark) Color.White.copy(alpha = 0.5f) else Color(0xFF616161)
    val primaryGreen = Color(0xFF07C160)
    fun t(text: String) = Strings.toTraditional(text, isTraditional.value)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, t("返回"), tint = textColor)
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (content.value.isBlank()) {
                                scope.launch { showEmptyContentSnackbar(snackbarHostState, isTraditional) }
                            } else {
                                isSubmitting.value = true
                                scope.launch {
                                    submitMemo(context, snackbarHostState, onBack, selectedUris, content, visibility, isTraditional, isSubmitting)
                                }
                            }
                        },
                        enabled = !isSubmitting.value
                    ) {
                        Text(t("发布"), color = if (isSubmitting.value) subTextColor else primaryGreen, fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgColor)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgColor
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = content.value,
                onValueChange = { content.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf(Triple("PUBLIC", "公开", R.drawable.ic_public), Triple("PRIVATE", "私密", R.drawable.ic_private)).forEach { (value, label, icon) ->
                    val selected = visibility.value == value
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (selected) primaryGreen.copy(alpha = 0.2f) else cardBg)
                            .clickable { visibility.value = value }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Image(painterResource(icon), null, modifier = Modifier.size(14.dp))
                        Text(t(label), color = if (selected) primaryGreen else subTextColor, fontSize = 13.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                IconButton(onClick = { picker.launch("image/*") }) {
                    Image(painterResource(R.drawable.ic_picture), t("图片"), modifier = Modifier.size(24.dp))
                }
                IconButton(onClick = { content.value += "#" }) {
                    Image(painterResource(R.drawable.ic_compose_topic), t("话题"), modifier = Modifier.size(24.dp))
                }
                IconButton(onClick = { content.value += "@" }) {
                    Image(painterResource(R.drawable.ic_at), t("位置"), modifier = Modifier.size(24.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                selectedUris.value.forEach { uri ->
                    Box(modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).background(cardBg)) {
                        AsyncImage(model = uri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        Icon(
                            Icons.Default.Close,
                            t("移除"),
                            tint = Color.White,
                            modifier = Modifier.align(Alignment.TopEnd).size(20.dp)
                                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                                .clickable { selectedUris.value = selectedUris.value - uri }
                        )
                    }
                }
            }
        }
    }
}
