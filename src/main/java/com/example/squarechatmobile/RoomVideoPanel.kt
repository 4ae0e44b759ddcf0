package com.example.squarechatmobile

import androidx.compose.runtime.Composable

/**
 * The room's video part (J16): tiles, audio and camera controls, fullscreen and overlay gestures.
 */
@Composable
internal fun RoomVideoPanel(world: World, viewModel: RoomSessionViewModel, uiState: RoomSessionUiState) {
}
