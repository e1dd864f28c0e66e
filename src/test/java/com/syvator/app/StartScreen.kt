package com.syvator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import com.syvator.app.update.UpdateClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity as Android would start it, waits until loading ends, prints what
 * the screen shows and writes target/start-screen.png. Run by name only (README); given
 * -Dsyvator.updateManifestUrl, it also waits for the update dialog.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartScreen {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        if (System.getProperty(UpdateClient.MANIFEST_URL_PROPERTY) != null) {
            runCatching {
                rule.waitUntil(20_000) {
                    rule.onAllNodesWithText("Доступно обновление", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
        }
        val tree = rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        println(tree)
        File("target/start-screen.txt").writeText(tree)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/start-screen.png")
    }
}
