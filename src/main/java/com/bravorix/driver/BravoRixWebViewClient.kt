/*
 * Routes WebView navigation and page events to the caller. APK links go to the download helper,
 * and other link clicks go to an external handler. Page start, finish, history and main-frame
 * error events are forwarded as callbacks, and finish and error also stop the pull-to-refresh
 * spinner.
 */
package com.bravorix.driver

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class BravoRixWebViewClient(
    private val context: Context,
    private val onPageStarted: () -> Unit,
    private val refreshLayout: SwipeRefreshLayout,
    private val onPageFinished: (String?) -> Unit,
    private val onCanGoBackChanged: (Boolean) -> Unit,
    private val onError: () -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Without a URL, false lets the WebView load the request itself.
        val uri = request?.url ?: return false
        val urlString = uri.toString()
        return if (WebViewDownloadHelper.isApkDownload(urlString)) {
            WebViewDownloadHelper.enqueueDownload(
                context = context,
                url = urlString,
                userAgent = view?.settings?.userAgentString,
                contentDisposition = null,
                mimeType = WebViewDownloadHelper.APK_MIME
            )
            // True stops the WebView from navigating to the APK link while the download is queued.
            true
        } else {
            // The result of openExternalUri decides whether the WebView skips loading the link
            // itself.
            context.openExternalUri(uri)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onPageStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        refreshLayout.isRefreshing = false
        // Back availability is read after each page finishes so a back control can follow the
        // WebView history.
        view?.let { onCanGoBackChanged(it.canGoBack()) }
        onPageFinished(url)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Back availability is rechecked on each history update, not only when a page finishes
        // loading.
        view?.let { onCanGoBackChanged(it.canGoBack()) }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Failed subresources such as images are ignored; only a failed main document clears the
        // spinner and triggers the error callback.
        if (request?.isForMainFrame == true) {
            refreshLayout.isRefreshing = false
            onError()
        }
    }
}
