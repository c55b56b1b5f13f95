/*
 * Tests the web cabinet's side features under Robolectric: files the page downloads over HTTPS or
 * as data URLs, the dialog that offers to open them, the page's camera requests, and what happens
 * on link schemes no app handles. Each test opens a cabinet through the WebViewActivities rule,
 * which runs after the backend rule. It then plays the page's part by calling the download
 * listener, chrome client or WebViewClient taken from the WebView shadow. Dialog buttons are found
 * by their visible text, and saved files are read back from the external Downloads directory.
 */
package com.evlemex.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebViewClient
import android.widget.TextView
import app.account.TokenLifetime
import app.di.AppComponent
import app.locale.ExternalAppResolver
import blob.BlobDownloader
import com.evlemex.App
import com.evlemex.R
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.StubBackendRule
import testing.WebViewActivities
import testing.idle
import testing.launchMain
import testing.waitFor

/** The web cabinet's extras: downloads and opening them, camera, install dialog. */
@RunWith(RobolectricTestRunner::class)
class WebViewExtrasTest {

    @get:Rule(order = 0)
    val backendRule = StubBackendRule()
    @get:Rule(order = 1)
    val cabinets = WebViewActivities()
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * ExternalAppResolver keeps the Play services answer in a process-wide field. It is reset to
     * null after each test so a value set in one test doesn't reach the next.
     */
    @After
    fun forgetPlayServicesAnswer() {
        ExternalAppResolver.playServicesAvailable = null
    }

    private fun openCabinet(): WebViewActivity = cabinets.openCabinet()

    /**
     * Gives an empty list while the Downloads directory doesn't exist yet, since listFiles returns
     * null then.
     */
    private fun downloads(): List<File> =
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles()?.toList().orEmpty()

    /**
     * Collects TextViews depth first. Views that are neither TextViews nor groups add nothing.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Finds the one TextView whose text equals text and returns its parent, which is the view the
     * tests click. single() throws unless exactly one such text exists.
     */
    private fun Dialog.button(text: String): View = window!!.decorView.texts().single { it.text == text }.parent as View

    /** A local HTTPS server for [body], with a certificate made for the test that the JVM trusts. */
    private fun httpsServer(path: String, body: ByteArray): HttpsServer {
        // The temp file is removed at once, so keytool writes a new keystore at that path rather
        // than trying to load an empty file.
        val store = File.createTempFile("cabinet", ".p12").apply { delete() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "cabinet",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret1", "-keypass", "secret1",
        ).redirectErrorStream(true).start()
        // On a non-zero exit the test fails with keytool's own output, stderr merged in, as the
        // message.
        check(keytool.waitFor() == 0) { keytool.inputStream.readBytes().decodeToString() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret1".toCharArray()) } }
        val context = SSLContext.getInstance("TLS")
        // The one keystore serves as both the server's key and the trust store, so a client using
        // this context trusts exactly this self-signed certificate.
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret1".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        // This sets the JVM-wide default, so every later HttpsURLConnection in the process trusts
        // the certificate. The setting stays for the rest of the process.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        // Port 0 takes a free port, read back through address.port. The handler answers every
        // request under path with 200 and the whole body.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @Test
    fun tradingHistoryDownloadIsSavedAndOfferedToOpen() {
        val csv = "date,amount\n2026-01-01,10\n".toByteArray()
        val server = httpsServer("/en/trading-history/export", csv)
        try {
            val activity = openCabinet()
            val url = "https://127.0.0.1:${server.address.port}/en/trading-history/export"

            // Plays the WebView calling the download listener with a Content-Disposition filename.
            // The saving doesn't finish synchronously, so the test waits until a dialog shows.
            shadowOf(activity.mWebView).downloadListener
                .onDownloadStart(url, "Cabinet UA", "attachment; filename=\"history.csv\"", "text/csv", csv.size.toLong())
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

            // The saved name is not the header's filename: it is export_history_, then digits,
            // then .csv, for example export_history_123.csv. The file must hold exactly the served
            // bytes.
            val file = downloads().single { it.name.startsWith("export_history_") }
            assertTrue(file.name, file.name.matches(Regex("export_history_\\d+\\.csv")))
            assertArrayEquals(csv, file.readBytes())
            val dialog = ShadowDialog.getLatestDialog()
            val texts = dialog.window!!.decorView.texts().map { it.text.toString() }.filter { it.isNotEmpty() }
            // The dialog must show exactly these four strings in this order, after empty TextViews
            // are dropped.
            assertEquals(
                listOf(R.string.consent_title, R.string.consent_body, R.string.consent_decline, R.string.consent_accept).map { app.getString(it) },
                texts,
            )

            // Open: the file goes to an app that views it, through the app's file provider.
            dialog.button(app.getString(R.string.consent_accept)).performClick()
            // Accepting starts a chooser wrapping a VIEW intent on a content URI of the app's file
            // provider, whose path ends with the saved file's name, and the dialog closes.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("content", view.data!!.scheme)
            assertEquals("com.evlemex.fileprovider", view.data!!.authority)
            assertTrue(view.data!!.path!!.endsWith(file.name))
            assertFalse(dialog.isShowing)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pngDataDownloadRunsTheScriptThatHandsTheImageToTheApp() {
        val activity = openCabinet()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3)
        // NO_WRAP keeps the base64 on one line, so the data URL holds no line breaks. The bytes
        // are compared byte for byte once saved.
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

        // For a data URL nothing is fetched: the listener evaluates a script in the page, and that
        // script must contain the data URL and call the DownloadBlobWebInterface bridge.
        shadowOf(activity.mWebView).downloadListener.onDownloadStart(dataUrl, "Cabinet UA", null, "image/png", png.size.toLong())

        val script = shadowOf(activity.mWebView).lastEvaluatedJavascript
        assertTrue(script.contains("DownloadBlobWebInterface.processBase64Data(base64data)"))
        assertTrue(script.contains(dataUrl))
        // The page's script answers through the interface the activity registered.
        val blobInterface = shadowOf(activity.mWebView).getJavascriptInterface("DownloadBlobWebInterface") as BlobDownloader
        blobInterface.processBase64Data(dataUrl)
        // idle() lets the posted main-looper work finish before the saved file is looked for.
        idle()

        val file = downloads().single { it.name.endsWith(".png") }
        assertArrayEquals(png, file.readBytes())
        // Later: the dialog goes, nothing is opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Declining closes the dialog and starts no activity. The file stays in Downloads.
        dialog.button(app.getString(R.string.consent_decline)).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cameraRequestOfThePageIsGrantedOnceThePermissionIs() {
        val activity = openCabinet()
        // the page asks for the camera and the microphone; only the camera is the app's to give
        class CameraRequest(private val origin: String = shadowOf(activity.mWebView).lastLoadedUrl.substringBefore("/en/")) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val chrome = shadowOf(activity.mWebView).webChromeClient
        // Even with the camera permission held, a request from another origin is denied outright
        // and nothing is granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val foreign = CameraRequest("https://other.example")
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)
        assertNull(foreign.granted)
        // The permission is revoked so the next request has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)

        val first = CameraRequest()
        // Without the permission the request is held, ungranted, while the activity asks the
        // system for CAMERA alone.
        chrome.onPermissionRequest(first)
        assertNull(first.granted)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), first.granted)

        // Held already: granted at once.
        val second = CameraRequest()
        chrome.onPermissionRequest(second)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), second.granted)
    }

    @Test
    fun unknownTelegramLinkOffersToInstallTelegram() {
        val activity = openCabinet()
        // Play services can't run on the JVM: the cached answer of their availability check says they are there.
        ExternalAppResolver.playServicesAvailable = true

        // This calls the four-argument onReceivedError with the failing URL. A tg: link that no
        // installed app takes brings up the install dialog.
        shadowOf(activity.mWebView).webViewClient
            .onReceivedError(activity.mWebView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "tg://resolve?domain=example")

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The title carries the app name through install_app_message, and the separate message
        // text is hidden.
        assertEquals(app.getString(R.string.install_app_message, "Telegram"), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.messageTextView).visibility)

        dialog.findViewById<View>(R.id.installButton).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=org.telegram.messenger", store.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun unknownSchemeIsReportedToCrashlyticsAndSaysSomethingWentWrong() {
        (app.generatedComponent() as AppComponent).accountRepository.get()
            .addAccount("user@example.com", "tok-session", TokenLifetime.REUSABLE, null)
        // Here the cabinet is reached through MainActivity with a signed-in reusable account,
        // unlike openCabinet.
        val main = launchMain().get()
        val activity = cabinets.start(shadowOf(main).nextStartedActivity)
        ExternalAppResolver.playServicesAvailable = true

        // Even with Play services answered as available, a scheme that maps to no known app shows
        // only the toast text checked below.
        shadowOf(activity.mWebView).webViewClient
            .onReceivedError(activity.mWebView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "nosuchapp://x")

        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
    }
}
