/*
 * Forwards WebView loading progress, a value from 0 to 100, to a callback so the UI can show it.
 */
package com.bravorix.driver

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class ProgressWebChromeClient(
    private val onProgressChanged: (Int) -> Unit
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        onProgressChanged(newProgress)
    }
}
