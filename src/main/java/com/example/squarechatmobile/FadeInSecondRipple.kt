/*
 * Same 430 ms eased animation to 1 as the first ripple, but on a separate animatable, so the two
 * run independently.
 */
package com.example.squarechatmobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeInSecondRipple(secondRipple: Animatable<Float, AnimationVector1D>) {
    secondRipple.animateTo(1f, tween(430, easing = FastOutSlowInEasing))
}
