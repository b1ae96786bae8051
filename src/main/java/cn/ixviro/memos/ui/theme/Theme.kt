/*
 * Builds the app's Material 3 theme from two fixed color schemes and the shared Typography,
 * choosing between them with one flag.
 */
package cn.ixviro.memos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark scheme with near-black background and surface from Color.kt and white text; roles not
 * listed keep darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BrandGreen,
    onPrimary = Color.White,
    secondary = Color(0xFF9E9E9E),
    onSecondary = Color.White,
    // 橙色强调
    tertiary = Color(0xFFFFB74D),

    background = DarkBackground,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1F1F1F),
    onSurfaceVariant = Color(0xFFB0B0B0),

    outline = DarkBorder
)

/**
 * Uses the same roles as the dark scheme and shares its primary and tertiary, so only the greys
 * and text colors differ.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrandGreen,
    onPrimary = Color.White,
    secondary = Color(0xFF757575),
    onSecondary = Color.White,
    tertiary = Color(0xFFFFB74D),

    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color(0xFFE8E8E8),
    onSurfaceVariant = Color(0xFF616161),

    outline = Color(0xFFBDBDBD)
)

@Composable
fun MastodonTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
