/*
 * Saves the API code of World.NL as the stored session world.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal suspend fun setWorldNl(sessionStore: SessionStore) {
  sessionStore.updateWorld(apiWorldCode(World.NL))
}
