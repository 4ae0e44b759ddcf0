/*
 * Saves a new world to the session store, converting the World with apiWorldCode before it reaches
 * updateWorld.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal class AppRootWorldUpdate(
    private val sessionStore: SessionStore,
    private val targetWorld: World
) {
    suspend operator fun invoke() {
        sessionStore.updateWorld(targetWorld.apiWorldCode())
    }
}
