/*
 * Lets a Compose DisposableEffect detach a lifecycle observer: dispose removes the given observer
 * from the owner's lifecycle when the effect leaves composition.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppRootLifecycleDisposable(
    private val appLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        appLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
