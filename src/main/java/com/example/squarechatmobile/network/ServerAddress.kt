package com.example.squarechatmobile.network

import java.net.URI

/**
 * Points a hard-coded server address at another server. When the system property
 * "squarechat.server" is set (e.g. "http://127.0.0.1:7070" for the stub server on this machine),
 * the address's scheme, host and port are replaced by it and its path and query are kept:
 * "https://www.appserver.example/api/x?y=1" becomes "http://127.0.0.1:7070/api/x?y=1".
 * Unset or blank, the address comes back unchanged.
 */
fun serverAddress(address: String): String {
    val server = System.getProperty("squarechat.server")?.trim().orEmpty()
    if (server.isBlank()) return address
    val uri = URI(address)
    val path = uri.rawPath.orEmpty()
    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
    return server.trimEnd('/') + path + query
}
