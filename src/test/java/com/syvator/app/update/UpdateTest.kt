/*
 * Tests the in-app update flow against a loopback HttpServer that serves a JSON manifest and APK
 * bytes. UpdateServer is a JUnit rule that starts the server and sets the system property the
 * client reads for its manifest URL, then stops the server and clears the property.
 * UpdateDialogTest starts the server before the main activity and follows the install button to
 * the installer intent. UpdateClientTest calls check and download directly for an older version,
 * an unreachable URL and a wrong checksum.
 */
package com.syvator.app.update

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.syvator.app.awaitText
import com.syvator.app.mainActivityRule
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An update server on loopback, started by the test: it serves a manifest of [versionCode] naming
 * [apk], with the APK's real SHA-256 unless [sha256] is set, and points the app at it.
 */
class UpdateServer : ExternalResource() {
    val apk = "stand-in APK, version 5".toByteArray()
    var versionCode = 5
    var sha256: String? = null
    /**
     * Port 0 lets the system choose a free port on loopback, and url reads the bound port back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun before() {
        server.createContext("/update.json") { exchange ->
            val sha = sha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            // versionName follows versionCode, so 5 gives 0.5.0, the number the dialog tests wait
            // for.
            val body = """{"versionCode": $versionCode, "versionName": "0.$versionCode.0", "apkUrl": "$url/app.apk",
                "sha256": "$sha", "releaseNotes": "Исправления и улучшения"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        // The property is set only once the server is listening, and after() clears it so it does
        // not outlive the test.
        System.setProperty(UpdateClient.MANIFEST_URL_PROPERTY, "$url/update.json")
    }

    override fun after() {
        server.stop(0)
        System.clearProperty(UpdateClient.MANIFEST_URL_PROPERTY)
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    /**
     * Order 0 starts the server before the activity rule launches the app.
     */
    @get:Rule(order = 0)
    val server = UpdateServer()

    @get:Rule(order = 1)
    val rule = mainActivityRule()

    @Test
    fun laterClosesTheDialog() {
        rule.awaitText("Доступно обновление 0.5.0")
        rule.onNodeWithText("Исправления и улучшения").assertExists()
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Доступно обновление 0.5.0").assertDoesNotExist()
    }

    @Test
    fun installDownloadsChecksAndStartsTheInstaller() {
        rule.awaitText("Доступно обновление 0.5.0")
        rule.onNodeWithText("Установить").performClick()
        // Each status is a short snackbar that waits for the one before it; the clock skips its 4 s.
        listOf("Загрузка обновления 0.5.0…", "Проверка файла…", "Запуск установки…")
            .forEach { rule.awaitText(it); rule.mainClock.advanceTimeBy(4_000) }
        // The installer is the next activity the application asked to start.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content" to "com.syvator.app.fileprovider", intent.data!!.scheme to intent.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the content URI must give back exactly the served bytes.
        assertEquals(String(server.apk), rule.activity.contentResolver.openInputStream(intent.data!!)!!.use { String(it.readBytes()) })
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateClientTest {
    @get:Rule
    val server = UpdateServer()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = UpdateClient(context)

    @Test
    fun onlyANewerReachableManifestGivesAnUpdate() = runBlocking {
        // Version 4 yields no update, while 5 in the dialog tests does.
        server.versionCode = 4
        assertNull(client.check())
        // Port 1 is expected to refuse the connection, and that failure must surface as an
        // IOException rather than as null.
        System.setProperty(UpdateClient.MANIFEST_URL_PROPERTY, "http://127.0.0.1:1/update.json")
        assertThrows(IOException::class.java) { runBlocking { client.check() } }
        // assertThrows returns the exception, so Unit makes runBlocking, and with it the test
        // method, return Unit as JUnit needs.
        Unit
    }

    @Test
    fun aWrongSha256IsRefusedAndNothingIsInstalled() = runBlocking {
        server.sha256 = "0".repeat(64)
        val update = client.check()!!
        val error = assertThrows(IOException::class.java) { runBlocking { client.download(update) {} } }
        assertEquals("Контрольная сумма обновления не совпадает", error.message)
        // The failed download leaves no file at the cache path and starts no installer.
        assertFalse(File(context.cacheDir, "updates/update.apk").exists())
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity)
    }
}
