/*
 * Holds two app-wide settings, dark mode and Traditional Chinese, as StateFlows mirrored in the
 * private SharedPreferences file memos_prefs. init loads both stored values; until it runs, the
 * flows keep their defaults of dark on and Traditional Chinese off. Each setter updates its flow
 * first, then saves the preference in the background with apply. Each toggle passes the negated
 * current flow value to its setter.
 */
package cn.ixviro.memos.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 主题管理器 — 支持暗/亮模式切换，默认暗色。
 */
object ThemeManager {
    private val _isDark = MutableStateFlow(true)
    /**
     * Exposed as a read-only StateFlow so writes go through setDark or toggle.
     */
    val isDark: StateFlow<Boolean> = _isDark

    private val _isTraditionalChinese = MutableStateFlow(false)
    val isTraditionalChinese: StateFlow<Boolean> = _isTraditionalChinese

    fun init(context: android.content.Context) {
        val prefs = context.getSharedPreferences("memos_prefs", android.content.Context.MODE_PRIVATE)
        // 默认暗色主题
        _isDark.value = prefs.getBoolean("dark_theme", true)
        _isTraditionalChinese.value = prefs.getBoolean("traditional_chinese", false)
    }

    fun setDark(context: android.content.Context, dark: Boolean) {
        _isDark.value = dark
        context.getSharedPreferences("memos_prefs", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("dark_theme", dark).apply()
    }

    fun toggle(context: android.content.Context) {
        setDark(context, !_isDark.value)
    }

    fun setTraditionalChinese(context: android.content.Context, value: Boolean) {
        _isTraditionalChinese.value = value
        context.getSharedPreferences("memos_prefs", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("traditional_chinese", value).apply()
    }

    fun toggleTraditionalChinese(context: android.content.Context) {
        setTraditionalChinese(context, !_isTraditionalChinese.value)
    }
}

/**
 * Recomposes the caller whenever the dark flag changes, for example when toggle flips it from true
 * to false.
 */
@Composable
fun isDarkTheme(): Boolean = ThemeManager.isDark.collectAsState().value
