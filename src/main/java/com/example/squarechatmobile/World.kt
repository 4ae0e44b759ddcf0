package com.example.squarechatmobile

/**
 * The language world the user picked. code is also the API code the server expects ("nl"/"en").
 */
enum class World(val code: String) {
    NL("nl"),
    EN("en");

    fun apiWorldCode(): String = code

    /**
     * Picks the Dutch or the English text for this world.
     */
    fun tr(nl: String, en: String): String = if (this == EN) en else nl
}

fun apiWorldCode(world: World): String = world.apiWorldCode()

/**
 * A null world speaks Dutch, like the app's default texts.
 */
fun tr(world: World?, nl: String, en: String): String = world?.tr(nl, en) ?: nl

/**
 * A stored API code back to its world; anything other than "en" (case and spaces ignored),
 * including null, gives NL.
 */
fun worldFromCode(code: String?): World =
    if (code?.trim().equals(World.EN.code, ignoreCase = true)) World.EN else World.NL
