/*
 * Suspends while the animatable tweens from its current value to 1 over 220 ms.
 */
package com.example.squarechatmobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeInHint(hintAlpha: Animatable<Float, AnimationVector1D>) {
    hintAlpha.animateTo(1f, tween(220))
}
