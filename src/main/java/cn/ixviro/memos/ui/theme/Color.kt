/*
 * Declares shared color constants as 0xAARRGGBB values; DarkBackground, DarkSurface, DarkBorder
 * and BrandGreen feed the color schemes built in Theme.kt.
 */
package cn.ixviro.memos.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// 暗色主题
val DarkBackground = Color(0xFF0D0D0D)
val DarkSurface = Color(0xFF171717)
val DarkBorder = Color(0xFF262626)

// 品牌色 — 亮/暗两套配色的 primary
val BrandGreen = Color(0xFF1DB954)
