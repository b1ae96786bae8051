package cn.ixviro.memos.ui.login

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE) }
    // Requests resume on the main thread, where navigation after them must run.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val isDark by ThemeManager.isDark.collectAsState()
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()

    // The address starts as the last server used; a blank one in password mode falls back to it.
    val lastHost = remember { AccountManager.getCurrentAccount()?.host ?: prefs.getString("host", null) }
    val defaultHost = lastHost ?: "https://memos-server.example:9999"
    val serverHost = remember { mutableStateOf(lastHost ?: "") }
    val accessToken = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val statusMsg = remember { mutableStateOf("") }
    var passwordMode by remember { mutableStateOf(false) }

    val bgColor = if (isDark) Color(0xFF121212) else Color(0xFFF5F5F5)
    val cardBg = if (isDark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (isDark) Color.White else Color(0xFF1A1A1A)
    val subTextColor = if (isDark) Color.White.copy(alpha = 0.5f) else Color(0xFF616161)
    val primaryGreen = Color(0xFF07C160)

    Column(
        modifier = Modifier.fillMaxSize().background(bgColor).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(Strings.toTraditional("登录 Memos", isTraditional), color = textColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBg)) {
            listOf(Pair("访问令牌", false), Pair("密码登录", true)).forEach { (label, value) ->
                val selected = passwordMode == value
                Box(
                    modifier = Modifier.weight(1f)
                        .background(if (selected) primaryGreen.copy(alpha = 0.2f) else cardBg)
                        .clickable { passwordMode = value; statusMsg.value = "" }
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(Strings.toTraditional(label, isTraditional), color = if (selected) primaryGreen else subTextColor, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        OutlinedTextField(
            value = serverHost.value,
            onValueChange = { serverHost.value = it },
            label = { Text(Strings.toTraditional("服务器地址", isTraditional)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth()
        )
        if (passwordMode) {
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(Strings.toTraditional("用户名", isTraditional)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(Strings.toTraditional("密码", isTraditional)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            OutlinedTextField(
                value = accessToken.value,
                onValueChange = { accessToken.value = it },
                label = { Text(Strings.toTraditional("访问令牌", isTraditional)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Button(
            onClick = {
                statusMsg.value = ""
                if (passwordMode) {
                    isLoading.value = true
                    scope.launch {
                        loginSignIn(prefs, context, onLoginSuccess, serverHost, defaultHost, username, password, isLoading, statusMsg)
                    }
                } else {
                    val host = serverHost.value.trim()
                    val token = accessToken.value.trim()
                    when {
                        host.isBlank() -> statusMsg.value = Strings.toTraditional("请输入服务器地址", isTraditional)
                        token.isBlank() -> statusMsg.value = Strings.toTraditional("请输入访问令牌", isTraditional)
                        else -> {
                            prefs.edit().putString("host", host).putString("access_token", token).apply()
                            isLoading.value = true
                            MemosClient.initWithHost(context, host, token)
                            scope.launch { loginFetchUser(prefs, host, token, onLoginSuccess, isLoading, statusMsg) }
                        }
                    }
                }
            },
            enabled = !isLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = primaryGreen, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(Strings.toTraditional("登录", isTraditional), fontSize = 16.sp)
        }
        if (isLoading.value) {
            CircularProgressIndicator(color = primaryGreen)
        }
        if (statusMsg.value.isNotEmpty()) {
            Text(statusMsg.value, color = Color(0xFFFF5050), fontSize = 14.sp)
        }
    }
}
