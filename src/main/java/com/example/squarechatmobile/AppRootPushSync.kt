/*
 * Syncs the logged-in user's push registration in one suspend call. It passes the stored username
 * and token together with the world taken from effectiveSessionData, which does not come in as a
 * separate argument.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData

internal class AppRootPushSync(
    private val pushRegistrationRepository: PushRegistrationRepository,
    private val username: String,
    private val authToken: String,
    private val effectiveSessionData: SessionData
) {
    suspend operator fun invoke() {
        pushRegistrationRepository.syncLoggedInUser(
            username = username,
            authToken = authToken,
            world = effectiveSessionData.world
        )
    }
}
