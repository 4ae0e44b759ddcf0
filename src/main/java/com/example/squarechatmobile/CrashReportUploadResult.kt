/*
 * Upload outcome: a success with an optional identifier, or an error message.
 */
package com.example.squarechatmobile

sealed class CrashReportUploadResult {

    data class Success(val id: String?) : CrashReportUploadResult()

    data class Error(val message: String) : CrashReportUploadResult()
}
