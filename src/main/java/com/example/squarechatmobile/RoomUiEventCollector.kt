/*
 * Handles each room UI event collected from a flow by requesting camera and microphone
 * permissions, showing a toast, or calling the leave or auth callback. The joinedRoom and
 * fatalRoomMessage values are fixed when the collector is built, so a new collector is needed
 * before changes to them affect toast filtering.
 */
package com.example.squarechatmobile

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.flow.FlowCollector

internal class RoomUiEventCollector(
    private val roomVideoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val joinedRoom: Boolean,
    private val fatalRoomMessage: String?,
    private val context: Context,
    private val activity: ComponentActivity,
    private val onLeave: () -> Unit,
    private val onRequireAuth: () -> Unit
) : FlowCollector<RoomUiEvent> {
    override suspend fun emit(value: RoomUiEvent) {
        when (value) {
            RoomUiEvent.RequestCameraAndMicPermission -> {
                roomVideoPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                    )
                )
            }
            is RoomUiEvent.ToastMessage -> {
                val normalized = value.message.trim().lowercase()
                // Drops login-related toasts only while joined with no fatal message; for example
                // " Not Logged In " normalizes to "not logged in" and is dropped, but the same
                // toast shows normally before joining.
                val isAuthNoise = joinedRoom &&
                    fatalRoomMessage == null &&
                    (normalized.contains("niet ingelogd") || normalized.contains("not logged in"))
                if (!isAuthNoise) {
                    Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
                }
            }
            RoomUiEvent.LeaveRoom -> {
                // Skips navigation while the activity is being recreated for a configuration
                // change, so recreation does not trigger a leave or auth redirect.
                if (!activity.isChangingConfigurations) {
                    onLeave()
                }
            }
            RoomUiEvent.RequireAuth -> {
                if (!activity.isChangingConfigurations) {
                    onRequireAuth()
                }
            }
        }
    }
}
