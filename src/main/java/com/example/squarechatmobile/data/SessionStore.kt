package com.example.squarechatmobile.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The stored session on SharedPreferences. Writes are committed on the IO dispatcher, so a suspend
 * call that returned has reached disk. The world is kept apart from the credentials: it is the
 * user's language choice and outlives a logout.
 */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null fields remove what was stored under them.
     */
    suspend fun saveSession(data: SessionData) {
        withContext(Dispatchers.IO) {
            prefs.edit()
                .putOrRemove(KEY_USERNAME, data.username)
                .putOrRemove(KEY_TOKEN, data.token)
                .putOrRemove(KEY_WORLD, data.world)
                .putOrRemove(KEY_AUDIENCE, data.audience)
                .putOrRemove(KEY_ROLE, data.role)
                .commit()
        }
    }

    /**
     * Null only when nothing is stored. A stored world without credentials (after a logout, or a
     * world picked before any login) comes back with username and token null.
     */
    suspend fun readSession(): SessionData? = withContext(Dispatchers.IO) {
        val data = SessionData(
            username = prefs.getString(KEY_USERNAME, null),
            token = prefs.getString(KEY_TOKEN, null),
            world = prefs.getString(KEY_WORLD, null),
            audience = prefs.getString(KEY_AUDIENCE, null),
            role = prefs.getString(KEY_ROLE, null)
        )
        if (data == EMPTY) null else data
    }

    /**
     * Stores the world's API code, e.g. "nl" or "en".
     */
    suspend fun updateWorld(code: String) {
        withContext(Dispatchers.IO) {
            prefs.edit().putString(KEY_WORLD, code).commit()
        }
    }

    /**
     * Drops the credentials, audience and role; the world stays.
     */
    suspend fun clearSession() {
        withContext(Dispatchers.IO) {
            prefs.edit()
                .remove(KEY_USERNAME)
                .remove(KEY_TOKEN)
                .remove(KEY_AUDIENCE)
                .remove(KEY_ROLE)
                .commit()
        }
    }

    private fun SharedPreferences.Editor.putOrRemove(key: String, value: String?): SharedPreferences.Editor =
        if (value == null) remove(key) else putString(key, value)

    private companion object {
        const val PREFS_NAME = "squarechat_session"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "token"
        const val KEY_WORLD = "world"
        const val KEY_AUDIENCE = "audience"
        const val KEY_ROLE = "role"
        val EMPTY = SessionData(username = null, token = null, world = null, audience = null, role = null)
    }
}
