/*
 * Builds the app's Material 3 theme from static colour schemes, shared shapes, a typography
 * builder and two accent getters. TubeTheme first works out a dark flag from themeMode, then picks
 * one scheme in a fixed order of precedence, caches the typography per font family, and provides
 * the look number through LocalLook around MaterialTheme. The Black, Cards, Glass and Aurora
 * schemes are lazy copies of the light or dark base, so each is built on first use and inherits
 * every role it does not override. accent and accentSoft read both LocalLook and the active
 * background, so they follow whatever TubeTheme has put in place.
 */
package app.daldeno.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand palette: Red #FF0033 · Blue #065FD4 · Teal #2DD4BF
val Red = Color(0xFFFF0033)
/**
 * Secondary colour of the light scheme.
 */
val Blue = Color(0xFF065FD4)
/**
 * Accent for the default look on a dark background.
 */
val Teal = Color(0xFF2DD4BF)

/**
 * Roles not set here keep the lightColorScheme defaults. The light Cards and Aurora schemes copy
 * this one, so edits here reach them unless they override the role.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0F0F0F),
    onPrimary = Color.White,
    secondary = Blue,
    onSecondary = Color.White,
    secondaryContainer = Color(0x2914B8A6),
    onSecondaryContainer = Color(0xFF0F0F0F),
    background = Color.White,
    onBackground = Color(0xFF0F0F0F),
    surface = Color.White,
    onSurface = Color(0xFF0F0F0F),
    surfaceVariant = Color(0xFFEEF0F2),
    onSurfaceVariant = Color(0xFF5F6368),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF7F8F9),
    surfaceContainer = Color(0xFFF2F3F5),
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFE1E4E8),
    outline = Color(0xFFE6E8EB),
    outlineVariant = Color(0xFFE6E8EB),
    error = Color(0xFFCC0000),
)

/**
 * The Black, Cards-dark and Aurora-dark schemes are copies of this one, so primary, onPrimary and
 * error set here carry into every dark variant.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFF1F1F1),
    onPrimary = Color(0xFF0F0F0F),
    secondary = Color(0xFF3EA6FF),
    onSecondary = Color(0xFF0F0F0F),
    secondaryContainer = Color(0x2E2DD4BF),
    onSecondaryContainer = Color(0xFFF1F1F1),
    background = Color(0xFF0F0F0F),
    onBackground = Color(0xFFF1F1F1),
    surface = Color(0xFF0F0F0F),
    onSurface = Color(0xFFF1F1F1),
    surfaceVariant = Color(0xFF232428),
    onSurfaceVariant = Color(0xFFA7ABB2),
    surfaceContainerLowest = Color(0xFF0F0F0F),
    surfaceContainerLow = Color(0xFF16171A),
    surfaceContainer = Color(0xFF1C1D20),
    surfaceContainerHigh = Color(0xFF2B2D31),
    surfaceContainerHighest = Color(0xFF303237),
    outline = Color(0xFF2A2C30),
    outlineVariant = Color(0xFF2A2C30),
    error = Color(0xFFFF4E45),
)

// Pure OLED black variant of the dark palette.
private val BlackColors by lazy {
    // Only the page and lower surfaces turn black. surfaceContainerHighest, outline and the text
    // roles stay as in DarkColors.
    DarkColors.copy(
        background = Color.Black,
        surface = Color.Black,
        surfaceContainerLowest = Color.Black,
        surfaceContainerLow = Color(0xFF0B0B0C),
        surfaceVariant = Color(0xFF1C1D20),
        surfaceContainer = Color(0xFF141517),
        surfaceContainerHigh = Color(0xFF232428),
    )
}

/**
 * Every scheme shares these shapes. large and extraLarge are both 24dp, so the two largest sizes
 * round the same.
 */
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/** Current look: 0 default, 1 Cards, 2 Glass, 3 Aurora. */
val LocalLook = compositionLocalOf { 0 }

// Accent colour for the current look and background brightness; soft = the same hue with low alpha.
val accent: Color
    /**
     * The getter is composable because it reads a CompositionLocal and the current scheme. A
     * background luminance under 0.5 counts as dark, which tests the scheme actually applied
     * rather than themeMode, so a dynamic scheme with a light page takes the light branch.
     */
    @Composable
    get() = when {
        // Look 3 must be tested first, because the next branch catches every non-zero look.
        // Example: look 3 on background 0xFF0F0F0F gives luminance below 0.5, so the result is
        // 0xFF3EA6FF.
        LocalLook.current == 3 ->
            if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFF3EA6FF) else Color(0xFF065FD4) // Aurora
        // This branch covers looks 1 and 2 and any other non-zero value, so look 5 would also get
        // these colours.
        LocalLook.current != 0 ->
            if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFFB7A9FF) else Color(0xFF6750A4) // Cards/Glass
        // Look 0: Teal on a dark page, and a deeper teal on a light one.
        MaterialTheme.colorScheme.background.luminance() < 0.5f -> Teal
        else -> Color(0xFF0D9488)
    }

/**
 * Uses the same branch order as accent, so both resolve the same look.
 */
val accentSoft: Color
    @Composable
    get() = when {
        // For Aurora the tint is neutral rather than blue: white at 14% on dark and black at 7% on
        // light.
        LocalLook.current == 3 ->
            if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color.White.copy(alpha = 0.14f)
            else Color.Black.copy(alpha = 0.07f)
        // The Cards/Glass accent hue at 20% alpha on dark and 14% on light.
        LocalLook.current != 0 ->
            if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFFB7A9FF).copy(alpha = 0.2f)
            else Color(0xFF6750A4).copy(alpha = 0.14f)
        // The light default tints 0xFF14B8A6, not the 0xFF0D9488 that accent returns.
        MaterialTheme.colorScheme.background.luminance() < 0.5f -> Teal.copy(alpha = 0.18f)
        else -> Color(0xFF14B8A6).copy(alpha = 0.16f)
    }

// Builds the typography; a non-null family is applied to every text style.
private fun type(family: FontFamily?): Typography {
    // Returns the style unchanged when family is null, so the platform default font applies.
    fun TextStyle.f() = if (family != null) copy(fontFamily = family) else this
    // The Material 3 defaults are the base for the display and headline styles. Display styles
    // change only in font; headlines also get ExtraBold weight and tighter letter spacing.
    val m3 = Typography()
    // Title, body and label styles are new TextStyles, so anything left unset there is Unspecified
    // rather than the Material 3 default. labelLarge, for example, has no lineHeight.
    return Typography(
        displayLarge = m3.displayLarge.f(),
        displayMedium = m3.displayMedium.f(),
        displaySmall = m3.displaySmall.f(),
        headlineLarge = m3.headlineLarge.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp).f(),
        headlineMedium = m3.headlineMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp).f(),
        headlineSmall = m3.headlineSmall.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp).f(),
        titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp, lineHeight = 28.sp).f(),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.1).sp, lineHeight = 22.sp).f(),
        titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.1).sp, lineHeight = 21.sp).f(),
        bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 23.sp).f(),
        bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp).f(),
        bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp).f(),
        labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold).f(),
        labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp).f(),
        labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp).f(),
    )
}

/**
 * @param dynamicScheme optional scheme factory used when themeMode is 4, called with whether dark is
 *   active; the static palette is used when it or its result is null.
 * @param fontFamily optional typeface applied to all text.
 */
@Composable
fun TubeTheme(themeMode: Int, dynamicScheme: ((Boolean) -> ColorScheme?)? = null, fontFamily: FontFamily? = null, look: Int = 0, amoled: Int = 2, content: @Composable () -> Unit) {
    // Mode 1 is light and modes 2 and 3 are dark. Mode 0, mode 4 and any other value follow the
    // system, so themeMode 7 tracks the system setting.
    val dark = when (themeMode) { 1 -> false; 2, 3 -> true; else -> isSystemInDarkTheme() }
    // Black takes precedence over the looks; the looks do not apply in theme mode 4.
    val base = when {
        // Mode 3 ignores both amoled and look.
        themeMode == 3                              -> BlackColors                                  // real Black (always dark)
        // amoled 3 takes effect only in mode 0 while the system is dark. Mode 2 ignores amoled,
        // and the default value 2 falls through to the branches below.
        themeMode == 0 && dark && amoled == 3       -> BlackColors                                  // auto + dark + pitch black on
        // A null factory or a null result falls back to the static dark or light scheme. Because
        // this branch returns first, look is never applied in mode 4.
        themeMode == 4                              -> dynamicScheme?.invoke(dark) ?: if (dark) DarkColors else LightColors
        // The look branches are reached only when themeMode is neither 3 nor 4 and the auto-black
        // case did not match.
        look == 1                                   -> if (dark) CardsDarkColors else CardsLightColors
        look == 2                                   -> if (dark) GlassDarkColors else GlassLightColors
        look == 3                                   -> if (dark) AuroraDarkColors else AuroraLightColors
        // Look 0, or any look value above 3.
        dark                                        -> DarkColors
        else                                        -> LightColors
    }
    // Keyed on fontFamily, so switching the theme or look reuses the cached typography.
    val typography = remember(fontFamily) { type(fontFamily) }
    // The look is provided even when the scheme ignores it (Black or mode 4), so accent and
    // accentSoft still follow the look in those modes.
    CompositionLocalProvider(LocalLook provides look) {
        MaterialTheme(colorScheme = base, shapes = shapes, typography = typography, content = content)
    }
}

// ── Aurora — neutral grey surfaces with a blue secondary ──────────────────
private val AuroraDarkColors by lazy {
    // Swaps DarkColors' bluish greys for neutral greys. background stays at the same value, and
    // primary, error and the on-colours are inherited.
    DarkColors.copy(
        background = Color(0xFF0F0F0F),
        surface = Color(0xFF0F0F0F),
        surfaceContainerLowest = Color(0xFF0F0F0F),
        surfaceContainerLow = Color(0xFF161616),
        surfaceContainer = Color(0xFF1E1E1E),
        surfaceContainerHigh = Color(0xFF272727),
        surfaceContainerHighest = Color(0xFF3A3A3A),
        surfaceVariant = Color(0xFF272727), onSurfaceVariant = Color(0xFFAAAAAA),
        outline = Color(0xFF303030), outlineVariant = Color(0xFF303030),
        secondaryContainer = Color(0x333EA6FF),
        secondary = Color(0xFF3EA6FF),
    )
}
/**
 * Neutral light greys. The secondary set here equals Blue, the value LightColors already uses.
 */
private val AuroraLightColors by lazy {
    LightColors.copy(
        background = Color.White,
        surface = Color.White,
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = Color(0xFFF9F9F9),
        surfaceContainer = Color(0xFFF2F2F2),
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color(0xFFE5E5E5),
        surfaceVariant = Color(0xFFF2F2F2), onSurfaceVariant = Color(0xFF606060),
        outline = Color(0xFFE5E5E5), outlineVariant = Color(0xFFE5E5E5),
        secondaryContainer = Color(0x29065FD4),
        secondary = Color(0xFF065FD4),
    )
}

// ── Glass — built on the Cards palette with its own page and lower surface tones ──
private val GlassDarkColors by lazy {
    // Copies CardsDarkColors, so the high surfaces, variant, outline and secondaryContainer come
    // from Cards. The first access here also builds the Cards scheme.
    CardsDarkColors.copy(
        background = Color(0xFF121118),
        surface = Color(0xFF121118),
        surfaceContainerLowest  = Color(0xFF121118),
        surfaceContainerLow     = Color(0xFF19171F),
        surfaceContainer        = Color(0xFF1E1C25),
    )
}
/**
 * Unlike the dark Glass scheme, this one also overrides surfaceVariant and the outlines.
 */
private val GlassLightColors by lazy {
    CardsLightColors.copy(
        background = Color(0xFFE9E6F2),
        surface = Color(0xFFE9E6F2),
        surfaceContainerLowest  = Color(0xFFE9E6F2),
        surfaceContainerLow     = Color(0xFFF1EFF7),
        surfaceContainer        = Color(0xFFF5F3FA),
        surfaceVariant = Color(0xFFDFDBEA),
        outline = Color(0xFFD9D4E6),
        outlineVariant = Color(0xFFD9D4E6),
    )
}

// ── Cards — surfaces step up in tone from lowest to highest ──────
private val CardsDarkColors by lazy {
    // secondary is not overridden, so it stays 0xFF3EA6FF from DarkColors while secondaryContainer
    // gets a lavender tint.
    DarkColors.copy(
        background = Color(0xFF141218),
        surface = Color(0xFF141218),
        surfaceContainerLowest = Color(0xFF141218),
        surfaceContainerLow = Color(0xFF1B1922),
        surfaceContainer = Color(0xFF211E29),
        surfaceContainerHigh = Color(0xFF2B2734),
        surfaceContainerHighest = Color(0xFF35303F),
        surfaceVariant = Color(0xFF2A2633),
        onSurfaceVariant = Color(0xFFB9B2C8),
        outline = Color(0xFF332E3D),
        outlineVariant = Color(0xFF332E3D),
        secondaryContainer = Color(0x33A99BFF),
    )
}
/**
 * surfaceContainerHigh is pure white, a little lighter than the 0xFFFDFBFF page. secondary stays
 * Blue from LightColors.
 */
private val CardsLightColors by lazy {
    LightColors.copy(
        background = Color(0xFFFDFBFF),
        surface = Color(0xFFFDFBFF),
        surfaceContainerLowest = Color(0xFFFDFBFF),
        surfaceContainerLow = Color(0xFFF7F3FC),
        surfaceContainer = Color(0xFFF1ECF8),
        surfaceContainerHigh = Color.White,
        surfaceContainerHighest = Color(0xFFE4DEEE),
        surfaceVariant = Color(0xFFECE6F4),
        onSurfaceVariant = Color(0xFF5E5869),
        outline = Color(0xFFE4DEEE),
        outlineVariant = Color(0xFFE4DEEE),
        secondaryContainer = Color(0x296750A4),
    )
}
