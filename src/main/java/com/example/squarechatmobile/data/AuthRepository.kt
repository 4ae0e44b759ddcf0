/*
 * Wraps the AuthApi endpoints: each public method builds a request object with the world name
 * lowercased and runs the call through handleCall. handleCall turns a 2xx body into Success unless
 * the body's own success flag is false. It parses a non-2xx error body as AuthErrorResponse JSON
 * with Gson. Network failures become Error values with Dutch user-facing messages, while coroutine
 * cancellation is rethrown. No state is kept between calls.
 */
package com.example.squarechatmobile.data

import com.example.squarechatmobile.network.ApiClient
import com.example.squarechatmobile.network.ApiMessageResponse
import com.example.squarechatmobile.network.AuthApi
import com.example.squarechatmobile.network.AuthErrorResponse
import com.example.squarechatmobile.network.LoginRequest
import com.example.squarechatmobile.network.LoginResponse
import com.example.squarechatmobile.network.RegisterRequest
import com.example.squarechatmobile.network.RequestPasswordResetRequest
import com.example.squarechatmobile.network.ResetPasswordRequest
import com.example.squarechatmobile.network.SendEmailCodeRequest
import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

class AuthRepository(
    private val api: AuthApi = ApiClient.authApi,
    private val gson: Gson = Gson()
) {

    /**
     * World is lowercased with Locale.ROOT, as in every method here, so the value sent doesn't
     * change with the device locale.
     */
    suspend fun requestPasswordReset(
        identifier: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> {
        return handleCall {
            api.requestPasswordReset(
                RequestPasswordResetRequest(
                    identifier = identifier,
                    world = world.lowercase(Locale.ROOT)
                )
            )
        }
    }

    /**
     * The username is sent as identifier and the token as code.
     */
    suspend fun resetPassword(
        username: String,
        token: String,
        newPassword: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> {
        return handleCall {
            api.resetPassword(
                ResetPasswordRequest(
                    identifier = username,
                    code = token,
                    newPassword = newPassword,
                    world = world.lowercase(Locale.ROOT)
                )
            )
        }
    }

    suspend fun sendEmailCode(
        email: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> {
        return handleCall {
            api.sendEmailCode(
                SendEmailCodeRequest(email = email, world = world.lowercase(Locale.ROOT))
            )
        }
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        birthdate: String,
        gender: String,
        newsletter: Boolean,
        code: String,
        world: String
    ): AuthCallResult<ApiMessageResponse> {
        return handleCall {
            api.register(
                RegisterRequest(
                    username = username,
                    email = email,
                    password = password,
                    birthdate = birthdate,
                    gender = gender,
                    newsletter = newsletter,
                    code = code,
                    world = world.lowercase(Locale.ROOT)
                )
            )
        }
    }

    /**
     * Birthdate is sent only when it is non-blank after trimming, so null, empty or spaces-only
     * input is sent as null and surrounding spaces are dropped.
     */
    suspend fun login(
        username: String,
        password: String,
        world: String,
        birthdate: String? = null
    ): AuthCallResult<LoginResponse> {
        return handleCall {
            api.login(
                LoginRequest(
                    username = username,
                    password = password,
                    world = world.lowercase(Locale.ROOT),
                    birthdate = birthdate?.trim()?.takeIf { value -> value.isNotBlank() }
                )
            )
        }
    }

    /**
     * Turns every response and any thrown Exception into an AuthCallResult; a cancellation is
     * passed on.
     */
    private suspend fun <T> handleCall(
        apiCall: suspend () -> Response<T>
    ): AuthCallResult<T> {
        return try {
            val response = apiCall()
            val statusCode = response.code()
            val body = response.body()

            when {
                // A 2xx response with a null body falls through to the error branch.
                response.isSuccessful && body != null -> {
                    // A 2xx body can still report failure: a 200 ApiMessageResponse with
                    // success=false and a null message becomes Error("Onbekende serverfout.",
                    // 200).
                    if (extractSuccessFlag(body)) {
                        AuthCallResult.Success(body)
                    } else {
                        AuthCallResult.Error(
                            message = extractMessage(body) ?: "Onbekende serverfout.",
                            statusCode = statusCode
                        )
                    }
                }

                else -> {
                    // A missing or blank error body leaves parsed as null.
                    val errorBody = response.errorBody()?.string()
                    val parsed = parseBackendError(errorBody)
                    // With no parsable JSON, such as a 500 returning an HTML page, the message
                    // falls back to "Serverfout (500)." and needsBirthdateConfirmation to false.
                    AuthCallResult.Error(
                        message = parsed?.message ?: "Serverfout ($statusCode).",
                        statusCode = statusCode,
                        needsBirthdateConfirmation = parsed?.needsBirthdateConfirmation ?: false,
                        birthdateError = parsed?.birthdateError
                    )
                }
            }
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException extends IOException, so this catch must stay above the
            // IOException one to produce the timeout message.
            AuthCallResult.Error("Timeout bij verbinden met de server. Probeer het opnieuw.")
        } catch (_: IOException) {
            AuthCallResult.Error("Kan geen verbinding maken met SquareChat. Controleer je internetverbinding.")
        } catch (ex: CancellationException) {
            // Rethrown so cancellation reaches the coroutine instead of being turned into an Error
            // by the generic catch below.
            throw ex
        } catch (ex: Exception) {
            AuthCallResult.Error(ex.message ?: "Onbekende fout opgetreden.")
        }
    }

    private fun parseBackendError(rawError: String?): AuthErrorResponse? {
        if (rawError.isNullOrBlank()) return null
        // runCatching turns a malformed or non-JSON error body into null, so handleCall uses its
        // fallback message.
        return runCatching {
            gson.fromJson(rawError, AuthErrorResponse::class.java)
        }.getOrNull()
    }

    /**
     * Only ApiMessageResponse and LoginResponse carry a success field; any other body type counts
     * as successful.
     */
    private fun extractSuccessFlag(body: Any): Boolean {
        return when (body) {
            is ApiMessageResponse -> body.success
            is LoginResponse -> body.success
            else -> true
        }
    }

    /**
     * Other body types yield null, which handleCall replaces with a generic message.
     */
    private fun extractMessage(body: Any): String? {
        return when (body) {
            is ApiMessageResponse -> body.message
            is LoginResponse -> body.message
            else -> null
        }
    }
}
