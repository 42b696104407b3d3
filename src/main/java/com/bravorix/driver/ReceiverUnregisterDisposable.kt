/*
 * Unregisters the location receiver when its Compose effect is disposed; the context must be the
 * one it was registered with.
 */
package com.bravorix.driver

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverUnregisterDisposable(
    private val context: Context,
    private val receiver: DriverPanelDeviceLocationReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
