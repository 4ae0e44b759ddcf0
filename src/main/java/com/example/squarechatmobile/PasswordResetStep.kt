/*
 * Names the two steps of a password reset: REQUEST and CONFIRM.
 */
package com.example.squarechatmobile

enum class PasswordResetStep {
    REQUEST,
    CONFIRM
}
