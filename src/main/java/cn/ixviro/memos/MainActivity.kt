/*
 * Hosts the whole Compose UI in one activity. It registers a crossfading Coil image loader,
 * initializes the theme manager, the account manager and the API client once in a launched effect,
 * then builds a navigation graph whose start route depends on whether a current account exists.
 * Screens reach the graph only through callbacks that navigate or pop. The memo, list and index
 * chosen on the timeline are kept in companion fields, filled before navigating to detail and
 * cleared by the detail back callback.
 */
package cn.ixviro.memos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cn.ixviro.memos.data.api.MemosClient
import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.ui.compose.ComposeScreen
import cn.ixviro.memos.ui.detail.DetailScreen
import cn.ixviro.memos.ui.login.LoginScreen
import cn.ixviro.memos.ui.profile.AccountsScreen
import cn.ixviro.memos.ui.profile.ProfileScreen
import cn.ixviro.memos.ui.theme.MastodonTheme
import cn.ixviro.memos.ui.theme.ThemeManager
import cn.ixviro.memos.ui.timeline.TimelineScreen
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory

class MainActivity : ComponentActivity(), ImageLoaderFactory {
    /**
     * Plain static fields, not Compose state, so writing them triggers no recomposition and
     * nothing here saves them into the instance state Bundle.
     */
    companion object {
        // 全局选中的 memo 对象
        var currentSelectedMemo: Memo? = null
        /**
         * Together with currentMemoIndex, holds the list the selected memo came from; an empty
         * list with index 0 means nothing is selected.
         */
        var currentMemoList: List<Memo> = emptyList()
        var currentMemoIndex: Int = 0
    }
    /**
     * Coil calls this factory for its default loader; crossfade animates images in as they finish
     * loading.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(true)
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the activity as an ImageLoaderFactory lets Coil build the loader from
        // newImageLoader when it is first needed.
        Coil.setImageLoader(this)

        setContent {
            val isDark by ThemeManager.isDark.collectAsState()
            MastodonTheme(darkTheme = isDark) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val navController = rememberNavController()
                    // Starts as "login", but the NavHost is not composed until isInitialized is
                    // true, so the graph is created only after the real start route is known.
                    var startDestination by remember { mutableStateOf("login") }
                    var isInitialized by remember { mutableStateOf(false) }

                    // The Unit key runs this once while the composition lives. AccountManager must
                    // be initialized before getCurrentAccount is read. With no account, the client
                    // gets the fallback host and a null token, and the graph starts at login.
                    LaunchedEffect(Unit) {
                        ThemeManager.init(this@MainActivity)
                        AccountManager.init(this@MainActivity)
                        val currentAccount = AccountManager.getCurrentAccount()
                        val apiHost = currentAccount?.host ?: "https://memos-server.example:9999"
                        val token = currentAccount?.accessToken
                        MemosClient.initWithHost(this@MainActivity, apiHost, token)
                        // Without an account the app starts at login.
                        startDestination = if (currentAccount != null) "timeline" else "login"
                        isInitialized = true
                    }

                    if (isInitialized) {
                        NavHost(navController = navController, startDestination = startDestination) {
                            composable("login") {
                                // Removing login inclusively means pressing back on the timeline
                                // does not return to the login form.
                                LoginScreen(onLoginSuccess = {
                                    navController.navigate("timeline") {
                                        popUpTo("login") { inclusive = true }
                                    }
                                })
                            }
                            composable("timeline") {
                                // Logout here pushes login on top of the timeline, while the
                                // profile logout below clears the whole stack.
                                TimelineScreen(
                                    onCompose = { navController.navigate("compose") },
                                    onProfile = { navController.navigate("profile") },
                                    onLogout = { navController.navigate("login") },
                                    onMemoClick = { memo, allMemos, index ->
                                        currentSelectedMemo = memo
                                        currentMemoList = allMemos
                                        currentMemoIndex = index
                                        navController.navigate("detail")
                                    }
                                )
                            }
                            composable("compose") {
                                ComposeScreen(
                                    onBack = { navController.popBackStack() }
                                )
                            }
                            composable("profile") {
                                ProfileScreen(
                                    onBack = { navController.popBackStack() },
                                    onLogout = { navController.navigate("login") { popUpTo(0) { inclusive = true } } },
                                    onAccountManage = { navController.navigate("accounts") }
                                )
                            }
                            composable("accounts") {
                                AccountsScreen(
                                    onBack = { navController.popBackStack() },
                                    onAddAccount = { navController.navigate("login") { popUpTo("accounts") { inclusive = true } } },
                                    onAccountSelected = {
                                        val account = AccountManager.getCurrentAccount()
                                        val token = account?.accessToken
                                        val apiHost = account?.host ?: "https://memos-server.example:9999"
                                        MemosClient.initWithHost(this@MainActivity, apiHost, token)
                                        navController.navigate("timeline") { popUpTo("accounts") { inclusive = true } }
                                    }
                                )
                            }
                            composable("detail") {
                                DetailScreen(
                                    onBack = {
                                        navController.popBackStack()
                                        currentSelectedMemo = null
                                        currentMemoList = emptyList()
                                        currentMemoIndex = 0
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
