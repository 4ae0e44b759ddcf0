package com.example.squarechatmobile.push

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives new push tokens. The token is only cached here; the next sync after login registers
 * it with the server.
 */
class SquareChatMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushRegistrationRepository(
            context = applicationContext,
            gateway = FirebasePushGateway(applicationContext)
        ).cacheIncomingToken("fcm", token)
    }
}
