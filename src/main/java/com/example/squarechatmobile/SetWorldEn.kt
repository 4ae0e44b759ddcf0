/*
 * Saves the API code of World.EN as the stored session world.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal suspend fun setWorldEn(sessionStore: SessionStore) {
  sessionStore.updateWorld(apiWorldCode(World.EN))
}
