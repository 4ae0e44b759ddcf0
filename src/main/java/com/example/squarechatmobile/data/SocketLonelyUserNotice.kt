/*
 * Notice with a title and body, plus a detail that defaults to null.
 */
package com.example.squarechatmobile.data

data class SocketLonelyUserNotice(
    val title: String,
    val body: String,
    val detail: String? = null
)
