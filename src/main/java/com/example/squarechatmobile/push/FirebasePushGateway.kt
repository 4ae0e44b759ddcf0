/*
 * Gets the device's push token from Firebase Cloud Messaging behind the PushGateway interface,
 * under the provider id the server stores with the token. A missing Firebase app, a blank token or
 * a failing task becomes a PushGatewayTokenResult, never an exception.
 */
package com.example.squarechatmobile.push

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Firebase Cloud Messaging as the push provider. Without a Firebase app in this process the
 * gateway reports NotConfigured.
 */
class FirebasePushGateway(
    private val context: Context
) : PushGateway {
    override val providerId: String = "fcm"

    override suspend fun getPushToken(): PushGatewayTokenResult {
        return try {
            // The app check runs first, so FirebaseMessaging is only reached when a Firebase app
            // exists.
            if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                return PushGatewayTokenResult.NotConfigured
            }
            // A null or whitespace-only token is treated as no token received.
            val token = FirebaseMessaging.getInstance().token.await().orEmpty().trim()
            if (token.isBlank()) {
                PushGatewayTokenResult.Error("Geen push-token ontvangen.")
            } else {
                PushGatewayTokenResult.Success(token)
            }
        } catch (e: Exception) {
            PushGatewayTokenResult.Error(e.message?.takeIf { it.isNotBlank() } ?: "Push-token ophalen mislukt.")
        }
    }

    /**
     * Turns a Play services Task into a suspend call: success resumes with the result, and failure
     * rethrows the error to getPushToken, whose catch turns it into Error.
     */
    private suspend fun <T> Task<T>.await(): T? = suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { result -> continuation.resume(result) }
        addOnFailureListener { error -> continuation.resumeWithException(error) }
    }
}
