package com.example.squarechatmobile

/**
 * The stored theme choice; its name is what "theme_mode" holds. Only DARK renders dark.
 */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}

/**
 * Reads a stored mode name; null or an unknown name gives SYSTEM.
 */
fun themeModeFromPrefs(value: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == value?.trim() } ?: ThemeMode.SYSTEM
