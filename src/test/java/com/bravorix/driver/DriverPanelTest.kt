/*
 * Runs MainActivity's web panel under Robolectric with setup already complete, and drives it from
 * outside the page. It reaches in through the JavaScript bridge object, the WebView's shadowed
 * client and download listener, the connectivity shadow and the back dispatcher. Each test checks
 * what the Compose layer shown with the WebView displays in response. It also checks what the
 * WebView or the system was asked to do: loads, reloads, history steps, started activities, toasts
 * and download requests.
 */
package com.bravorix.driver

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriverPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built here but only set up in startPanel, after setup is marked complete; the back test
     * reaches the same activity through get().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var screen: ComposeScreen
    private lateinit var webView: WebView

    @Before
    fun startPanel() {
        completeSetup(app)
        val activity = controller.setup().get()
        screen = ComposeScreen(activity)
        webView = activity.window.decorView.findWebView()!!
    }

    /** Compose's main dispatcher stalls for later tests if a run is left queued. */
    @After
    fun idleMainThread() = screen.idle()

    /**
     * Calls made on this object are the ones the page's JavaScript would make.
     */
    private fun bridge() = shadowOf(webView).getJavascriptInterface(APP_BRIDGE_NAME) as BravoRixAppBridge

    /**
     * A main-frame GET with a gesture; only the URL differs between the client callbacks that take
     * it.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun panelLoadsAndFollowsThePagesReports() {
        // The first load carries the installation id as appID and the device model as model.
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals(InstallationIdProvider.get(app), url.getQueryParameter("appID"))
        assertEquals(android.os.Build.MODEL, url.getQueryParameter("model"))
        assertTrue(webView.settings.userAgentString.endsWith(AppConfig.USER_AGENT_SUFFIX))
        assertTrue(webView.settings.javaScriptEnabled)
        // The trip bar stays hidden until the page reports a logged-in driver.
        assertFalse(screen.has("Start trip"))

        bridge().setDriverLoggedIn(true)
        assertTrue(screen.texts().toString(), screen.has("Start trip"))

        // The number is passed with spaces around it and is expected back trimmed, as "Registered
        // number: 0912 000".
        bridge().setDriverAccountInactive(" 0912 000 ")
        assertTrue(screen.has("Account inactive"))
        assertTrue(screen.has("Registered number: 0912 000"))
        assertFalse(screen.has("Start trip"))
        // Log out loads the logout URL in the WebView and clears the inactive state.
        screen.click("Log out")
        assertEquals(AppConfig.logoutUrl(app), shadowOf(webView).lastLoadedUrl)
        assertFalse(screen.has("Account inactive"))

        // A null number only drops the registered-number line; the inactive state, with its Try
        // again button, stays until that click, which reloads once.
        bridge().setDriverAccountInactive(null)
        assertFalse(screen.has("Registered number"))
        screen.click("Try again")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(screen.has("Account inactive"))
        bridge().setDriverAccountActive()
        assertFalse(screen.has("Account inactive"))
    }

    @Test
    fun pageErrorAndLostNetworkShowTheirStatesWithRetry() {
        val client = shadowOf(webView).webViewClient
        // A main-frame error with no WebResourceError object is enough to bring up the error
        // state.
        client.onReceivedError(webView, mainFrame("https://fleet.example/admin/"), null)
        assertTrue(screen.texts().toString(), screen.has("The page could not be loaded"))
        screen.click("Retry")
        assertFalse(screen.has("The page could not be loaded"))

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The shadow's default network is marked inactive before onLost reaches every registered
        // callback, so both signals agree.
        connectivity.setDefaultNetworkActive(false)
        connectivity.networkCallbacks.forEach { it.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(1)) }
        // The lost network reaches the screen later, so the text is awaited rather than asserted
        // at once.
        waitUntil { screen.has("No internet connection") }
        assertTrue(screen.has("Check your connection and try again."))
        connectivity.setDefaultNetworkActive(true)
        connectivity.networkCallbacks.forEach { it.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1)) }
        waitUntil { !screen.has("No internet connection") }
        // Two reloads in this test: the Retry click and the return of the network.
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backGoesThroughHistoryThenNeedsASecondPress() {
        shadowOf(webView).pushEntryToHistory("https://fleet.example/admin/")
        shadowOf(webView).pushEntryToHistory("https://fleet.example/admin/trips")
        // Two history entries and a history update give the WebView a page to go back to.
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, "https://fleet.example/admin/trips", false)
        val activity = controller.get()
        // While history remains, back steps the WebView back once and leaves the activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // When back no longer goes through history, the first press only shows the exit toast and
        // the second one finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun apkLinksDownloadAndOtherLinksLeaveTheWebView() {
        val client = shadowOf(webView).webViewClient
        // An APK link is kept out of the WebView (true) and sent to DownloadManager as one
        // request.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("https://fleet.example/files/driver.apk")))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // An ordinary page link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrame("https://fleet.example/admin/trips")))
        assertNull(shadowOf(app).nextStartedActivity)

        // A geo link is still taken from the WebView when no app can handle it; the user gets a
        // toast instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("geo:35.7,51.4?q=depot")))
        assertEquals(app.getString(R.string.navigation_app_not_found), ShadowToast.getTextOfLatestToast())

        val maps = ComponentName("com.example.maps", "com.example.maps.Navigate")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        // Once an activity with a geo ACTION_VIEW filter exists, the same link opens through a
        // chooser that wraps the original intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            maps, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") }
        )
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("geo:35.7,51.4?q=depot")))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("geo:35.7,51.4?q=depot", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)

        // A tel link starts an activity with the URI as its data and no chooser.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("tel:+98912000")))
        assertEquals("tel:+98912000", shadowOf(app).nextStartedActivity.dataString)

        // Page downloads: an APK sent as octet-stream is saved as an APK, a PDF as itself.
        val listener = shadowOf(webView).downloadListener
        // This one is sent as octet-stream, but its Content-Disposition file name ends in .apk, so
        // it is saved with the package-archive MIME type; the PDF keeps the type it was sent with.
        listener.onDownloadStart("https://fleet.example/files/7", "ua", "attachment; filename=\"driver-2.5.apk\"", "application/octet-stream", 0)
        listener.onDownloadStart("https://fleet.example/files/8", "ua", "attachment; filename=\"trip-report.pdf\"", "application/pdf", 0)
        // The APK link earlier in this test took the first id, so these two downloads are requests
        // 1 and 2.
        val apk = shadowOf(downloads.getRequest(1))
        assertEquals("driver-2.5.apk", apk.title.toString())
        assertEquals("application/vnd.android.package-archive", apk.mimeType.toString())
        val pdf = shadowOf(downloads.getRequest(2))
        assertEquals("trip-report.pdf", pdf.title.toString())
        assertEquals("application/pdf", pdf.mimeType.toString())
    }
}
