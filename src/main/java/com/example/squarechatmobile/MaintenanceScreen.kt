package com.example.squarechatmobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.squarechatmobile.data.MaintenanceRepository

@Composable
internal fun MaintenanceScreen(
    world: World,
    message: String,
    checkError: String?,
    checkInProgress: Boolean,
    repository: MaintenanceRepository,
    onCheckAgain: () -> Unit
) {
    Text(message)
}
