/*
 * Retrofit declarations of the mobile account endpoints. Each one POSTs its request object as the
 * body and returns the raw Response, so callers read the status and the error body themselves;
 * login answers with a LoginResponse, the others with ApiMessageResponse.
 */
package com.example.squarechatmobile.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Paths are relative to ApiClient's base URL.
 */
interface AuthApi {

    @POST("api/mobile/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("api/mobile/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiMessageResponse>

    @POST("api/mobile/send-email-code")
    suspend fun sendEmailCode(@Body request: SendEmailCodeRequest): Response<ApiMessageResponse>

    @POST("api/mobile/request-password-reset")
    suspend fun requestPasswordReset(@Body request: RequestPasswordResetRequest): Response<ApiMessageResponse>

    @POST("api/mobile/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ApiMessageResponse>
}
