/*
 * Recognizes APK downloads offered by a WebView and passes downloads to the system
 * DownloadManager. isApkDownload checks the MIME type, then the Content-Disposition text, then the
 * URL path. enqueueDownload saves to the public Downloads folder and reports the outcome with a
 * toast.
 */
package com.bravorix.driver

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast

object WebViewDownloadHelper {
    const val APK_MIME = "application/vnd.android.package-archive"

    fun isApkDownload(
        url: String,
        contentDisposition: String? = null,
        mimeType: String? = null,
    ): Boolean {
        // equals on a nullable receiver returns false for null, so a missing MIME type simply
        // falls through to the next check.
        if (mimeType.equals(APK_MIME, ignoreCase = true)) return true
        if (contentDisposition?.contains(".apk", ignoreCase = true) == true) return true
        // Only the URL path is tested, so a query such as ?name=x.apk does not match; a parse
        // failure yields false.
        return runCatching { Uri.parse(url).path?.endsWith(".apk", ignoreCase = true) == true }
            .getOrDefault(false)
    }

    fun enqueueDownload(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        val appContext = context.applicationContext
        // Any exception while building or enqueuing the request, such as a URL scheme
        // DownloadManager rejects, ends in the failure toast instead of propagating.
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                setTitle(fileName)
                setDescription(appContext.getString(R.string.download_started))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            appContext.getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(appContext, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(appContext, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
    }
}
