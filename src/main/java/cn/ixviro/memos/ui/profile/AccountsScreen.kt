/*
 * Shows the accounts saved in AccountManager as a list, and lets the user switch to another
 * account, delete one that is not current, or log out of the current one. AccountsScreen reads the
 * list into remembered state and re-reads it through refreshAccounts after a switch or delete,
 * which makes the list recompose. AccountItem draws one row and owns that row's logout
 * confirmation dialog. Colours follow ThemeManager's dark flag, each label passes through
 * Strings.toTraditional, and navigation is left to the onBack, onAddAccount and onAccountSelected
 * callbacks.
 */
package cn.ixviro.memos.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixviro.memos.AccountManager
import cn.ixviro.memos.model.MemosAccount
import cn.ixviro.memos.ui.Strings
import cn.ixviro.memos.ui.theme.ThemeManager

/**
 * 账户管理页面
 * 显示用户保存的所有账号，支持切换和删除
 */
@Composable
fun AccountsScreen(
    onBack: () -> Unit,
    onAddAccount: () -> Unit,
    onAccountSelected: () -> Unit
) {
    val context = LocalContext.current
    // Both flags are collected as state, so a change of theme or script recomposes the screen and
    // every row with the new colours and text.
    val isDark by ThemeManager.isDark.collectAsState()
    val isTraditional by ThemeManager.isTraditionalChinese.collectAsState()

    // Dark mode gives a near-black background (0xFF121212) with white text, and light mode gives a
    // light grey background (0xFFF5F5F5) with dark text; the secondary text is half-transparent
    // white in dark mode.
    val bgColor = Color(if (isDark) 0xFF121212 else 0xFFF5F5F5)
    val cardBg = if (isDark) Color(0xFF1C1C1E) else Color.White
    val textColor = if (isDark) Color.White else Color(0xFF1A1A1A)
    val subTextColor = if (isDark) Color.White.copy(alpha = 0.5f) else Color(0xFF616161)

    // The initializer runs only on first composition. Later changes reach this list only through
    // refreshAccounts below or when the screen is composed anew.
    val accounts = remember { mutableStateOf(AccountManager.getAllAccounts()) }
    // This is not remembered, so it is read again on every recomposition; after refreshAccounts
    // changes the state, the rows pick up the new current account for bold text and for the choice
    // of button.
    val currentAccount = AccountManager.getCurrentAccount()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Strings.toTraditional("账户管理", isTraditional), color = textColor) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Strings.toTraditional("返回", isTraditional), tint = textColor)
                    }
                },
                actions = {
                    IconButton(onClick = onAddAccount) {
                        Icon(Icons.Default.Add, contentDescription = Strings.toTraditional("添加账号", isTraditional), tint = textColor)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgColor)
            )
        },
        containerColor = bgColor
    ) { padding ->
        if (accounts.value.isEmpty()) {
            // The empty-list branch shows a centred hint instead of the LazyColumn.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = Strings.toTraditional("暂无账号，请添加", isTraditional),
                    color = subTextColor,
                    fontSize = 16.sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each row compares its key with the current account's key; when there is no
                // current account, the comparison is made against null.
                items(accounts.value) { account ->
                    val isCurrent = account.key == currentAccount?.key
                    // onClick ignores the current row, onDelete removes the account and reloads
                    // the list, and onLogout wipes the whole memos_prefs file directly instead of
                    // going through AccountManager, then hands control to the caller without
                    // reloading the list.
                    AccountItem(
                        account = account,
                        isCurrent = isCurrent,
                        textColor = textColor,
                        subTextColor = subTextColor,
                        cardBg = cardBg,
                        isTraditional = isTraditional,
                        onClick = {
                            if (!isCurrent) {
                                // The switch happens first so that the refreshed list and the
                                // caller's next screen both see the new current account.
                                AccountManager.switchAccount(account.key)
                                refreshAccounts(accounts)
                                onAccountSelected()
                            }
                        },
                        onDelete = {
                            AccountManager.deleteAccount(account.key)
                            refreshAccounts(accounts)
                        },
                        onLogout = {
                            // 清空 memos_prefs 中保存的数据
                            context.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE)
                                .edit().clear().apply()
                            onAccountSelected()
                        }
                    )
                }
            }
        }
    }
}

/**
 * 重新读取账号列表
 */
private fun refreshAccounts(accounts: MutableState<List<MemosAccount>>) {
    // Assigning a new list to the state is what triggers recomposition of AccountsScreen.
    accounts.value = AccountManager.getAllAccounts()
}

/**
 * 单个账号项
 */
@Composable
fun AccountItem(
    account: MemosAccount,
    isCurrent: Boolean,
    textColor: Color,
    subTextColor: Color,
    cardBg: Color,
    isTraditional: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onLogout: () -> Unit
) {
    // Each row has its own dialog flag, remembered at that row's place in the composition.
    var showLogoutDialog by remember { mutableStateOf(false) }

    if (showLogoutDialog) {
        // Confirming closes the dialog before running onLogout, while cancelling or tapping
        // outside only closes it. The dialog uses fixed dark colours whatever the theme.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = { showLogoutDialog = false; onLogout() }) {
                    Text(Strings.toTraditional("确定", isTraditional), color = Color(0xFFFF5050))
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(Strings.toTraditional("取消", isTraditional), color = Color(0xFF07C160))
                }
            },
            title = { Text(Strings.toTraditional("退出登录", isTraditional), color = Color.White) },
            text = { Text(Strings.toTraditional("确定退出当前账号？", isTraditional), color = Color.White.copy(alpha = 0.7f)) },
            containerColor = Color(0xFF2C2C2E)
        )
    }

    // A tap anywhere on the card runs onClick, and the text button at the end handles its own
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the remaining width, which keeps the button at the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = account.username,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = account.host,
                color = subTextColor,
                fontSize = 12.sp
            )
            // The extra label and its 2dp gap appear only for accounts that log in with a
            // password.
            if (account.isPasswordLogin) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = Strings.toTraditional("密码登录", isTraditional),
                    color = subTextColor.copy(alpha = 0.7f),
                    fontSize = 10.sp
                )
            }
        }
        // The current account gets a logout button that asks for confirmation first, and every
        // other row gets a delete button that calls onDelete at once with no dialog.
        if (isCurrent) {
            TextButton(onClick = { showLogoutDialog = true }) {
                Text(Strings.toTraditional("退出", isTraditional), color = Color(0xFFFF5050), fontSize = 12.sp)
            }
        } else {
            TextButton(onClick = onDelete) {
                Text(Strings.toTraditional("删除", isTraditional), color = Color(0xFFFF5050), fontSize = 12.sp)
            }
        }
    }
}
