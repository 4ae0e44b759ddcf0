/*
 * Suspends until the ripple's animatable reaches 1 over 430 ms with fast-out-slow-in easing,
 * starting from its current value.
 */
package com.example.squarechatmobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeInFirstRipple(firstRipple: Animatable<Float, AnimationVector1D>) {
    firstRipple.animateTo(1f, tween(430, easing = FastOutSlowInEasing))
}
