package com.example.avisonettop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn test -Dtest=RunApp`): MainActivity under Robolectric, its host here,
 * against the API stand-in on 127.0.0.1 with its seeded records. Prints what each screen shows and saves
 * the browse screen to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp")
class RunApp : AppTest() {
    private fun printScreen(title: String) {
        val texts = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = '[" in it }.map { it.substringAfter("Text = '[").substringBeforeLast("]'") }
        println("=== $title ===\n" + texts.joinToString("\n") { "  $it" })
    }

    @Test
    fun start() {
        api.latestVersionCode = BuildConfig.VERSION_CODE + 1
        val scenario = launch()
        waitFor("Nueva version disponible")
        waitFor("Bicicleta de montana")
        printScreen("Inicio con aviso de actualizacion (${api.url})")
        click("Ahora no")
        compose.waitUntil(5_000) { !shown("Nueva version disponible") }
        printScreen("Avisos")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura guardada en ${file.absolutePath}")
        }
    }
}
