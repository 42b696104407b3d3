/*
 * When its Compose effect is disposed, it stops observing the owner's lifecycle and pauses the
 * current WebView, if there is one.
 */
package com.bravorix.driver

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class WebViewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The WebView is paused directly because the removed observer will no longer forward pause
        // events.
        webViewRef.value?.onPause()
    }
}
