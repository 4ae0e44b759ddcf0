/*
 * Holds one Socket.IO connection to the chat server and turns it into typed callbacks and send
 * methods. connect() creates a fresh socket for a world and binds every incoming event name before
 * it connects; handlers parse JSON into room users, chat messages, notices and WebRTC payloads,
 * then post them to the listener lambdas on the main looper. Outgoing methods check that the
 * socket is live, build a JSON payload and emit it, often with an Ack whose result goes back
 * through a callback. Shared fields keep the stored credentials, the room the user wants to be in,
 * and flags that let a dropped connection re-authenticate and rejoin that room. Listeners and
 * connect() must come before the events they expect; disconnect() drops the socket and most
 * listeners.
 */
package com.example.squarechatmobile.data

import android.os.Handler
import android.os.Looper
import com.example.squarechatmobile.network.serverAddress
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields persist across the socket's own reconnects, but connect() and disconnect() reset the room
 * and flag state, and connect() swaps in a new socket, so one instance serves successive sessions.
 */
class SquareChatSocketClient {

        private val logTag = "SC_SOCK"
        /**
         * Hex identity hash of this instance, prefixed to every log line so output from two client
         * instances can be told apart.
         */
        private val sockId = Integer.toHexString(System.identityHashCode(this))

        private fun sockLog(message: String) {
            android.util.Log.d(logTag, "[sock=$sockId] $message")
        }

        private fun sockWarn(message: String) {
            android.util.Log.w(logTag, "[sock=$sockId] $message")
        }

        /**
         * Drops its own frame and keeps up to eight caller frames as "Class.method:line" joined
         * with " <- ". connect, disconnect, leaveRoom and sendWebRtcPeerLeft log it to show which
         * caller triggered them.
         */
        private fun shortStack(): String {
            return Throwable().stackTrace.drop(1).take(8).joinToString(" <- ") {
                "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
            }
        }

    private val baseUrl: String
    /**
     * Every listener call and the join timeout run through this handler, so listeners run on the
     * main thread whatever thread the socket event arrived on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * With no argument the base URL comes from serverAddress with the given default; it is logged
     * once and used for every socket that connect() creates.
     */
    constructor(baseUrl: String = serverAddress("https://chat.example")) {
        this.baseUrl = baseUrl
        sockLog("init baseUrl=$baseUrl")
    }

    /**
     * Null before connect() and after disconnect(). Methods copy it into a local first, so the
     * null check and the emit use the same socket even if connect() swaps it.
     */
    private var socket: Socket? = null
    /**
     * Listener slots. Each notify and dispatch helper skips the post when its slot is null, so
     * events that arrive with no listener set are dropped. connect() fills the first two slots and
     * the set*Callback methods fill the rest.
     */
    private var onConnectionState: ((Boolean, String?) -> Unit)? = null
    private var onSystemMessage: ((String) -> Unit)? = null
    private var onOnlineUsers: ((List<SocketRoomUser>) -> Unit)? = null
    private var onChatMessage: ((SocketChatMessage) -> Unit)? = null
    private var onLobbyChatMessage: ((SocketChatMessage) -> Unit)? = null
    private var onLonelyUserNotice: ((SocketLonelyUserNotice) -> Unit)? = null
    private var onDebugEvent: ((String) -> Unit)? = null
    private var onFatalEvent: ((FatalRoomExit) -> Unit)? = null
    private var onRestoreStateChanged: ((Boolean) -> Unit)? = null
    private var onWebRtcPeerReady: ((String, Boolean) -> Unit)? = null
    private var onWebRtcOffer: ((WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onWebRtcAnswer: ((WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onWebRtcIceCandidate: ((WebRtcIceCandidatePayload) -> Unit)? = null
    private var onWebRtcPeerLeft: ((String?) -> Unit)? = null
    /**
     * After normalizeWorld it holds only "nl" or "en". It goes out with lobby, room-size, join,
     * video and WebRTC payloads, and joined-room events and lobby acks can overwrite it.
     */
    private var currentWorld: String = "nl"
    /**
     * Credentials kept for reconnect restore. They are set by a successful authenticate() or by
     * joinRoom(), and cleared when auth fails or a fatal exit needs fresh auth. connect() and
     * disconnect() leave them in place.
     */
    private var authUsername: String? = null
    private var authToken: String? = null
    private var authAudience: String? = null
    /**
     * The room to rejoin after a reconnect, which is also the room WebRTC and video emits target.
     * joinRoom() and joined-room events set it. Fatal exits, connect() and disconnect() clear all
     * three; leaveRoom() clears only the name and audience.
     */
    private var desiredRoomName: String? = null
    private var desiredRoomAudience: String? = null
    private var desiredRoomWorld: String? = null

    /**
     * At most one outstanding joinRoom(). It is resolved by joined-room, by a room denial, full or
     * locked event, or by the timeout. Whichever comes first takes the callback, and the others
     * find it null.
     */
    private var pendingJoinSuccess: ((String, String?) -> Unit)? = null
    private var pendingJoinError: ((String) -> Unit)? = null
    private var pendingJoinTimeout: Runnable? = null

    /**
     * Set when a connection that had been up drops, and again on the following connect while the
     * room is being restored. A CONNECT that sees it set is treated as a reconnect even if
     * everConnected was reset.
     */
    private var reconnecting = false
    /**
     * True only between the join emitted by tryRestoreAfterReconnect and its joined-room or
     * denial. It sends denials down the restore path instead of to a pending join callback.
     */
    private var autoRestoreInFlight = false
    /**
     * Set just before a deliberate disconnect after a fatal exit. The next EVENT_DISCONNECT then
     * returns early and does not announce a temporary loss or start restore signalling; the flag
     * clears itself when consumed.
     */
    private var suppressNextDisconnectSignal = false
    /**
     * Set by maintenance signals so the disconnect that follows reports the maintenance text
     * instead of the raw reason and does not mark a reconnect.
     */
    private var maintenanceDisconnectInFlight = false
    /**
     * Whether this socket has connected at least once. It separates the first CONNECT, which needs
     * no restore, from later ones, and gates the reconnect messages on disconnect and connect
     * errors.
     */
    private var everConnected = false

    /**
     * Logs only whether a token was present, never the token itself. Called on a failed
     * authenticate() and on fatal exits whose kind requiresFreshAuth.
     */
    private fun clearStoredAuth() {
        sockWarn(
            "clearStoredAuth username=${authUsername?.trim().orEmpty()} " +
                "tokenPresent=${!authToken.isNullOrBlank()} audience=$authAudience"
        )
        authUsername = null
        authToken = null
        authAudience = null
    }

    /**
     * Anything other than "en" after trim and lowercase becomes "nl", null included. For example "
     * EN " gives "en" and "de" gives "nl".
     */
    private fun normalizeWorld(value: String?): String {
        return if (value?.trim()?.lowercase() == "en") "en" else "nl"
    }

    /**
     * Clears the world along with the name and audience, unlike leaveRoom(), which keeps
     * desiredRoomWorld.
     */
    private fun clearDesiredRoom() {
        sockLog(
            "clearDesiredRoom room=$desiredRoomName audience=$desiredRoomAudience " +
                "world=$desiredRoomWorld"
        )
        desiredRoomName = null
        desiredRoomAudience = null
        desiredRoomWorld = null
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Socket arguments may be null, a Throwable (connect errors), JSON or a string. The result is
     * trimmed and empty for null, so a blank result lets the firstNonBlank fallbacks that follow
     * take over.
     */
    private fun textOf(value: Any?): String {
        return when (value) {
            null -> ""
            is Throwable -> value.message.orEmpty()
            else -> value.toString()
        }.trim()
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed, or null if all
     * are blank. optString yields "" for a missing key, so chains of optString calls fall through
     * to the next alias. Example: ("", "  bob ", "x") gives "bob".
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * True only for BAN, DUPLICATE_LOGIN and SESSION_REPLACED. For these kinds the stored
     * credentials are cleared, and the room-denied and error handlers also close the socket. KICK,
     * ROOM_CLOSED, GENERIC and null return false.
     */
    internal fun requiresFreshAuth(kind: FatalRoomExitKind?): Boolean {
        return kind == FatalRoomExitKind.BAN ||
            kind == FatalRoomExitKind.DUPLICATE_LOGIN ||
            kind == FatalRoomExitKind.SESSION_REPLACED
    }

    /**
     * Matches lowercase substrings in a fixed order, and the first group that matches wins: ban,
     * then duplicate login, then session. Example: "you are banned, session expired" gives BAN
     * because the ban group is checked first. Null, blank or unmatched text gives null.
     */
    internal fun serverMessageToFatalKind(message: String?): FatalRoomExitKind? {
        val text = message?.trim()?.lowercase().orEmpty()
        if (text.isBlank()) return null

        // The bare word "ban" counts only as the whole text, a leading "ban " or an inner " ban ".
        // The longer forms such as "banned" or "suspended" match anywhere in the text.
        if (
            text.contains("banned") ||
            text.contains("blocked") ||
            text.contains("geblokkeerd") ||
            text.contains("verbannen") ||
            text.contains("geschorst") ||
            text.contains("suspended") ||
            text == "ban" ||
            text.startsWith("ban ") ||
            text.contains(" ban ")
        ) {
            return FatalRoomExitKind.BAN
        }

        if (
            text.contains("duplicate login") ||
            text.contains("already online") ||
            text.contains("al online")
        ) {
            return FatalRoomExitKind.DUPLICATE_LOGIN
        }

        // Besides replaced sessions, this group catches token, login and permission failures, so
        // any of them is treated like a replaced session and makes handleFatalRoomExit clear the
        // stored auth.
        if (
            text.contains("session replaced") ||
            text.contains("sessie vervangen") ||
            text.contains("already active") ||
            text.contains("al actief") ||
            text.contains("other device") ||
            text.contains("ander apparaat") ||
            text.contains("another browser") ||
            text.contains("andere browser") ||
            text.contains("invalid token") ||
            text.contains("ongeldig token") ||
            text.contains("token ongeldig") ||
            text.contains("session expired") ||
            text.contains("sessie verlopen") ||
            text.contains("not logged in") ||
            text.contains("niet ingelogd") ||
            text.contains("unauthorized") ||
            text.contains("forbidden") ||
            text.contains("401") ||
            text.contains("403") ||
            text.contains("geen sessietoken") ||
            text.contains("geen session token")
        ) {
            return FatalRoomExitKind.SESSION_REPLACED
        }

        // Null tells callers to treat the text as an ordinary denial or system message rather than
        // a fatal exit.
        return null
    }

    /**
     * Server text wins whenever it is non-blank, trimmed; otherwise each kind has a fixed
     * fallback. The when covers every kind, so adding a kind to the enum forces a new default
     * here.
     */
    private fun normalizeFatalMessage(kind: FatalRoomExitKind, message: String?): String {
        return message?.trim().takeIf { !it.isNullOrBlank() }
            ?: when (kind) {
                FatalRoomExitKind.BAN -> "Je bent geblokkeerd."
                FatalRoomExitKind.DUPLICATE_LOGIN -> "Deze gebruikersnaam is al online."
                FatalRoomExitKind.SESSION_REPLACED -> "Dit account is al actief op een ander apparaat of in een andere browser."
                FatalRoomExitKind.KICK -> "Je bent uit de room gezet."
                FatalRoomExitKind.ROOM_CLOSED -> "Room is tijdelijk gesloten."
                FatalRoomExitKind.GENERIC -> "Room verlaten."
            }
    }

    /**
     * Logs the room and restore flags with each change so connection-state logs show what restore
     * was doing at the time.
     */
    private fun notifyConnectionState(connected: Boolean, message: String? = null) {
        sockLog(
            "notifyConnectionState connected=$connected message=$message " +
                "room=$desiredRoomName reconnecting=$reconnecting autoRestoreInFlight=$autoRestoreInFlight"
        )
        onConnectionState?.let { callback -> post { callback(connected, message) } }
    }

    /**
     * Null or blank text is dropped before posting, so callers can pass unchecked payload text.
     */
    private fun notifySystemMessage(message: String?) {
        val text = message?.trim().orEmpty()
        if (text.isBlank()) return
        onSystemMessage?.let { callback -> post { callback(text) } }
    }

    /**
     * Always logs, even with no debug listener, and posts only non-blank text.
     */
    private fun notifyDebug(message: String) {
        val text = message.trim()
        if (text.isBlank()) return
        sockLog(text)
        onDebugEvent?.let { callback -> post { callback(text) } }
    }

    /**
     * Messages that are blank after trimming are dropped, so no fatal event is posted for them.
     */
    private fun notifyFatal(kind: FatalRoomExitKind, message: String) {
        val text = message.trim()
        if (text.isBlank()) return
        sockWarn("notifyFatal kind=$kind message=$text")
        onFatalEvent?.let { callback -> post { callback(FatalRoomExit(kind = kind, message = text)) } }
    }

    private fun notifyRestoreState(restoring: Boolean) {
        sockLog("notifyRestoreState restoring=$restoring room=$desiredRoomName")
        onRestoreStateChanged?.let { callback -> post { callback(restoring) } }
    }

    /**
     * Masking happens on a reparsed copy, so the object that is actually emitted keeps its token.
     * Text longer than 260 characters is cut to 260 plus an ellipsis; a 300-character payload, for
     * example, shows its first 260.
     */
    private fun payloadPreview(arg: Any?): String {
        return when (arg) {
            null -> "null"
            is Throwable -> arg.message ?: arg.toString()
            else -> {
                // The session token is masked so it never reaches the log or debug output.
                val text =
                    if (arg is JSONObject && arg.has("token")) {
                        JSONObject(arg.toString()).put("token", "***").toString()
                    } else {
                        arg.toString()
                    }

                if (text.length > 260) {
                    text.take(260) + "…"
                } else {
                    text
                }
            }
        }
    }

    /**
     * Only the first socket argument is previewed; handlers also read only that argument.
     */
    private fun debugIncoming(eventName: String, args: Array<out Any?>) {
        notifyDebug("IN $eventName: ${payloadPreview(args.firstOrNull())}")
    }

    /**
     * Removes the timeout from the handler so it cannot fire for a finished join, then drops both
     * callbacks without calling either.
     */
    private fun clearPendingJoin() {
        pendingJoinTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingJoinTimeout = null
        pendingJoinSuccess = null
        pendingJoinError = null
    }

    /**
     * Takes the callback before clearPendingJoin nulls it. The lock is shared with
     * finishJoinError, so when a join result and the timeout race, only the first to get the lock
     * finds a callback.
     */
    @Synchronized
    private fun finishJoinSuccess(room: String, audience: String?) {
        val callback = pendingJoinSuccess
        clearPendingJoin()
        callback?.let { post { it(room, audience) } }
    }

    /**
     * With no pending join (already finished or timed out, or a denial nobody asked for), the
     * message becomes a system message instead of being lost.
     */
    @Synchronized
    private fun finishJoinError(message: String) {
        val callback = pendingJoinError
        clearPendingJoin()

        if (callback != null) {
            post { callback(message) }
            return
        }

        notifySystemMessage(message)
    }

    /**
     * A restore has no pending callback. Its denial ends the restore, shows the message, and
     * reports connection state false with that message even though the socket may still be open. A
     * denial outside a restore goes to the pending joinRoom() error callback.
     */
    private fun handleJoinDenied(message: String) {
        notifyDebug("JOIN DENIED: $message")
        sockWarn("handleJoinDenied message=$message autoRestoreInFlight=$autoRestoreInFlight")

        if (autoRestoreInFlight) {
            autoRestoreInFlight = false
            reconnecting = false
            notifyRestoreState(false)
            notifySystemMessage(message)
            notifyConnectionState(false, message)
            return
        }

        finishJoinError(message)
    }

    /**
     * Ends every room activity in one place: restore flags, pending join and desired room are
     * cleared so nothing rejoins. Listeners are then told in the order restore off, debug, system
     * message, fatal, disconnected.
     */
    private fun handleFatalRoomExit(
        message: String,
        disconnectSocket: Boolean,
        kind: FatalRoomExitKind = FatalRoomExitKind.GENERIC,
    ) {
        sockWarn("handleFatalRoomExit kind=$kind disconnectSocket=$disconnectSocket message=$message")
        autoRestoreInFlight = false
        reconnecting = false
        clearPendingJoin()
        clearDesiredRoom()

        // Credentials go only for kinds that need a new login, so a KICK or ROOM_CLOSED still
        // allows a later joinRoom() with the same stored auth.
        if (requiresFreshAuth(kind)) {
            clearStoredAuth()
        }

        notifyRestoreState(false)
        notifyDebug("FATAL: $message")
        notifySystemMessage(message)
        notifyFatal(kind, message)
        notifyConnectionState(false, message)

        if (disconnectSocket) {
            // The flag is set before disconnecting, so the EVENT_DISCONNECT this causes is
            // swallowed and does not report a temporary loss or arm a restore.
            suppressNextDisconnectSignal = true

            try {
                socket?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Accepts a bare array, or an object holding one under "users", "onlineUsers", "members" or
     * "list". Without an array it returns null rather than an empty list, so callers dispatch
     * nothing at all. Non-object entries are skipped, a missing name becomes "" and a missing role
     * becomes "user".
     */
    private fun parseOnlineUsersOrNull(arg: Any?): List<SocketRoomUser>? {
        val array = when (arg) {
            is JSONArray -> arg
            is JSONObject ->
                arg.optJSONArray("users")
                    ?: arg.optJSONArray("onlineUsers")
                    ?: arg.optJSONArray("members")
                    ?: arg.optJSONArray("list")

            else -> null
        } ?: return null

        return buildList {
            for (index in 0 until array.length()) {
                val user = array.optJSONObject(index) ?: continue
                add(
                    SocketRoomUser(
                        username =
                            firstNonBlank(
                                user.optString("username"),
                                user.optString("name"),
                                user.optString("user"),
                            ).orEmpty(),
                        role = firstNonBlank(user.optString("role"), "user").orEmpty(),
                        ghost = user.optBoolean("ghost", false),
                        gender = user.optString("gender"),
                    ),
                )
            }
        }
    }

    private fun dispatchOnlineUsers(users: List<SocketRoomUser>) {
        onOnlineUsers?.let { callback -> post { callback(users) } }
    }

    /**
     * Each field is looked up first in a nested "message" object, then at the top level. Example:
     * {"from":"ann","message":"hi"} has no nested object because "message" is a string, so from is
     * "ann" and text is "hi". The sender falls back to "Systeem"; a message without text gives
     * null and is not dispatched.
     */
    private fun parseChatMessage(arg: Any?): SocketChatMessage? {
        return when (arg) {
            is JSONObject -> {
                val nested = arg.optJSONObject("message")
                val from =
                    firstNonBlank(
                        nested?.optString("from"),
                        nested?.optString("username"),
                        nested?.optString("name"),
                        arg.optString("from"),
                        arg.optString("username"),
                        arg.optString("name"),
                        "Systeem",
                    ).orEmpty()
                val text =
                    firstNonBlank(
                        nested?.optString("text"),
                        nested?.optString("message"),
                        nested?.optString("msg"),
                        nested?.optString("body"),
                        nested?.optString("content"),
                        arg.optString("text"),
                        arg.optString("message"),
                        arg.optString("msg"),
                        arg.optString("body"),
                        arg.optString("content"),
                    ).orEmpty()

                if (text.isBlank()) return null

                // ts stays null only when neither level has the key; a present but non-numeric
                // value comes out of optLong as 0.
                val ts =
                    when {
                        nested?.has("ts") == true -> nested.optLong("ts")
                        arg.has("ts") -> arg.optLong("ts")
                        else -> null
                    }

                // system and isPrivate are true if either level sets them, and isPrivate is also
                // true for a type of "pm" or "private". role and clientType are lowercased, with
                // "user" and "unknown" as fallbacks.
                SocketChatMessage(
                    from = from,
                    text = text,
                    ts = ts,
                    system = nested?.optBoolean("system", false) ?: false || arg.optBoolean("system", false),
                    isPrivate =
                        (nested?.optBoolean("isPrivate", false) ?: false) ||
                            arg.optBoolean("isPrivate", false) ||
                            (
                                firstNonBlank(
                                    nested?.optString("type"),
                                    arg.optString("type"),
                                ).orEmpty().lowercase().let { type -> type == "pm" || type == "private" }
                            ),
                    to =
                        firstNonBlank(
                            nested?.optString("to"),
                            arg.optString("to"),
                        ),
                    role =
                        firstNonBlank(
                            nested?.optString("role"),
                            arg.optString("role"),
                            "user",
                        ).orEmpty().lowercase().ifBlank { "user" },
                    clientType =
                        firstNonBlank(
                            nested?.optString("clientType"),
                            arg.optString("clientType"),
                            "unknown",
                        ).orEmpty().lowercase().ifBlank { "unknown" },
                    direction =
                        firstNonBlank(
                            nested?.optString("direction"),
                            arg.optString("direction"),
                        ),
                    id =
                        firstNonBlank(
                            nested?.optString("id"),
                            arg.optString("id"),
                        ),
                )
            }

            is String -> arg.trim().takeIf { it.isNotBlank() }?.let {
                // A bare string payload becomes a system message from "Systeem"; a blank string
                // yields null.
                SocketChatMessage(from = "Systeem", text = it, ts = null, system = true, isPrivate = false, to = null)
            }

            else -> null
        }
    }

    private fun dispatchChatMessage(message: SocketChatMessage) {
        onChatMessage?.let { callback -> post { callback(message) } }
    }

    private fun dispatchLobbyChatMessage(message: SocketChatMessage) {
        onLobbyChatMessage?.let { callback -> post { callback(message) } }
    }

    /**
     * The notice may sit under "notice", "lonelyUserNotice" or "systemMessage", or be the payload
     * itself; the outer object is the fallback for each field. It returns null when both title and
     * body are blank, and a body with no title gets the title "SquareChat".
     */
    private fun parseLonelyUserNotice(arg: Any?): SocketLonelyUserNotice? {
        val data = arg as? JSONObject ?: return null
        val notice = data.optJSONObject("notice") ?: data.optJSONObject("lonelyUserNotice")
            ?: data.optJSONObject("systemMessage")
            ?: data
        val title =
            firstNonBlank(
                notice.optString("title"),
                data.optString("title"),
            ).orEmpty()
        val body =
            firstNonBlank(
                notice.optString("body"),
                notice.optString("text"),
                notice.optString("message"),
                data.optString("body"),
                data.optString("text"),
                data.optString("message"),
            ).orEmpty()
        val detail =
            firstNonBlank(
                notice.optString("detail"),
                notice.optString("subtitle"),
                data.optString("detail"),
                data.optString("subtitle"),
            )

        if (title.isBlank() && body.isBlank()) return null

        return SocketLonelyUserNotice(
            title = title.ifBlank { "SquareChat" },
            body = body,
            detail = detail,
        )
    }

    private fun dispatchLonelyUserNotice(notice: SocketLonelyUserNotice) {
        onLonelyUserNotice?.let { callback -> post { callback(notice) } }
    }

    /**
     * from, type and sdp are all required, or the result is null. Example:
     * {"from":"a","type":"OFFER","description":"v=0"} gives type "offer" with sdp taken from
     * "description".
     */
    private fun parseWebRtcDescriptionPayload(arg: Any?): WebRtcSessionDescriptionPayload? {
        val data = arg as? JSONObject ?: return null
        val from = firstNonBlank(data.optString("from"), data.optString("username"), data.optString("name"), data.optString("user")).orEmpty()
        val type = firstNonBlank(data.optString("type")).orEmpty().lowercase()
        val sdp = firstNonBlank(data.optString("sdp"), data.optString("description")).orEmpty()
        val to = firstNonBlank(data.optString("to"), data.optString("targetUsername"), data.optString("target"))

        return if (from.isBlank() || type.isBlank() || sdp.isBlank()) null
        else WebRtcSessionDescriptionPayload(from = from, to = to, type = type, sdp = sdp)
    }

    /**
     * The line index comes from "sdpMLineIndex", else "label". Missing or non-integer values
     * become -1 and the candidate is rejected, while 0 is kept as a valid index. sdpMid may stay
     * null.
     */
    private fun parseWebRtcIceCandidatePayload(arg: Any?): WebRtcIceCandidatePayload? {
        val data = arg as? JSONObject ?: return null
        val from = firstNonBlank(data.optString("from"), data.optString("username"), data.optString("name"), data.optString("user")).orEmpty()
        val candidate = firstNonBlank(data.optString("candidate"), data.optString("ice"), data.optString("value")).orEmpty()
        val sdpMid = firstNonBlank(data.optString("sdpMid"), data.optString("id"), data.optString("mid"))
        val sdpMLineIndex =
            when {
                data.has("sdpMLineIndex") -> data.optInt("sdpMLineIndex", -1)
                data.has("label") -> data.optInt("label", -1)
                else -> -1
            }
        val to = firstNonBlank(data.optString("to"), data.optString("targetUsername"), data.optString("target"))

        return if (from.isBlank() || candidate.isBlank() || sdpMLineIndex < 0) null
        else WebRtcIceCandidatePayload(from = from, to = to, sdpMid = sdpMid, sdpMLineIndex = sdpMLineIndex, candidate = candidate)
    }

    /**
     * An explicit "shouldCreateOffer" wins even when false. Otherwise the role decides:
     * {"role":"Caller"} gives true, and {"shouldCreateOffer":false,"role":"caller"} gives false.
     */
    private fun parseWebRtcShouldCreateOffer(data: JSONObject?): Boolean {
        if (data == null) return false

        if (data.has("shouldCreateOffer")) {
            return data.optBoolean("shouldCreateOffer", false)
        }

        val role = firstNonBlank(data.optString("offerRole"), data.optString("role")).orEmpty().trim().lowercase()
        return role == "caller" || role == "offerer" || role == "initiator"
    }

    /**
     * Objects need a name under one of seven keys and may carry the offer flag. A bare string is
     * taken as the username with no offer; anything else, or a blank name, gives null.
     */
    private fun parseWebRtcPeerReady(arg: Any?): Pair<String, Boolean>? {
        if (arg is JSONObject) {
            val username =
                firstNonBlank(
                    arg.optString("from"),
                    arg.optString("username"),
                    arg.optString("name"),
                    arg.optString("user"),
                    arg.optString("displayName"),
                    arg.optString("targetUsername"),
                    arg.optString("target"),
                ).orEmpty()

            if (username.isBlank()) return null
            return username to parseWebRtcShouldCreateOffer(arg)
        }

        val username = (arg as? String)?.trim().orEmpty()
        return if (username.isBlank()) null else username to false
    }

    /**
     * Reuses the peer-ready parsing for peer-left events and keeps only the name; it may be null,
     * and is then dispatched as null.
     */
    private fun parseWebRtcPeerUsername(arg: Any?): String? {
        return parseWebRtcPeerReady(arg)?.first
    }

    /**
     * Unlike parseOnlineUsersOrNull, this returns an empty list on unusable input and skips
     * entries without a name, so the caller's forEach simply sends nothing.
     */
    private fun parseWebRtcUsersInRoom(arg: Any?): List<Pair<String, Boolean>> {
        val array = when (arg) {
            is JSONArray -> arg
            is JSONObject -> arg.optJSONArray("users") ?: arg.optJSONArray("members") ?: arg.optJSONArray("list")
            else -> null
        } ?: return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                val user = array.optJSONObject(index) ?: continue
                val username =
                    firstNonBlank(
                        user.optString("username"),
                        user.optString("name"),
                        user.optString("user"),
                        user.optString("displayName"),
                    )

                if (username.isNullOrBlank()) continue
                add(username to parseWebRtcShouldCreateOffer(user))
            }
        }
    }

    private fun dispatchWebRtcPeerReady(username: String, shouldCreateOffer: Boolean) {
        onWebRtcPeerReady?.let { callback -> post { callback(username, shouldCreateOffer) } }
    }

    private fun dispatchWebRtcOffer(payload: WebRtcSessionDescriptionPayload) {
        onWebRtcOffer?.let { callback -> post { callback(payload) } }
    }

    private fun dispatchWebRtcAnswer(payload: WebRtcSessionDescriptionPayload) {
        onWebRtcAnswer?.let { callback -> post { callback(payload) } }
    }

    private fun dispatchWebRtcIceCandidate(payload: WebRtcIceCandidatePayload) {
        onWebRtcIceCandidate?.let { callback -> post { callback(payload) } }
    }

    private fun dispatchWebRtcPeerLeft(username: String?) {
        onWebRtcPeerLeft?.let { callback -> post { callback(username) } }
    }

    /**
     * For an object, the first present of "ok", "success" or "authenticated" decides, and false
     * when none is present. A string counts as success unless it contains "error", "denied" or
     * "invalid": "sent" gives true, "Access denied" gives false. Null or any other type gives
     * (false, null). String acks return their text even on success.
     */
    private fun parseAckOkAndMessage(arg: Any?): Pair<Boolean, String?> {
        return when (arg) {
            is JSONObject -> {
                val ok =
                    when {
                        arg.has("ok") -> arg.optBoolean("ok", false)
                        arg.has("success") -> arg.optBoolean("success", false)
                        arg.has("authenticated") -> arg.optBoolean("authenticated", false)
                        else -> false
                    }

                val message = firstNonBlank(
                    arg.optString("message"),
                    arg.optString("reason"),
                    arg.optString("error"),
                )

                ok to message
            }

            is Boolean -> arg to null
            is String -> {
                val text = arg.trim()
                when (text.lowercase()) {
                    "ok", "success" -> true to text
                    else -> {
                        when {
                            text.lowercase().contains("error") ||
                                text.lowercase().contains("denied") ||
                                text.lowercase().contains("invalid") -> false to text

                            else -> true to text
                        }
                    }
                }
            }

            else -> false to null
        }
    }

    /**
     * Posts an immediate failure when the socket is missing or not connected. Otherwise it emits
     * "auth" and reports from the ack; no timeout is set, so onResult fires only when the server
     * acks. Role and audience come only from an object ack, and ok may be true while an error text
     * is present.
     */
    private fun emitAuth(
        username: String,
        token: String,
        onResult: (Boolean, String?, String?, String?) -> Unit,
    ) {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            post { onResult(false, null, null, "Geen socketverbinding.") }
            return
        }

        val auth = JSONObject().apply {
            put("username", username)
            put("token", token)
        }

        notifyDebug("OUT auth: ${payloadPreview(auth)}")

        liveSocket.emit(
            "auth",
            auth,
            Ack { ackArgs ->
                val raw = ackArgs.firstOrNull()
                val data = raw as? JSONObject
                val ack = parseAckOkAndMessage(raw)
                // An object ack with "ok": true counts as success even if parseAckOkAndMessage
                // read false from another key.
                val ok = ack.first || (data?.optBoolean("ok", false) ?: false)
                val role = firstNonBlank(data?.optString("role"))
                val audience = firstNonBlank(data?.optString("audience"))
                val rawError = ack.second
                val fatalKind = serverMessageToFatalKind(rawError)
                val error = fatalKind?.let { normalizeFatalMessage(it, rawError) } ?: rawError

                notifyDebug("ACK auth: ${payloadPreview(raw)}")

                post { onResult(ok, role, audience, error) }
            },
        )
    }

    /**
     * Fire and forget: no ack is requested, and the outcome arrives later as joined-room or a
     * denial event. It returns silently when there is no socket; audience is sent only when it is
     * "teen" or "adult", and the room name goes under both "room" and "roomName".
     */
    private fun emitJoinPayload(
        username: String,
        token: String,
        roomName: String,
        audience: String?,
        world: String,
    ) {
        val liveSocket = socket ?: return

        val payload = JSONObject().apply {
            put("username", username)
            put("token", token)
            put("room", roomName)
            put("roomName", roomName)

            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") {
                put("audience", normalizedAudience)
            }

            put("world", normalizeWorld(world))
        }

        notifyDebug("OUT join room: ${payloadPreview(payload)}")

        liveSocket.emit("join room", payload)
    }

    /**
     * Re-runs auth with the stored credentials, then re-emits the join for the desired room. Room,
     * audience and world are read before auth starts, and audience and world fall back to
     * authAudience and currentWorld. Without stored credentials the restore ends at once.
     */
    private fun tryRestoreAfterReconnect() {
        val username = authUsername
        val token = authToken

        if (username.isNullOrBlank() || token.isNullOrBlank()) {
            reconnecting = false
            autoRestoreInFlight = false
            notifyRestoreState(false)
            return
        }

        val room = desiredRoomName
        val audience = desiredRoomAudience ?: authAudience
        val world = desiredRoomWorld ?: currentWorld

        // This callback runs on the main thread because emitAuth posts it.
        emitAuth(username, token) { ok, _, resolvedAudience, error ->
            if (!ok) {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)

                val fatalKind = serverMessageToFatalKind(error)
                val finalMessage =
                    when {
                        fatalKind != null -> normalizeFatalMessage(fatalKind, error)
                        error.isNullOrBlank() -> "Opnieuw verbinden mislukt. Log opnieuw in."
                        else -> error
                    }

                // A failed re-auth always closes the socket. An unmapped reason becomes GENERIC,
                // and the stored credentials are cleared only when the mapped kind needs fresh
                // auth.
                handleFatalRoomExit(finalMessage, disconnectSocket = true, kind = fatalKind ?: FatalRoomExitKind.GENERIC)
                return@emitAuth
            }

            // A blank audience from the server keeps the previously stored one.
            if (!resolvedAudience.isNullOrBlank()) {
                authAudience = resolvedAudience
            }

            // Without a desired room, the restore ends after auth; with one, autoRestoreInFlight
            // stays true until joined-room or a denial arrives.
            if (room.isNullOrBlank()) {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
                notifySystemMessage("Verbinding hersteld.")
            } else {
                autoRestoreInFlight = true
                notifyRestoreState(true)
                emitJoinPayload(
                    username = username,
                    token = token,
                    roomName = room,
                    audience = audience,
                    world = world,
                )
            }
        }
    }

    /**
     * Each setter replaces its whole group; any argument left out sets its slot back to null.
     */
    fun setRoomCallbacks(
        onOnlineUsers: ((List<SocketRoomUser>) -> Unit)? = null,
        onChatMessage: ((SocketChatMessage) -> Unit)? = null,
    ) {
        this.onOnlineUsers = onOnlineUsers
        this.onChatMessage = onChatMessage
    }

    fun setLobbyCallbacks(
        onLobbyChatMessage: ((SocketChatMessage) -> Unit)? = null,
        onLonelyUserNotice: ((SocketLonelyUserNotice) -> Unit)? = null,
    ) {
        this.onLobbyChatMessage = onLobbyChatMessage
        this.onLonelyUserNotice = onLonelyUserNotice
    }

    fun setWebRtcCallbacks(
        onPeerReady: ((String, Boolean) -> Unit)? = null,
        onOffer: ((WebRtcSessionDescriptionPayload) -> Unit)? = null,
        onAnswer: ((WebRtcSessionDescriptionPayload) -> Unit)? = null,
        onIceCandidate: ((WebRtcIceCandidatePayload) -> Unit)? = null,
        onPeerLeft: ((String?) -> Unit)? = null,
    ) {
        this.onWebRtcPeerReady = onPeerReady
        this.onWebRtcOffer = onOffer
        this.onWebRtcAnswer = onAnswer
        this.onWebRtcIceCandidate = onIceCandidate
        this.onWebRtcPeerLeft = onPeerLeft
    }

    fun setDebugCallback(onDebugEvent: ((String) -> Unit)?) {
        this.onDebugEvent = onDebugEvent
    }

    fun setFatalCallback(onFatalEvent: ((FatalRoomExit) -> Unit)?) {
        this.onFatalEvent = onFatalEvent
    }

    fun setRestoreStateCallback(onRestoreStateChanged: ((Boolean) -> Unit)?) {
        this.onRestoreStateChanged = onRestoreStateChanged
    }

    /**
     * Starts over: resets room and flag state, removes the old socket, creates a new one with
     * forceNew, auto-reconnection, a 10-second timeout and the world in the query, then binds
     * every handler. The socket connects only at the end, so no event can arrive before its
     * handler exists.
     */
    fun connect(
        world: String,
        onConnectionState: (Boolean, String?) -> Unit,
        onSystemMessage: (String) -> Unit,
    ) {
        sockLog("connect world=$world stack=${shortStack()}")
        clearPendingJoin()
        // Only room and restore state are reset; stored credentials survive, so the CONNECT
        // handler can restore after socket-level reconnects.
        desiredRoomName = null
        desiredRoomAudience = null
        desiredRoomWorld = null
        autoRestoreInFlight = false
        reconnecting = false
        suppressNextDisconnectSignal = false
        maintenanceDisconnectInFlight = false
        everConnected = false

        try {
            // Listeners are removed before disconnecting, so the old socket's disconnect event
            // reaches none of the new state.
            socket?.off()
            socket?.disconnect()
        } catch (_: Exception) {
        }

        socket = null
        currentWorld = "nl"
        this.onConnectionState = onConnectionState
        this.onSystemMessage = onSystemMessage
        currentWorld = normalizeWorld(world)

        // The normalized world is URL-encoded before it goes into the connection query string.
        val encodedWorld = URLEncoder.encode(currentWorld, "UTF-8")
        val options =
            IO.Options.builder()
                .setForceNew(true)
                .setReconnection(true)
                .setTimeout(10_000)
                .setQuery("world=$encodedWorld")
                .build()

        val newSocket = IO.socket(baseUrl, options)
        socket = newSocket

        // Wraps a handler so each named event first produces a debug preview. The three built-in
        // socket events below are registered directly and log their own lines.
        fun bind(eventName: String, handler: (Array<out Any?>) -> Unit) {
            newSocket.on(eventName) { args ->
                debugIncoming(eventName, args)
                handler(args)
            }
        }

        // wasConnected is true after an earlier connect on this socket, or when a disconnect set
        // reconnecting. Example: the first CONNECT has both false, so restore is just reported
        // off; after a drop, reconnecting is true and tryRestoreAfterReconnect runs if credentials
        // are stored.
        newSocket.on(Socket.EVENT_CONNECT) {
            notifyDebug("SOCKET CONNECT")
            val wasConnected = everConnected || reconnecting
            everConnected = true
            notifyConnectionState(true, null)

            if (wasConnected && authUsername != null && authToken != null) {
                reconnecting = true
                if (!desiredRoomName.isNullOrBlank()) {
                    notifyRestoreState(true)
                    notifySystemMessage("Verbinding hersteld. Room opnieuw verbinden...")
                } else {
                    notifySystemMessage("Verbinding hersteld.")
                }
                tryRestoreAfterReconnect()
            } else {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
            }
        }

        // Takes one of three paths: a suppressed disconnect is swallowed once, a maintenance
        // disconnect reports closure and ends restore, and any other reports the reason. After an
        // earlier connect the last path also arms reconnect restore and shows the restore state
        // when a room is desired.
        newSocket.on(Socket.EVENT_DISCONNECT) { args ->
            val reason = firstNonBlank(textOf(args.firstOrNull()), "Disconnected").orEmpty()
            notifyDebug("SOCKET DISCONNECT: $reason")
            if (suppressNextDisconnectSignal) {
                suppressNextDisconnectSignal = false
                return@on
            }

            if (maintenanceDisconnectInFlight) {
                maintenanceDisconnectInFlight = false
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
                notifyConnectionState(false, "SquareChat is tijdelijk gesloten voor onderhoud.")
                return@on
            }

            notifyConnectionState(false, reason)

            if (everConnected) {
                reconnecting = true
                autoRestoreInFlight = false
                if (!desiredRoomName.isNullOrBlank()) {
                    notifyRestoreState(true)
                }
                notifySystemMessage("Verbinding tijdelijk weg ($reason). Opnieuw verbinden...")
            }
        }

        // A maintenance-classified error sets the maintenance flag and ends restore. Any other
        // error is reported as state, with a retry notice only after an earlier successful
        // connect.
        newSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val error = firstNonBlank(textOf(args.firstOrNull()), "Socket connect fout").orEmpty()
            notifyDebug("SOCKET CONNECT_ERROR: $error")
            if (MaintenanceSignal.isMaintenanceMessage(error)) {
                maintenanceDisconnectInFlight = true
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
                MaintenanceSignal.reportClosed(error)
                notifyConnectionState(false, MaintenanceSignal.cleanMaintenanceMessage(error))
                return@on
            }

            notifyConnectionState(false, error)

            if (everConnected) {
                notifySystemMessage("Herverbinden mislukt: $error")
            }
        }

        // The server announces maintenance. The flag makes the following disconnect report the
        // closure text instead of a transient loss.
        bind("maintenance-mode") { args ->
            val data = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    data?.optString("message"),
                    textOf(args.firstOrNull()),
                    "SquareChat is tijdelijk gesloten voor onderhoud.",
                ).orEmpty()
            maintenanceDisconnectInFlight = true
            reconnecting = false
            autoRestoreInFlight = false
            notifyRestoreState(false)
            MaintenanceSignal.reportClosed(message)
            notifyConnectionState(false, MaintenanceSignal.cleanMaintenanceMessage(message))
        }

        // One handler is shared by every alias of the user-list event.
        val onlineUsersHandler: (Array<out Any?>) -> Unit = { args ->
            parseOnlineUsersOrNull(args.firstOrNull())?.let(::dispatchOnlineUsers)
        }

        bind("online users", onlineUsersHandler)
        bind("online-users", onlineUsersHandler)
        bind("room-users", onlineUsersHandler)
        bind("room users", onlineUsersHandler)
        bind("users", onlineUsersHandler)
        bind("user-list", onlineUsersHandler)
        bind("user list", onlineUsersHandler)

        bind("chat message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchChatMessage) }
        bind("chat-message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchChatMessage) }
        bind("room-message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchChatMessage) }
        bind("message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchChatMessage) }
        // Parsed messages are forced to system. Only when parsing fails does the raw text go out
        // as a plain system message, which notifySystemMessage drops if blank.
        bind("system-message") { args ->
            parseChatMessage(args.firstOrNull())
                ?.let { dispatchChatMessage(it.copy(system = true)) }
                ?: notifySystemMessage(firstNonBlank(textOf(args.firstOrNull())))
        }

        bind("lobby-chat-message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchLobbyChatMessage) }
        bind("lobby-private-message") { args -> parseChatMessage(args.firstOrNull())?.let(::dispatchLobbyChatMessage) }
        bind("lonely-user-notice") { args -> parseLonelyUserNotice(args.firstOrNull())?.let(::dispatchLonelyUserNotice) }

        // Peer-ready and peer-joined aliases share one dispatch. The users-in-room events send one
        // peer-ready per listed user.
        bind("webrtc-peer-ready") { args -> parseWebRtcPeerReady(args.firstOrNull())?.let { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc ready") { args -> parseWebRtcPeerReady(args.firstOrNull())?.let { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc-ready") { args -> parseWebRtcPeerReady(args.firstOrNull())?.let { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc-users-in-room") { args -> parseWebRtcUsersInRoom(args.firstOrNull()).forEach { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc users in room") { args -> parseWebRtcUsersInRoom(args.firstOrNull()).forEach { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc-peer-joined") { args -> parseWebRtcPeerReady(args.firstOrNull())?.let { dispatchWebRtcPeerReady(it.first, it.second) } }
        bind("webrtc peer joined") { args -> parseWebRtcPeerReady(args.firstOrNull())?.let { dispatchWebRtcPeerReady(it.first, it.second) } }
        // Only shows the reason; no room or WebRTC state changes.
        bind("video-room-denied") { args ->
            val data = args.firstOrNull() as? JSONObject
            val message = firstNonBlank(data?.optString("reason"), data?.optString("message"), textOf(args.firstOrNull()))
            if (!message.isNullOrBlank()) notifySystemMessage(message)
        }

        bind("webrtc-offer") { args -> parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcOffer) }
        bind("webrtc offer") { args -> parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcOffer) }
        bind("webrtc-answer") { args -> parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcAnswer) }
        bind("webrtc answer") { args -> parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcAnswer) }
        bind("webrtc-ice-candidate") { args -> parseWebRtcIceCandidatePayload(args.firstOrNull())?.let(::dispatchWebRtcIceCandidate) }
        bind("webrtc ice candidate") { args -> parseWebRtcIceCandidatePayload(args.firstOrNull())?.let(::dispatchWebRtcIceCandidate) }
        // Peer-left is dispatched even when no username could be parsed, with null as the
        // argument.
        bind("webrtc-peer-left") { args -> dispatchWebRtcPeerLeft(parseWebRtcPeerUsername(args.firstOrNull())) }
        bind("webrtc peer left") { args -> dispatchWebRtcPeerLeft(parseWebRtcPeerUsername(args.firstOrNull())) }

        // The server's view replaces the desired room, audience and world field by field when
        // present. It then dispatches any included user list and ends restore. A pending
        // joinRoom() gets success, possibly with a blank room name; otherwise a finished restore
        // produces a notice, and an unrequested join just updates state.
        val joinedRoomHandler: (Array<out Any?>) -> Unit = { args ->
            val payload = args.firstOrNull() as? JSONObject
            val room = firstNonBlank(payload?.optString("room"), payload?.optString("name"), payload?.optString("roomName")).orEmpty()
            val audience = firstNonBlank(payload?.optString("audience"))
            val world = firstNonBlank(payload?.optString("world"))

            if (room.isNotBlank()) {
                desiredRoomName = room
            }

            if (!audience.isNullOrBlank()) {
                desiredRoomAudience = audience
            }

            if (!world.isNullOrBlank()) {
                // The joined world also becomes currentWorld, so later lobby, video and WebRTC
                // payloads follow the server's choice.
                desiredRoomWorld = normalizeWorld(world)
                currentWorld = normalizeWorld(world)
            }

            parseOnlineUsersOrNull(payload)?.let(::dispatchOnlineUsers)

            val thisWasAutoRestore = autoRestoreInFlight
            autoRestoreInFlight = false
            reconnecting = false
            notifyRestoreState(false)

            when {
                pendingJoinSuccess != null -> finishJoinSuccess(room, audience)
                thisWasAutoRestore -> notifySystemMessage(
                    if (room.isNotBlank()) "Opnieuw verbonden met room: $room" else "Opnieuw verbonden met room."
                )
            }
        }

        bind("joined-room", joinedRoomHandler)
        bind("joined room", joinedRoomHandler)

        // Reasons that map to a fatal kind end the room; the socket is closed only for kinds that
        // need fresh auth. Example: "Room is full" maps to nothing and goes to handleJoinDenied,
        // while "you are banned" becomes BAN with a disconnect.
        val roomDeniedHandler: (Array<out Any?>) -> Unit = { args ->
            val payload = args.firstOrNull() as? JSONObject
            val reason =
                firstNonBlank(
                    payload?.optString("reason"),
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Join geweigerd.",
                ).orEmpty()
            val kind = serverMessageToFatalKind(reason)

            if (kind != null) {
                handleFatalRoomExit(normalizeFatalMessage(kind, reason), requiresFreshAuth(kind), kind)
            } else {
                handleJoinDenied(reason)
            }
        }

        bind("room-denied", roomDeniedHandler)
        bind("room denied", roomDeniedHandler)

        bind("room-full") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val room = firstNonBlank(payload?.optString("room")).orEmpty()
            // max defaults to 20 only when the key is absent. Example: {"room":"Lounge","max":30}
            // gives "Lounge is vol (30).", and no room name gives the generic text.
            val max = if (payload?.has("max") == true) payload.optInt("max", 20) else 20
            handleJoinDenied(if (room.isBlank()) "Deze room is vol." else "$room is vol ($max).")
        }

        bind("room-locked") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val room = firstNonBlank(payload?.optString("room")).orEmpty()
            handleJoinDenied(if (room.isBlank()) "Deze room is tijdelijk op slot." else "$room is tijdelijk op slot.")
        }

        // Duplicate logins close the socket and clear credentials through the DUPLICATE_LOGIN
        // kind.
        bind("duplicate-login") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Deze gebruikersnaam is al online.",
                ).orEmpty()
            handleFatalRoomExit(message, disconnectSocket = true, kind = FatalRoomExitKind.DUPLICATE_LOGIN)
        }

        // With no reason, message or text, normalizeFatalMessage supplies the BAN default, since
        // this firstNonBlank chain has no literal fallback.
        val bannedHandler: (Array<out Any?>) -> Unit = { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("reason"),
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                ).let { rawMessage ->
                    normalizeFatalMessage(FatalRoomExitKind.BAN, rawMessage)
                }

            handleFatalRoomExit(message, disconnectSocket = true, kind = FatalRoomExitKind.BAN)
        }

        bind("banned", bannedHandler)
        bind("ban", bannedHandler)
        bind("blocked", bannedHandler)

        bind("session-replaced") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Dit account is al actief op een ander apparaat of in een andere browser.",
                ).orEmpty()

            handleFatalRoomExit(message, disconnectSocket = true, kind = FatalRoomExitKind.SESSION_REPLACED)
        }

        // The same as the hyphenated session-replaced event, for the space-separated name.
        bind("session replaced") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Dit account is al actief op een ander apparaat of in een andere browser.",
                ).orEmpty()

            handleFatalRoomExit(message, disconnectSocket = true, kind = FatalRoomExitKind.SESSION_REPLACED)
        }

        // A kick keeps the socket open, but the desired room is cleared, so a later reconnect does
        // not rejoin it.
        bind("kicked") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("reason"),
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Je bent uit de room gezet.",
                ).orEmpty()

            handleFatalRoomExit(message, disconnectSocket = false, kind = FatalRoomExitKind.KICK)
        }

        // Like a kick: the socket stays open and the room is forgotten.
        bind("room-closed") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message =
                firstNonBlank(
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Room is tijdelijk gesloten.",
                ).orEmpty()

            handleFatalRoomExit(message, disconnectSocket = false, kind = FatalRoomExitKind.ROOM_CLOSED)
        }

        // An error text that maps to a fatal kind ends the room; any other non-blank text becomes
        // a system message.
        bind("error") { args ->
            val raw = firstNonBlank(textOf(args.firstOrNull()))
            val kind = serverMessageToFatalKind(raw)
            if (kind != null) {
                handleFatalRoomExit(normalizeFatalMessage(kind, raw), requiresFreshAuth(kind), kind)
            } else if (!raw.isNullOrBlank()) {
                notifySystemMessage(raw)
            }
        }

        newSocket.connect()
    }

    /**
     * On success the credentials and audience are stored for reconnect restore; on failure any
     * earlier stored credentials are cleared. onResult runs inside the callback emitAuth already
     * posted, so it is on the main thread.
     */
    fun authenticate(
        username: String,
        token: String,
        onResult: (Boolean, String?, String?, String?) -> Unit,
    ) {
        sockLog("authenticate username=$username tokenPresent=${token.isNotBlank()} room=$desiredRoomName")
        emitAuth(username, token) { ok, role, audience, message ->
            sockLog("authenticate result ok=$ok role=$role audience=$audience message=$message")
            if (ok) {
                authUsername = username
                authToken = token
                authAudience = audience
            } else {
                clearStoredAuth()
            }

            onResult(ok, role, audience, message)
        }
    }

    /**
     * Blank room names are dropped before sending. Example ack {"sizes":{"A":3},"maxPerRoom":25}
     * gives ({A=3}, 25); entries follow the server's key order, and non-integer counts become 0.
     * maxPerRoom is null when absent, and 20 when present but not an integer.
     */
    fun requestRoomSizes(
        roomNames: List<String>,
        username: String,
        token: String,
        audience: String?,
        onResult: (Map<String, Int>, Int?) -> Unit,
    ) {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            post { onResult(emptyMap(), null) }
            return
        }

        val rooms =
            roomNames
                .mapNotNull { room -> room.takeIf { it.isNotBlank() } }
                .let { names ->
                    JSONArray().apply {
                        names.forEach { put(it) }
                    }
                }

        val payload = JSONObject().apply {
            put("rooms", rooms)
            put("username", username)
            put("token", token)
            put("world", currentWorld)

            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") {
                put("audience", normalizedAudience)
            }
        }

        notifyDebug("OUT get-room-sizes: ${payloadPreview(payload)}")

        liveSocket.emit(
            "get-room-sizes",
            payload,
            Ack { ackArgs ->
                val raw = ackArgs.firstOrNull()
                val data = raw as? JSONObject
                val sizes = data?.optJSONObject("sizes")
                val maxPerRoom =
                    if (data?.has("maxPerRoom") == true) data.optInt("maxPerRoom", 20) else null

                val result = linkedMapOf<String, Int>()
                if (sizes != null) {
                    val keys = sizes.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        result[key] = sizes.optInt(key, 0)
                    }
                }

                notifyDebug("ACK get-room-sizes: ${payloadPreview(raw)}")
                post { onResult(result, maxPerRoom) }
            },
        )
    }

    /**
     * Stores credentials and the desired room before the server answers, so a reconnect during the
     * join retries this room. The result comes through the joined-room or denial handlers, or
     * through the 10-second timeout.
     */
    fun joinRoom(
        username: String,
        token: String,
        roomName: String,
        audience: String?,
        onSuccess: (String, String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        sockLog("joinRoom username=$username room=$roomName audience=$audience tokenPresent=${token.isNotBlank()}")
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            post { onError("Geen socketverbinding.") }
            return
        }

        // Replaces any earlier pending join; that join's callbacks are dropped without being
        // called.
        clearPendingJoin()
        pendingJoinSuccess = onSuccess
        pendingJoinError = onError

        authUsername = username
        authToken = token
        authAudience = audience

        desiredRoomName = roomName
        desiredRoomAudience = audience
        desiredRoomWorld = currentWorld
        // Cleared so that a denial reaches this join's onError instead of the restore branch of
        // handleJoinDenied.
        autoRestoreInFlight = false

        // Reports through finishJoinError, which also clears the pending callbacks, so a late
        // joined-room finds no pending success callback.
        val timeout = Runnable {
            finishJoinError("Join timeout.")
        }
        pendingJoinTimeout = timeout
        mainHandler.postDelayed(timeout, 10_000)

        emitJoinPayload(
            username = username,
            token = token,
            roomName = roomName,
            audience = audience,
            world = currentWorld,
        )
    }



    /**
     * Takes a bare array, or an object holding one under "history", "messages" or "items". Entries
     * parseChatMessage rejects (blank text, other types) are skipped, and plain strings become
     * system messages.
     */
    private fun parseLobbyHistory(arg: Any?): List<SocketChatMessage> {
        val array = when (arg) {
            is JSONArray -> arg
            is JSONObject ->
                arg.optJSONArray("history")
                    ?: arg.optJSONArray("messages")
                    ?: arg.optJSONArray("items")
            else -> null
        } ?: return emptyList()

        return buildList {
            for (index in 0 until array.length()) {
                val parsed = parseChatMessage(array.opt(index)) ?: continue
                add(parsed)
            }
        }
    }

    /**
     * Returns true once the emit is handed off, not when the server accepts; the accept result
     * goes to onResult from the ack. Missing connection, blank username or token, or an emit
     * exception post a failure and return false.
     */
    fun joinLobby(
        username: String,
        token: String,
        audience: String?,
        onResult: (Boolean, String?, List<SocketChatMessage>, SocketLonelyUserNotice?) -> Unit,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            post { onResult(false, "Geen socketverbinding.", emptyList(), null) }
            return false
        }

        val cleanUsername = username.trim()
        val cleanToken = token.trim()
        if (cleanUsername.isBlank() || cleanToken.isBlank()) {
            post { onResult(false, "Geen sessietoken gevonden.", emptyList(), null) }
            return false
        }

        val payload = JSONObject().apply {
            put("username", cleanUsername)
            put("token", cleanToken)
            put("world", currentWorld)

            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") {
                put("audience", normalizedAudience)
            }
        }

        notifyDebug("OUT lobby-online: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit(
                "lobby-online",
                payload,
                Ack { ackArgs ->
                    val raw = ackArgs.firstOrNull()
                    val data = raw as? JSONObject
                    val (ok, message) = parseAckOkAndMessage(raw)
                    // History is taken from the ack's array, or else from the raw ack itself,
                    // which parseLobbyHistory accepts as an array or as an object with a known
                    // key.
                    val history =
                        parseLobbyHistory(
                            data?.optJSONArray("history")
                                ?: data?.optJSONArray("messages")
                                ?: raw,
                        )
                    val notice =
                        parseLonelyUserNotice(
                            data?.optJSONObject("lonelyUserNotice")
                                ?: data?.optJSONObject("notice"),
                        )
                    val world = firstNonBlank(data?.optString("world"))
                    val audience = firstNonBlank(data?.optString("audience"))

                    // A world or audience in the ack updates shared state before onResult is
                    // posted.
                    if (!world.isNullOrBlank()) {
                        currentWorld = normalizeWorld(world)
                    }
                    if (!audience.isNullOrBlank()) {
                        authAudience = audience
                    }

                    notifyDebug("ACK lobby-online: ${payloadPreview(raw)}")
                    post { onResult(ok, message, history, notice) }
                },
            )
            true
        } catch (e: Exception) {
            post { onResult(false, e.message ?: "Lobby verbinden mislukt.", emptyList(), null) }
            false
        }
    }

    /**
     * onResult is optional. On success its message is null; on failure it gets the ack text or
     * "Versturen geweigerd.". A true return means only that the emit was handed off.
     */
    fun sendLobbyChatMessage(
        username: String,
        token: String,
        audience: String?,
        text: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanUsername = username.trim()
        val cleanToken = token.trim()
        val cleanText = text.trim()
        if (cleanUsername.isBlank() || cleanToken.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Geen sessietoken gevonden.") } }
            return false
        }

        if (cleanText.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Leeg bericht.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("username", cleanUsername)
            put("token", cleanToken)
            put("world", currentWorld)
            put("text", cleanText)

            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") {
                put("audience", normalizedAudience)
            }
        }

        notifyDebug("OUT lobby-chat-message: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit(
                "lobby-chat-message",
                payload,
                Ack { ackArgs ->
                    val raw = ackArgs.firstOrNull()
                    val (ok, message) = parseAckOkAndMessage(raw)
                    notifyDebug("ACK lobby-chat-message: ${payloadPreview(raw)}")
                    onResult?.let { callback ->
                        post { callback(ok, if (ok) null else message ?: "Versturen geweigerd.") }
                    }
                },
            )
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Versturen mislukt.") } }
            false
        }
    }

    /**
     * On success the message slot carries the recipient, the ack's "to" or else the cleaned
     * target, instead of null.
     */
    fun sendLobbyPrivateMessage(
        username: String,
        token: String,
        audience: String?,
        targetUsername: String,
        text: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanUsername = username.trim()
        val cleanToken = token.trim()
        val cleanTarget = targetUsername.trim()
        val cleanText = text.trim()

        if (cleanUsername.isBlank() || cleanToken.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Geen sessietoken gevonden.") } }
            return false
        }

        if (cleanTarget.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Geen doelgebruiker gekozen.") } }
            return false
        }

        if (cleanText.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Leeg privébericht.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("username", cleanUsername)
            put("token", cleanToken)
            put("world", currentWorld)
            put("to", cleanTarget)
            put("text", cleanText)

            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") {
                put("audience", normalizedAudience)
            }
        }

        notifyDebug("OUT lobby-private-message: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit(
                "lobby-private-message",
                payload,
                Ack { ackArgs ->
                    val raw = ackArgs.firstOrNull()
                    val data = raw as? JSONObject
                    val (ok, message) = parseAckOkAndMessage(raw)
                    val to = firstNonBlank(data?.optString("to"), cleanTarget)
                    notifyDebug("ACK lobby-private-message: ${payloadPreview(raw)}")
                    onResult?.let { callback ->
                        post { callback(ok, if (ok) to else message ?: "Privébericht geweigerd.") }
                    }
                },
            )
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Privébericht versturen mislukt.") } }
            false
        }
    }

    /**
     * The room message goes out as a plain string, not JSON. An ack with no arguments returns
     * early, so onResult is never called in that case. Example: an ack of "ok" gives (true, null).
     */
    fun sendChatMessage(
        text: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanText = text.trim()
        if (cleanText.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Leeg bericht.") } }
            return false
        }

        notifyDebug("OUT chat message: ${payloadPreview(cleanText)}")

        return try {
            liveSocket.emit(
                "chat message",
                cleanText,
                Ack { ackArgs ->
                    if (ackArgs.isEmpty()) return@Ack

                    val raw = ackArgs.firstOrNull()
                    val (ok, message) = parseAckOkAndMessage(raw)
                    notifyDebug("ACK chat message: ${payloadPreview(raw)}")
                    onResult?.let { callback ->
                        post { callback(ok, if (ok) null else message ?: "Versturen geweigerd.") }
                    }
                },
            )
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Versturen mislukt.") } }
            false
        }
    }


    /**
     * Checks target and text here, then sends them as a "/pm target text" room command through
     * sendChatMessage, which checks the connection. Example: ("bob", "hi") sends "/pm bob hi".
     */
    fun sendPrivateMessage(
        targetUsername: String,
        text: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val cleanTarget = targetUsername.trim()
        if (cleanTarget.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Geen doelgebruiker gekozen.") } }
            return false
        }

        val cleanText = text.trim()
        if (cleanText.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Leeg privébericht.") } }
            return false
        }

        return sendChatMessage("/pm $cleanTarget $cleanText", onResult)
    }

    /**
     * No ack is requested: onResult(true) means only that the emit did not throw, not that the
     * kick happened. The reason is sent only when non-blank.
     */
    fun modKickUser(
        targetUsername: String,
        roomName: String,
        reason: String = "",
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanTarget = targetUsername.trim()
        val cleanRoom = roomName.trim()
        if (cleanTarget.isBlank() || cleanRoom.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Doel of room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("targetUsername", cleanTarget)
            put("room", cleanRoom)
            val cleanReason = reason.trim()
            if (cleanReason.isNotBlank()) {
                put("reason", cleanReason)
            }
        }

        notifyDebug("OUT mod-kick-user: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit("mod-kick-user", payload)
            onResult?.let { callback -> post { callback(true, null) } }
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Kick versturen mislukt.") } }
            false
        }
    }

    /**
     * minutes goes out as given; success or refusal comes from the server's ack.
     */
    fun modBanUser(
        targetUsername: String,
        roomName: String,
        minutes: Int,
        reason: String = "",
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanTarget = targetUsername.trim()
        val cleanRoom = roomName.trim()
        if (cleanTarget.isBlank() || cleanRoom.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Doel of room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("targetUsername", cleanTarget)
            put("room", cleanRoom)
            put("minutes", minutes)
            val cleanReason = reason.trim()
            if (cleanReason.isNotBlank()) {
                put("reason", cleanReason)
            }
        }

        notifyDebug("OUT mod-ban-user: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit(
                "mod-ban-user",
                payload,
                Ack { ackArgs ->
                    val raw = ackArgs.firstOrNull()
                    val (ok, message) = parseAckOkAndMessage(raw)
                    notifyDebug("ACK mod-ban-user: ${payloadPreview(raw)}")
                    onResult?.let { callback ->
                        post { callback(ok, if (ok) null else message ?: "Ban geweigerd.") }
                    }
                },
            )
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Ban versturen mislukt.") } }
            false
        }
    }

    /**
     * Ack-based like the ban: the server's reply decides the result, with "Room purge geweigerd."
     * when it refuses without text.
     */
    fun modRoomPurgeLock(
        roomName: String,
        onResult: ((Boolean, String?) -> Unit)? = null,
    ): Boolean {
        val liveSocket = socket
        if (liveSocket == null || !liveSocket.connected()) {
            onResult?.let { callback -> post { callback(false, "Geen socketverbinding.") } }
            return false
        }

        val cleanRoom = roomName.trim()
        if (cleanRoom.isBlank()) {
            onResult?.let { callback -> post { callback(false, "Room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("room", cleanRoom)
        }

        notifyDebug("OUT mod-room-purge-lock: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit(
                "mod-room-purge-lock",
                payload,
                Ack { ackArgs ->
                    val raw = ackArgs.firstOrNull()
                    val (ok, message) = parseAckOkAndMessage(raw)
                    notifyDebug("ACK mod-room-purge-lock: ${payloadPreview(raw)}")
                    onResult?.let { callback ->
                        post { callback(ok, if (ok) null else message ?: "Room purge geweigerd.") }
                    }
                },
            )
            true
        } catch (e: Exception) {
            onResult?.let { callback -> post { callback(false, e.message ?: "Room purge mislukt.") } }
            false
        }
    }

    /**
     * Needs a live socket and a desired room, which joinRoom() or joined-room must set first. A
     * non-blank username goes under both "username" and "name". The return value means only that
     * the emit did not throw.
     */
    fun joinVideoRoom(username: String? = null): Boolean {
        val liveSocket = socket
        val roomName = desiredRoomName
        sockLog("joinVideoRoom room=$roomName connected=${liveSocket?.connected() == true} username=${username?.trim().orEmpty()}")

        if (liveSocket == null || !liveSocket.connected()) {
            return false
        }

        if (roomName.isNullOrBlank()) {
            return false
        }

        val payload = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)

            val cleanUsername = username?.trim().orEmpty()
            if (cleanUsername.isNotBlank()) {
                put("username", cleanUsername)
                put("name", cleanUsername)
            }
        }

        notifyDebug("OUT join-video-room: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit("join-video-room", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same preconditions as joinVideoRoom; it announces readiness for the current desired room and
     * world.
     */
    fun sendWebRtcReady(): Boolean {
        val liveSocket = socket
        val roomName = desiredRoomName
        sockLog("sendWebRtcReady room=$roomName connected=${liveSocket?.connected() == true}")

        if (liveSocket == null || !liveSocket.connected()) {
            return false
        }

        if (roomName.isNullOrBlank()) {
            return false
        }

        val payload = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)
        }

        notifyDebug("OUT webrtc-ready: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit("webrtc-ready", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only type and sdp are taken from the payload, and the room is always desiredRoomName. The
     * target goes under both "targetUsername" and "to". It returns false with nothing sent if the
     * socket, room or target is missing.
     */
    fun sendWebRtcOffer(
        targetUsername: String,
        payload: WebRtcSessionDescriptionPayload,
    ): Boolean {
        val liveSocket = socket
        sockLog("sendWebRtcOffer target=${targetUsername.trim()} room=$desiredRoomName sdpLen=${payload.sdp.length}")
        val roomName = desiredRoomName
        val cleanTarget = targetUsername.trim()

        if (liveSocket == null || !liveSocket.connected()) return false
        if (roomName.isNullOrBlank()) return false
        if (cleanTarget.isBlank()) return false

        val event = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)
            put("targetUsername", cleanTarget)
            put("to", cleanTarget)
            put("type", payload.type)
            put("sdp", payload.sdp)
        }

        notifyDebug("OUT webrtc-offer: ${payloadPreview(event)}")

        return try {
            liveSocket.emit("webrtc-offer", event)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Mirrors sendWebRtcOffer with the answer event name.
     */
    fun sendWebRtcAnswer(
        targetUsername: String,
        payload: WebRtcSessionDescriptionPayload,
    ): Boolean {
        val liveSocket = socket
        sockLog("sendWebRtcAnswer target=${targetUsername.trim()} room=$desiredRoomName sdpLen=${payload.sdp.length}")
        val roomName = desiredRoomName
        val cleanTarget = targetUsername.trim()

        if (liveSocket == null || !liveSocket.connected()) return false
        if (roomName.isNullOrBlank()) return false
        if (cleanTarget.isBlank()) return false

        val event = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)
            put("targetUsername", cleanTarget)
            put("to", cleanTarget)
            put("type", payload.type)
            put("sdp", payload.sdp)
        }

        notifyDebug("OUT webrtc-answer: ${payloadPreview(event)}")

        return try {
            liveSocket.emit("webrtc-answer", event)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A null sdpMid makes org.json's put remove the key, so the event then has no "sdpMid" field.
     */
    fun sendWebRtcIceCandidate(
        targetUsername: String,
        payload: WebRtcIceCandidatePayload,
    ): Boolean {
        val liveSocket = socket
        sockLog("sendWebRtcIceCandidate target=${targetUsername.trim()} room=$desiredRoomName mid=${payload.sdpMid} index=${payload.sdpMLineIndex}")
        val roomName = desiredRoomName
        val cleanTarget = targetUsername.trim()

        if (liveSocket == null || !liveSocket.connected()) return false
        if (roomName.isNullOrBlank()) return false
        if (cleanTarget.isBlank()) return false

        val event = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)
            put("targetUsername", cleanTarget)
            put("to", cleanTarget)
            put("candidate", payload.candidate)
            put("sdpMid", payload.sdpMid)
            put("sdpMLineIndex", payload.sdpMLineIndex)
        }

        notifyDebug("OUT webrtc-ice-candidate: ${payloadPreview(event)}")

        return try {
            liveSocket.emit("webrtc-ice-candidate", event)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Must run while desiredRoomName is still set, since the room comes from there; it logs a
     * stack trace to show who ended the call.
     */
    fun sendWebRtcPeerLeft(): Boolean {
        val liveSocket = socket
        val roomName = desiredRoomName
        sockWarn("sendWebRtcPeerLeft room=$roomName connected=${liveSocket?.connected() == true} stack=${shortStack()}")

        if (liveSocket == null || !liveSocket.connected()) {
            return false
        }

        if (roomName.isNullOrBlank()) {
            return false
        }

        val payload = JSONObject().apply {
            put("room", roomName)
            put("world", currentWorld)
        }

        notifyDebug("OUT webrtc-peer-left: ${payloadPreview(payload)}")

        return try {
            liveSocket.emit("webrtc-peer-left", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The peer-left message goes first, because sendWebRtcPeerLeft reads desiredRoomName, which is
     * cleared next. Restore and the pending join are then cancelled, and the video and room leave
     * events are emitted for the remembered room. desiredRoomWorld and the credentials are kept.
     */
    fun leaveRoom() {
        val previousRoom = desiredRoomName
        sockWarn("leaveRoom previousRoom=$previousRoom stack=${shortStack()}")
        if (!previousRoom.isNullOrBlank()) {
            sendWebRtcPeerLeft()
        }
        desiredRoomName = null
        desiredRoomAudience = null
        autoRestoreInFlight = false
        reconnecting = false
        clearPendingJoin()
        notifyRestoreState(false)

        try {
            if (!previousRoom.isNullOrBlank()) {
                val payload = JSONObject().apply {
                    put("room", previousRoom)
                    put("world", currentWorld)
                }
                notifyDebug("OUT leave-video-room: ${payloadPreview(payload)}")
                socket?.emit("leave-video-room", payload)
            }
            notifyDebug("OUT leave room")
            socket?.emit("leave room")
        } catch (_: Exception) {
        }
    }

    /**
     * Full teardown: clears room, pending join and flags, detaches and closes the socket, and
     * nulls the listeners. Stored credentials are not cleared here, and a later connect() needs
     * its listeners set again.
     */
    fun disconnect() {
        sockWarn("disconnect stack=${shortStack()} room=$desiredRoomName")
        clearPendingJoin()
        clearDesiredRoom()
        autoRestoreInFlight = false
        reconnecting = false
        suppressNextDisconnectSignal = false
        everConnected = false
        notifyRestoreState(false)

        try {
            // Handlers are removed before closing, so the final disconnect event triggers no
            // restore or state reports.
            socket?.off()
            socket?.disconnect()
        } catch (_: Exception) {
        }

        socket = null
        currentWorld = "nl"
        onConnectionState = null
        onSystemMessage = null
        onOnlineUsers = null
        onChatMessage = null
        onLobbyChatMessage = null
        onDebugEvent = null
        onFatalEvent = null
        onRestoreStateChanged = null
        onWebRtcPeerReady = null
        onWebRtcOffer = null
        onWebRtcAnswer = null
        onWebRtcIceCandidate = null
        onWebRtcPeerLeft = null
    }
}
