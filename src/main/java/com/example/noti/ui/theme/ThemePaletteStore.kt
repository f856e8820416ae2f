/*
 * ThemePaletteStore keeps the app's current color palette in a StateFlow and saves the choice in
 * SharedPreferences. The flow starts on the default palette; init then reads the stored id once,
 * and setPalette, setCustomPalette and reset publish a new palette before writing it back. A
 * stored id resolves to one of the built-in palettes or, for the custom id, to a palette rebuilt
 * from saved hex strings. Unknown ids fall back to the night_blue palette, and missing or
 * unreadable custom colors fall back to night_blue's values one field at a time.
 */
package com.example.noti.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.graphics.Color as AndroidColor

object ThemePaletteStore {
    private const val PREFS_NAME = "noti_theme_palette"
    private const val KEY_SELECTED_ID = "selected_palette_id"
    /**
     * This id is not in palettes; resolvePalette sends it to loadCustomPalette instead of
     * paletteById.
     */
    private const val CUSTOM_PALETTE_ID = "custom"
    /**
     * Must match an id in palettes, or the first() calls in paletteById and loadCustomPalette
     * throw NoSuchElementException.
     */
    private const val DEFAULT_PALETTE_ID = "night_blue"

    /**
     * Each of these keys holds a "#RRGGBB" string written by setCustomPalette and read back
     * through colorOrFallback.
     */
    private const val KEY_CUSTOM_PRIMARY = "custom_primary"
    private const val KEY_CUSTOM_SECONDARY = "custom_secondary"
    private const val KEY_CUSTOM_TERTIARY = "custom_tertiary"
    private const val KEY_CUSTOM_SECONDARY_CONTAINER = "custom_secondary_container"
    private const val KEY_CUSTOM_TERTIARY_CONTAINER = "custom_tertiary_container"
    private const val KEY_CUSTOM_BACKGROUND = "custom_background"
    private const val KEY_CUSTOM_SURFACE = "custom_surface"
    private const val KEY_CUSTOM_SURFACE_VARIANT = "custom_surface_variant"
    private const val KEY_CUSTOM_OUTLINE = "custom_outline"

    /**
     * Lookups take the first palette whose id matches, so a duplicate id later in the list could
     * never be selected. Any fields not given here take ThemePalette's own defaults.
     */
    val palettes = listOf(
        ThemePalette(
            id = "night_blue",
            name = "Night Blue",
            description = "Oscuro serio con azul limpio y verde suave.",
            primary = Color(0xFF7A84FF),
            secondary = Color(0xFF98A2B3),
            tertiary = Color(0xFFE3B85B),
            secondaryContainer = Color(0xFF243146),
            tertiaryContainer = Color(0xFF3A2E17),
            onTertiary = Color(0xFF231B08),
            onTertiaryContainer = Color(0xFFFFE9BD)
        ),
        ThemePalette(
            id = "deep_black",
            name = "Deep Black",
            description = "Mas negro, elegante y sobrio.",
            primary = Color(0xFF8FA2FF),
            secondary = Color(0xFF8E98A8),
            tertiary = Color(0xFFD9AF58),
            secondaryContainer = Color(0xFF1D2633),
            tertiaryContainer = Color(0xFF352912),
            background = Color(0xFF090C12),
            surface = Color(0xFF0F141D),
            surfaceVariant = Color(0xFF151C27),
            outline = Color(0xFF263244),
            onTertiary = Color(0xFF251B07),
            onTertiaryContainer = Color(0xFFFFE6AF)
        ),
        ThemePalette(
            id = "royal_gold",
            name = "Royal Gold",
            description = "Oscuro premium con acento dorado suave.",
            primary = Color(0xFFE2B95D),
            secondary = Color(0xFFB8A98B),
            tertiary = Color(0xFF7A84FF),
            secondaryContainer = Color(0xFF372E22),
            tertiaryContainer = Color(0xFF2A2637),
            background = Color(0xFF111015),
            surface = Color(0xFF17151D),
            surfaceVariant = Color(0xFF201D27),
            outline = Color(0xFF3A3242),
            onTertiary = Color.White
        ),
        ThemePalette(
            id = "violet_soft",
            name = "Violet Soft",
            description = "Version suave por si quieres comparar con el estilo anterior.",
            primary = Color(0xFFA78BFA),
            secondary = Color(0xFFB4A7D6),
            tertiary = Color(0xFFF0ABFC),
            secondaryContainer = Color(0xFF312D49),
            tertiaryContainer = Color(0xFF432B4A),
            background = Color(0xFF0E0E16),
            surface = Color(0xFF151524),
            surfaceVariant = Color(0xFF1D1C2F),
            outline = Color(0xFF393257)
        )
    )

    /**
     * This must stay below palettes, because object properties initialize in order and paletteById
     * reads palettes. Collectors see the default palette until init runs.
     */
    private val _state = MutableStateFlow(paletteById(DEFAULT_PALETTE_ID))
    val state: StateFlow<ThemePalette> = _state.asStateFlow()

    /**
     * Makes init run only once, so a later call cannot replace a palette chosen since then with
     * the stored one.
     */
    private var initialized = false

    val isCustomPaletteSelected: Boolean
        get() = state.value.id == CUSTOM_PALETTE_ID

    // Starts from the stored selection (the default palette when none is stored) and stores its id
    fun init(context: Context) {
        if (initialized) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _state.value = resolvePalette(prefs.getString(KEY_SELECTED_ID, null) ?: DEFAULT_PALETTE_ID, prefs)
        // Writes back the resolved id, so an unknown stored id is replaced. For example, a stored
        // "ocean" resolves to night_blue, and "night_blue" is saved.
        prefs.edit().putString(KEY_SELECTED_ID, _state.value.id).apply()
        initialized = true
    }

    /**
     * Passing the custom id reloads the saved custom colors, and an unknown id selects and stores
     * the default. The flow changes at once, while apply() writes the preferences in the
     * background.
     */
    fun setPalette(context: Context, paletteId: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val selected = resolvePalette(paletteId, prefs)
        _state.value = selected
        prefs.edit().putString(KEY_SELECTED_ID, selected.id).apply()
    }

    /**
     * Only nine colors are taken, so fields such as onTertiary keep ThemePalette's defaults. The
     * palette published now keeps each color's alpha, but the saved hex does not. A
     * half-transparent Color(0x807A84FF) therefore returns as opaque #7A84FF after a restart.
     */
    fun setCustomPalette(
        context: Context,
        primary: Color,
        secondary: Color,
        tertiary: Color,
        secondaryContainer: Color,
        tertiaryContainer: Color,
        background: Color,
        surface: Color,
        surfaceVariant: Color,
        outline: Color
    ) {
        val palette = ThemePalette(
            id = CUSTOM_PALETTE_ID,
            name = "Custom",
            description = "Tus colores manuales guardados.",
            primary = primary,
            secondary = secondary,
            tertiary = tertiary,
            secondaryContainer = secondaryContainer,
            tertiaryContainer = tertiaryContainer,
            background = background,
            surface = surface,
            surfaceVariant = surfaceVariant,
            outline = outline
        )
        _state.value = palette
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_SELECTED_ID, CUSTOM_PALETTE_ID)
            .putString(KEY_CUSTOM_PRIMARY, primary.toHex())
            .putString(KEY_CUSTOM_SECONDARY, secondary.toHex())
            .putString(KEY_CUSTOM_TERTIARY, tertiary.toHex())
            .putString(KEY_CUSTOM_SECONDARY_CONTAINER, secondaryContainer.toHex())
            .putString(KEY_CUSTOM_TERTIARY_CONTAINER, tertiaryContainer.toHex())
            .putString(KEY_CUSTOM_BACKGROUND, background.toHex())
            .putString(KEY_CUSTOM_SURFACE, surface.toHex())
            .putString(KEY_CUSTOM_SURFACE_VARIANT, surfaceVariant.toHex())
            .putString(KEY_CUSTOM_OUTLINE, outline.toHex())
            .apply()
    }

    /**
     * Same as choosing night_blue; saved custom colors are left in place.
     */
    fun reset(context: Context) {
        setPalette(context, DEFAULT_PALETTE_ID)
    }

    private fun resolvePalette(paletteId: String, prefs: SharedPreferences): ThemePalette {
        return if (paletteId == CUSTOM_PALETTE_ID) {
            loadCustomPalette(prefs)
        } else {
            paletteById(paletteId)
        }
    }

    /**
     * Each color is read on its own, so one bad or missing entry only replaces that field with
     * night_blue's value.
     */
    private fun loadCustomPalette(prefs: SharedPreferences): ThemePalette {
        val fallback = palettes.first { it.id == DEFAULT_PALETTE_ID }
        return ThemePalette(
            id = CUSTOM_PALETTE_ID,
            name = "Custom",
            description = "Tus colores manuales guardados.",
            primary = prefs.colorOrFallback(KEY_CUSTOM_PRIMARY, fallback.primary),
            secondary = prefs.colorOrFallback(KEY_CUSTOM_SECONDARY, fallback.secondary),
            tertiary = prefs.colorOrFallback(KEY_CUSTOM_TERTIARY, fallback.tertiary),
            secondaryContainer = prefs.colorOrFallback(KEY_CUSTOM_SECONDARY_CONTAINER, fallback.secondaryContainer),
            tertiaryContainer = prefs.colorOrFallback(KEY_CUSTOM_TERTIARY_CONTAINER, fallback.tertiaryContainer),
            background = prefs.colorOrFallback(KEY_CUSTOM_BACKGROUND, fallback.background),
            surface = prefs.colorOrFallback(KEY_CUSTOM_SURFACE, fallback.surface),
            surfaceVariant = prefs.colorOrFallback(KEY_CUSTOM_SURFACE_VARIANT, fallback.surfaceVariant),
            outline = prefs.colorOrFallback(KEY_CUSTOM_OUTLINE, fallback.outline)
        )
    }

    /**
     * Never fails for an unknown id; it returns the default palette instead.
     */
    private fun paletteById(id: String): ThemePalette {
        return palettes.firstOrNull { it.id == id }
            ?: palettes.first { it.id == DEFAULT_PALETTE_ID }
    }
}

/**
 * Covers three cases: no entry, a blank string, or a string parseColor rejects (it throws
 * IllegalArgumentException). All three return fallback, so "#12" gives the fallback color rather
 * than an error.
 */
private fun SharedPreferences.colorOrFallback(key: String, fallback: Color): Color {
    val raw = getString(key, null) ?: return fallback
    if (raw.isBlank()) return fallback
    return runCatching { Color(AndroidColor.parseColor(raw)) }
        .getOrElse { fallback }
}

// Stored as #RRGGBB; the alpha channel is not kept
private fun Color.toHex(): String {
    val argb = this.toArgb()
    // Masking keeps the low 24 bits, and %06X pads with zeros. For example, 0xFF7A84FF becomes
    // "#7A84FF" and opaque blue becomes "#0000FF". This is a format parseColor reads back as an
    // opaque color.
    return "#%06X".format(0xFFFFFF and argb)
}
