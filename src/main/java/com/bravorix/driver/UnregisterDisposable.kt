/*
 * Runs the supplied unregister action when its Compose effect leaves composition or restarts.
 */
package com.bravorix.driver

import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterDisposable(
    private val unregister: () -> Unit
) : DisposableEffectResult {
    override fun dispose() = unregister()
}
